package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jsr305.Nonnull;
import com.evrerel.shaded.jsr305.Nullable;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * A single shared "elastic" channel used to ingest data into Snowflake.
 *
 * <p>If an append token is passed into the append APIs, it is returned in the {@link
 * SuccessDetail} on success, or {@link ErrorDetail} on error, through the handlers registered with
 * {@link #setSuccessHandler(Consumer)} and {@link #setErrorHandler(Consumer)}.
 */
public interface SnowflakeStreamingIngestElasticChannel {
  /**
   * Appends a row to the elastic channel. It is recommended that users also register an error and
   * success handler to take action on the results.
   *
   * @param row (required, must not be null): A map of column names to column values
   * @param appendToken optional token data to be returned in the completion handler
   */
  void appendRow(@Nonnull Map<String, Object> row, Object appendToken);

  /**
   * Appends multiple rows to the channel. It is recommended that users also register an error and
   * success handler to take action on the results.
   *
   * @param rows (required, must not be null): A list of rows
   * @param appendToken optional token data to be returned in the completion handler
   */
  void appendRows(@Nonnull Iterable<Map<String, Object>> rows, Object appendToken);

  /**
   * Appends a row to the elastic channel and returns a {@link CompletableFuture} that completes
   * when the append is acknowledged.
   *
   * @param row (required, must not be null): A map of column names to values
   * @param appendToken optional token to be returned in the completion handler
   * @return a {@link CompletableFuture} that returns NULL upon success or completes exceptionally
   *     upon failure
   */
  CompletableFuture<Void> appendRowWithWait(@Nonnull Map<String, Object> row, Object appendToken);

  /**
   * Appends multiple rows to the elastic channel and returns a {@link CompletableFuture} that
   * completes when the append is acknowledged.
   *
   * @param rows (required, must not be null): A list of rows
   * @param appendToken optional token to be returned in the completion handler
   * @return a {@link CompletableFuture} that returns NULL upon success or completes exceptionally
   *     upon failure
   */
  CompletableFuture<Void> appendRowsWithWait(
      @Nonnull Iterable<Map<String, Object>> rows, Object appendToken);

  /**
   * Registers a callback which will be called asynchronously on errors.
   *
   * @param errorHandler - a {@link Consumer}, that will be called passing {@link ErrorDetail} when
   *     there is an error
   */
  void setErrorHandler(@Nonnull Consumer<ErrorDetail> errorHandler);

  /**
   * Registers a callback which will be called on successful ingestion.
   *
   * @param successHandler - a {@link Consumer}, that will be called passing {@link SuccessDetail}
   *     when there is an successful ingestion
   */
  void setSuccessHandler(@Nonnull Consumer<SuccessDetail> successHandler);

  /** Initiate a flush. */
  void initiateFlush();

  /**
   * Wait for all previously flushed data to be committed.
   *
   * @param timeoutDuration - the timeout to wait for, may be null
   * @return a future which will be complete when the flush succeeds, or completes exceptionally if
   *     the flush fails or times out
   */
  CompletableFuture<Void> waitForFlush(@Nullable Duration timeoutDuration);

  /**
   * Get channel status
   *
   * @return information about this channel
   */
  ChannelStatus getChannelStatus();

  /**
   * Check if the channel is closed
   *
   * @return true if the channel is closed
   */
  boolean isClosed();

  /**
   * Get the channel name
   *
   * @return the channel name
   */
  String getChannelName();

  /**
   * Get the database name
   *
   * @return the database name
   */
  String getDBName();

  /**
   * Get the schema name
   *
   * @return the schema name
   */
  String getSchemaName();

  /**
   * Get the pipe name
   *
   * @return the pipe name
   */
  String getPipeName();

  /**
   * Get the fully qualified pipe name (including database, schema, and pipe)
   *
   * @return the fully qualified pipe name
   */
  String getFullyQualifiedPipeName();

  /**
   * Get the fully qualified channel name
   *
   * @return the fully qualified channel name
   */
  String getFullyQualifiedChannelName();
}
