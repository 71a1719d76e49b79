package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.util.ByteArrayBuilder;
import com.evrerel.shaded.jackson.databind.ObjectWriter;
import com.evrerel.shaded.jackson.databind.SequenceWriter;
import com.evrerel.shaded.jsr305.Nonnull;
import com.evrerel.shaded.jsr305.Nullable;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implementation of the Streaming Ingest channel that wraps the native FFI bridge. */
class SnowflakeStreamingIngestChannelInternal implements SnowflakeStreamingIngestChannel {

  private static final Logger log =
      LoggerFactory.getLogger(SnowflakeStreamingIngestChannelInternal.class);

  /** Pointer to the native channel. */
  private final RustPointer channelPtr;

  /** Executor that runs the asynchronous flush and commit waits. */
  private final ExecutorService executorService;

  /**
   * MarkCompleteCallback instance that handles ingestion results and completes futures. The client
   * can support more than 1 channel, so in order to complete the corresponding future we need to
   * keep a reference of it in the channel.
   */
  final MarkCompleteCallback callback;

  /** Per-channel monotonic futureId counter, starting at 1. */
  private final AtomicLong futureIdCounter = new AtomicLong(1L);

  /** Shared Jackson {@link ObjectWriter} for NDJSON streaming via {@link SequenceWriter}. */
  private final ObjectWriter ndjsonObjectWriter;

  /** Error message to use when the channel is closed. */
  private final String closedErrorMessage;

  protected static final int WAIT_FOR_COMMIT_CHECK_INTERVAL_MS = 1000;

  SnowflakeStreamingIngestChannelInternal(
      RustPointer channelPtr,
      ExecutorService executorService,
      MarkCompleteCallback callback,
      BinaryInputFormat binaryInputFormat,
      String closedErrorMessage) {
    this.channelPtr = channelPtr;
    this.executorService = executorService;
    this.callback = callback;
    this.ndjsonObjectWriter = Utils.getNdJsonObjectWriter(binaryInputFormat);
    this.closedErrorMessage = closedErrorMessage;
  }

  /** Throws a CLOSED_CHANNEL_ERROR with the configured closed message if the channel is closed. */
  private void throwIfClosed() {
    if (channelPtr.isClosed()) {
      throw new SFException(ErrorCode.CLOSED_CHANNEL_ERROR, closedErrorMessage);
    }
  }

  @Override
  public void close() {
    // The checked TimeoutException is wrapped so the no-argument close throws only unchecked
    // exceptions.
    try {
      close(true, Duration.ZERO);
    } catch (TimeoutException e) {
      throw new RuntimeException("Close operation timed out", e);
    }
  }

  @Override
  public void close(boolean waitForFlush, Duration timeoutDuration) throws TimeoutException {
    // Closing an already closed channel is a no-op, even with an invalid timeout.
    if (channelPtr.isClosed()) {
      return;
    }

    if (timeoutDuration != null && timeoutDuration.isNegative()) {
      throw new IllegalArgumentException("Timeout duration cannot be negative");
    }

    // Null means 0 seconds, and the fractional part is dropped: 1.9 s becomes 1.
    int timeoutInSeconds =
        (timeoutDuration == null) ? 0 : (int) timeoutDuration.getSeconds();
    try {
      FFIChannel.closeChannelFFI(channelPtr, waitForFlush, timeoutInSeconds);
    } catch (SFException e) {
      // A flush timeout becomes a TimeoutException and an already-closed error is tolerated. Any
      // other error propagates before pending appends are failed and the native channel is
      // released.
      if (e.getErrorCodeName().equals("ChannelWaitForFlushTimeout")) {
        throw new TimeoutException(e.getMessage());
      } else if (!e.getErrorCodeName().equals(ErrorCode.CLOSED_CHANNEL_ERROR.getErrorCodeName())) {
        throw e;
      }
    }

    // Fail and drain all pending futures, notifying the error handler.
    callback.failAllPending(new SFException(ErrorCode.CLOSED_CHANNEL_ERROR, "Channel closed with pending futures"));

    // Release the native channel.
    FFIChannel.destroyChannelFFI(channelPtr, ErrorCode.CLOSED_CHANNEL_ERROR);
  }

  @Override
  public CompletableFuture<Void> waitForFlush(Duration timeoutDuration) {
    // Argument and closed checks run on the caller's thread, so these errors are thrown directly
    // instead of through the future.
    if (timeoutDuration != null && timeoutDuration.isNegative()) {
      throw new IllegalArgumentException("Timeout duration cannot be negative");
    }

    // Ensures the channel has not been closed before calling the async operation
    throwIfClosed();

    int timeoutInSeconds = (timeoutDuration == null) ? 0 : (int) timeoutDuration.getSeconds();
    CompletableFuture<Void> flushFuture = new CompletableFuture<>();

    // The supplyAsync result is discarded. All outcomes reach the caller through flushFuture: a
    // timeout as TimeoutException, an SFException as is, and anything else wrapped as FATAL.
    CompletableFuture.supplyAsync(
        () -> {
          try {
            FFIChannel.waitForFlushFFI(channelPtr, timeoutInSeconds);
            flushFuture.complete(null);
          } catch (SFException e) {
            if (e.getErrorCodeName().equals("ChannelWaitForFlushTimeout")) {
              flushFuture.completeExceptionally(new TimeoutException(e.getMessage()));
            } else {
              flushFuture.completeExceptionally(e);
            }
          } catch (Exception e) {
            flushFuture.completeExceptionally(
                new SFException(ErrorCode.FATAL, "Unexpected error while waiting for flush", e));
          }
          return null;
        },
        executorService);

    return flushFuture;
  }

  @Override
  public void appendRow(@Nonnull Map<String, Object> row, @Nullable String offsetToken) {
    // A single row uses the same token as both start and end offset.
    appendRows(Collections.singletonList(row), offsetToken, offsetToken);
  }

  /**
   * Appends a batch of rows to the Snowflake table.
   *
   * @param rows The input row set. Must not be null.
   * @param startOffsetToken Beginning token of the batch. Can be null.
   * @param endOffsetToken Ending token of the batch. Can be null.
   */
  @Override
  public void appendRows(
      @Nonnull Iterable<Map<String, Object>> rows,
      @Nullable String startOffsetToken,
      @Nullable String endOffsetToken) {

    // Ensures the channel has not been closed before calling the async operation
    throwIfClosed();

    Utils.SerializedRows serialized = Utils.serializeRows(rows, ndjsonObjectWriter);
    FFIChannel.appendRowsFFI(
        channelPtr, serialized.getBytes(), startOffsetToken, endOffsetToken, serialized.getNumRows());
  }

  /**
   * Version of appendRow which returns a {@code CompletableFuture<Void>} that the user can wait on.
   * The future is completed when the append is acknowledged.
   *
   * @param row object data to write
   * @param offsetToken offset token of the latest row in the batch of this append call. Can be null
   * @return CompletableFuture which will be completed when the row is acknowledged or error is
   *     encountered.
   */
  public CompletableFuture<Void> appendRowWithWait(
      @Nonnull Map<String, Object> row, @Nullable String offsetToken) {
    return appendRowsWithWait(Collections.singletonList(row), offsetToken, offsetToken);
  }

  /**
   * Version of appendRows which returns a {@code CompletableFuture<Void>} that the user can wait
   * on. The future is completed when the append is acknowledged.
   *
   * @param rows object data to write
   * @param startOffsetToken start offset token of the batch. Can be null.
   * @param endOffsetToken offset token of the latest row in the batch of this append call. Can be
   *     null
   * @return CompletableFuture which will be completed when the rows are acknowledged or error is
   *     encountered.
   */
  public CompletableFuture<Void> appendRowsWithWait(
      @Nonnull Iterable<Map<String, Object>> rows,
      @Nullable String startOffsetToken,
      @Nullable String endOffsetToken) {

    // Ensures the channel has not been closed before calling the async operation
    throwIfClosed();

    // Serialization happens before an id is taken, so a serialization failure consumes no id and
    // registers nothing.
    Utils.SerializedRows serialized = Utils.serializeRows(rows, ndjsonObjectWriter);
    long futureId = futureIdCounter.getAndIncrement();
    CompletableFuture<Void> future = new CompletableFuture<>();

    // Register the future; the ack for this futureId completes it.
    SFException duplicate = callback.registerFuture(futureId, future, null);
    if (duplicate != null) {
      // Duplicate future_id: invalidate the channel and fail this append.
      invalidateChannel(duplicate.getMessage());
      throw duplicate;
    }

    // A synchronous failure must not leave an orphan entry in the cache, so remove it on throw.
    try {
      // The futureId is passed to the native side so its ack ranges can refer to this append.
      FFIChannel.appendRowsWithWaitFFI(
          channelPtr,
          serialized.getBytes(),
          startOffsetToken,
          endOffsetToken,
          serialized.getNumRows(),
          futureId);
      return future;
    } catch (Throwable t) {
      callback.removeFuture(futureId);
      throw t;
    }
  }

  /**
   * Serializes rows to bytes using Jackson's {@link SequenceWriter} API, writing NDJSON records
   * directly into a {@link ByteArrayBuilder}.
   *
   * @param rows the rows to serialize
   * @return serialized byte array (NDJSON format, one JSON object per line)
   */
  byte[] serializeRowsToBytes(Iterable<Map<String, Object>> rows) {
    try (ByteArrayBuilder byteBuf = new ByteArrayBuilder()) {
      SequenceWriter writer = this.ndjsonObjectWriter.writeValues(byteBuf);
      writer.writeAll(rows);
      writer.close();
      byte[] result = byteBuf.toByteArray();
      byteBuf.release();
      return result;
    } catch (IOException e) {
      throw new SFException(
          ErrorCode.SERIALIZATION_ERROR,
          "Error when serializing rows to new line delimited json",
          e);
    }
  }

  @Override
  public String getLatestCommittedOffsetToken() {
    return getChannelStatus().getLatestCommittedOffsetToken();
  }

  @Override
  public ChannelStatus getChannelStatus() {
    throwIfClosed();

    return FFIChannel.getChannelStatusFFI(channelPtr).toChannelStatus();
  }

  @Override
  public CompletableFuture<Void> waitForCommit(
      Predicate<String> tokenChecker, Duration timeoutDuration) {
    if (timeoutDuration.isNegative()) {
      throw new SFException(ErrorCode.INVALID_ARGUMENT, "timeoutDuration cannot be negative");
    }

    if (tokenChecker == null) {
      throw new SFException(ErrorCode.INVALID_ARGUMENT, "tokenChecker cannot be null");
    }

    // Start time is taken before scheduling, so queueing delay counts toward the timeout.
    long startTimeMillis = System.currentTimeMillis();
    long timeoutMillis = timeoutDuration.toMillis();
    CompletableFuture<Void> commitFuture = new CompletableFuture<>();

    CompletableFuture.supplyAsync(
        () -> {
          checkForCommitWithDelay(
              tokenChecker, startTimeMillis, timeoutMillis, executorService, commitFuture);
          return null;
        },
        executorService);

    return commitFuture;
  }

  /** Invalidates this channel with a specific error message */
  void invalidateChannel(String errorMsg) {
    FFIChannel.invalidateChannelFFI(channelPtr, errorMsg);
  }

  private void checkForCommitWithDelay(
      Predicate<String> tokenChecker,
      long startTimeMillis,
      long timeoutMillis,
      ExecutorService executor,
      CompletableFuture<Void> commitFuture) {
    try {
      // Stops polling once the future is completed elsewhere, for example cancelled by the caller.
      if (commitFuture.isDone()) {
        return;
      }

      if (channelPtr.isClosed()) {
        commitFuture.completeExceptionally(
            new SFException(ErrorCode.CLOSED_CHANNEL_ERROR, closedErrorMessage));
        return;
      }

      // getChannelStatus throws if the channel closed since the check above. The outer catch turns
      // that into an exceptional completion.
      ChannelStatus channelStatus = getChannelStatus();
      String currentChannelCommittedToken = channelStatus.getLatestCommittedOffsetToken();

      boolean reachTargetToken = false;
      try {
        // The token is checked before the status code, so a reached token completes normally even
        // when the status is not SUCCESS.
        if (tokenChecker.test(currentChannelCommittedToken)) {
          reachTargetToken = true;
        }
      } catch (Exception e) {
        // If the tokenChecker fails to process the token, exit without polling again, since the
        // tokenChecker itself is likely faulty
        commitFuture.completeExceptionally(
            new SFException(
                ErrorCode.TOKEN_CHECKER_ERROR,
                "Unexpected error when comparing lastCommittedOffsetToken with tokenChecker",
                e));
        return;
      }

      if (reachTargetToken) {
        commitFuture.complete(null);
        return;
      }

      String statusCode = channelStatus.getStatusCode();
      if (!statusCode.equals("SUCCESS")) {
        commitFuture.completeExceptionally(
            new SFException(
                ErrorCode.INVALID_CHANNEL_ERROR,
                "Channel is invalid in the remote with status: " + statusCode));
        return;
      }

      long elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis;

      // Checked only after one status poll, so a zero timeout still polls once.
      if (elapsedTimeMillis >= timeoutMillis) {
        commitFuture.completeExceptionally(new TimeoutException("Wait for commit timed out"));
        return;
      }

      long remainingTimeMillis = Math.max(0, timeoutMillis - elapsedTimeMillis);
      // Example: timeout 2500 ms, elapsed 1800 ms leaves 700 ms, so the next poll is in 700 ms.
      // With 300 ms elapsed, it is capped at 1000 ms.
      long delayMs = Math.min(WAIT_FOR_COMMIT_CHECK_INTERVAL_MS, remainingTimeMillis);
      // Rescheduled through a delayed executor rather than sleeping, so no executor thread is held
      // between polls.
      CompletableFuture.supplyAsync(
          () -> {
            checkForCommitWithDelay(
                tokenChecker, startTimeMillis, timeoutMillis, executor, commitFuture);
            return null;
          },
          CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS, executor));

    } catch (SFException e) {
      commitFuture.completeExceptionally(e);
    } catch (Exception e) {
      // Unexpected exception occurred and we should not retry the task in this case
      commitFuture.completeExceptionally(
          new SFException(ErrorCode.FATAL, "Unexpected error while waiting for commit", e));
    }
  }

  @Override
  public void initiateFlush() {
    throwIfClosed();
    FFIChannel.initiateFlushFFI(channelPtr);
  }

  @Override
  public boolean isClosed() {
    // Closed if either the Java-side pointer or the native channel reports it.
    return channelPtr.isClosed() || FFIChannel.isChannelClosedFFI(channelPtr);
  }

  @Override
  public String getChannelName() {
    throwIfClosed();
    return FFIChannel.getChannelNameFFI(channelPtr);
  }

  @Override
  public String getDBName() {
    throwIfClosed();
    return FFIChannel.getDBNameFFI(channelPtr);
  }

  @Override
  public String getSchemaName() {
    throwIfClosed();
    return FFIChannel.getSchemaNameFFI(channelPtr);
  }

  @Override
  public String getPipeName() {
    throwIfClosed();
    return FFIChannel.getPipeNameFFI(channelPtr);
  }

  @Override
  public String getFullyQualifiedPipeName() {
    throwIfClosed();
    return FFIChannel.getFullyQualifiedPipeNameFFI(channelPtr);
  }

  @Override
  public String getFullyQualifiedChannelName() {
    throwIfClosed();
    return FFIChannel.getFullyQualifiedChannelNameFFI(channelPtr);
  }
}
