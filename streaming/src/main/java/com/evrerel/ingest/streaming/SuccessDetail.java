package com.evrerel.ingest.streaming;

/**
 * Result passed to the {@code successHandler} registered via {@code setSuccessHandler(...)} when
 * a flush succeeds.
 */
public interface SuccessDetail {
  /**
   * Tokens passed into corresponding {@code appendRow} calls.
   *
   * @return the aggregated rows' append tokens
   */
  Iterable<Object> getAppendTokens();

  /**
   * The id of the request that produced this acknowledgment.
   *
   * @return the request id
   */
  String getRequestId();

  /**
   * The number of times the request that produced this acknowledgment was retried.
   *
   * @return the retry count
   */
  int getRetryCount();
}
