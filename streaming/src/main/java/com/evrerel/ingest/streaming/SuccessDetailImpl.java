/*
 * Holds the append tokens, request id and retry count that a success handler receives, and exposes
 * them through read-only getters and a toString summary.
 */
package com.evrerel.ingest.streaming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Package-private immutable implementation of {@link SuccessDetail}. */
final class SuccessDetailImpl implements SuccessDetail {
  private final List<Object> appendTokens;
  private final String requestId;
  private final int retryCount;

  SuccessDetailImpl(List<Object> appendTokens, String requestId, int retryCount) {
    // The given list is copied before it is wrapped, so later changes to the caller's list do not
    // show through getAppendTokens; a null list throws NullPointerException.
    this.appendTokens = Collections.unmodifiableList(new ArrayList<>(appendTokens));
    this.requestId = requestId;
    this.retryCount = retryCount;
  }

  @Override
  public Iterable<Object> getAppendTokens() {
    return appendTokens;
  }

  @Override
  public String getRequestId() {
    return requestId;
  }

  @Override
  public int getRetryCount() {
    return retryCount;
  }

  @Override
  public String toString() {
    return "SuccessDetail{appendTokens="
        + appendTokens
        + ", requestId="
        + requestId
        + ", retryCount="
        + retryCount
        + "}";
  }
}
