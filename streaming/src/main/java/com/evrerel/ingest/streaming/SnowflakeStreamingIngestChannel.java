package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jsr305.Nonnull;
import com.evrerel.shaded.jsr305.Nullable;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

/** A named channel that appends rows with offset tokens into the client's pipe. */
public interface SnowflakeStreamingIngestChannel extends AutoCloseable {
  /** Closes the channel after committing what it has buffered. */
  @Override
  void close();

  /**
   * Closes the channel; without {@code waitForFlush}, buffered rows are discarded and their
   * pending appends fail.
   */
  void close(boolean waitForFlush, Duration timeoutDuration) throws TimeoutException;

  /** @return a future that completes when the buffered rows have been committed */
  CompletableFuture<Void> waitForFlush(Duration timeoutDuration);

  /** Appends one row whose offset token is {@code offsetToken}. */
  void appendRow(@Nonnull Map<String, Object> row, @Nullable String offsetToken);

  /** Appends rows; {@code endOffsetToken} becomes the committed token once they commit. */
  void appendRows(
      @Nonnull Iterable<Map<String, Object>> rows,
      @Nullable String startOffsetToken,
      @Nullable String endOffsetToken);

  /** @return a future completed when the row is acknowledged */
  CompletableFuture<Void> appendRowWithWait(
      @Nonnull Map<String, Object> row, @Nullable String offsetToken);

  /** @return a future completed when the rows are acknowledged */
  CompletableFuture<Void> appendRowsWithWait(
      @Nonnull Iterable<Map<String, Object>> rows,
      @Nullable String startOffsetToken,
      @Nullable String endOffsetToken);

  /** @return the latest committed offset token, or null */
  String getLatestCommittedOffsetToken();

  ChannelStatus getChannelStatus();

  /**
   * Polls the committed offset token until {@code tokenChecker} accepts it.
   *
   * @return a future that completes then, or fails on timeout or an invalid channel
   */
  CompletableFuture<Void> waitForCommit(Predicate<String> tokenChecker, Duration timeoutDuration);

  /** Starts a flush of this channel. */
  void initiateFlush();

  boolean isClosed();

  String getChannelName();

  String getDBName();

  String getSchemaName();

  String getPipeName();

  String getFullyQualifiedPipeName();

  String getFullyQualifiedChannelName();
}
