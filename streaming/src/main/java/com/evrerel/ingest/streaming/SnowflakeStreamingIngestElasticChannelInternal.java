package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.databind.ObjectWriter;
import com.evrerel.shaded.jsr305.Nonnull;
import com.evrerel.shaded.jsr305.Nullable;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Implementation of the elastic (shared) channel backed by a native channel pointer.
 *
 * <p>Rows are serialized to NDJSON and handed to the native appender together with a per-append
 * future id; completion is reported through the shared {@link MarkCompleteCallback}.
 */
class SnowflakeStreamingIngestElasticChannelInternal
    implements SnowflakeStreamingIngestElasticChannel {

  // Elastic channel pointer
  private final RustPointer channelPtr;

  // Internal ExecutorService (used for the flush commit-wait)
  private final ExecutorService executorService;

  // Counter for generating unique per-append future IDs
  private final AtomicLong futureIdCounter = new AtomicLong(1);

  // Acknowledgement callback + registered handlers, shared from the client (elastic-channel slot).
  private final MarkCompleteCallback callback;

  // Serializer for the rows
  private final ObjectWriter ndjsonObjectWriter;

  /**
   * Message from the native open result, used for every CLOSED_ELASTIC_CHANNEL_ERROR this channel
   * throws.
   */
  private final String closedErrorMessage;

  SnowflakeStreamingIngestElasticChannelInternal(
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

  private void throwIfClosed() {
    if (channelPtr.isClosed()) {
      throw new SFException(ErrorCode.CLOSED_ELASTIC_CHANNEL_ERROR, closedErrorMessage);
    }
  }

  @Override
  public void appendRow(@Nonnull Map<String, Object> row, Object appendToken) {
    // Checked here so the null is reported as "row" and is not wrapped in a singleton list.
    Objects.requireNonNull(row, "row must not be null");
    appendRows(Collections.singletonList(row), appendToken);
  }

  @Override
  public void appendRows(
      @Nonnull Iterable<Map<String, Object>> rows, Object appendToken) {
    // No future is attached, so results arrive only through the registered success and error
    // handlers.
    appendRowsInternal(rows, appendToken, null);
  }

  @Override
  public CompletableFuture<Void> appendRowWithWait(
      @Nonnull Map<String, Object> row, Object appendToken) {
    Objects.requireNonNull(row, "row must not be null");
    return appendRowsWithWait(Collections.singletonList(row), appendToken);
  }

  @Override
  public CompletableFuture<Void> appendRowsWithWait(
      @Nonnull Iterable<Map<String, Object>> rows, Object appendToken) {
    CompletableFuture<Void> future = new CompletableFuture<>();
    appendRowsInternal(rows, appendToken, future);
    return future;
  }

  private void appendRowsInternal(
      @Nonnull Iterable<Map<String, Object>> rows,
      Object appendToken,
      @Nullable CompletableFuture<Void> future) {
    Objects.requireNonNull(rows, "rows must not be null");
    throwIfClosed();
    // Rows are serialized before a future id is registered, so a serialization failure leaves
    // nothing registered in the callback.
    Utils.SerializedRows serialized = Utils.serializeRows(rows, ndjsonObjectWriter);
    // Register a fresh future ID for this append together with its token.
    long futureId = futureIdCounter.getAndIncrement();
    // Ids start at 1 and come from an atomic counter, so concurrent appends get distinct ids. The
    // token is kept with the id for the handlers, and the native append below gets null offset
    // tokens.
    SFException duplicate = callback.registerFuture(futureId, future, appendToken);
    // The channel is invalidated before the exception is thrown, so later appends on it fail as
    // well.
    if (duplicate != null) {
      // A duplicate future ID invalidates the channel and fails the append.
      FFIChannel.invalidateChannelFFI(channelPtr, duplicate.getMessage());
      throw duplicate;
    }
    try {
      FFIChannel.appendRowsWithWaitFFI(
          channelPtr,
          serialized.getBytes(),
          /* startOffsetToken= */ null,
          /* endOffsetToken= */ null,
          serialized.getNumRows(),
          futureId);
    } catch (Throwable t) {
      // The registration is removed when the native append throws, so its future is not left
      // pending. The original throwable is then rethrown.
      callback.removeFuture(futureId);
      throw t;
    }
  }

  @Override
  public void setErrorHandler(@Nonnull Consumer<ErrorDetail> errorHandler) {
    Objects.requireNonNull(errorHandler, "handler must not be null");
    callback.setErrorHandler(errorHandler);
  }

  @Override
  public void setSuccessHandler(@Nonnull Consumer<SuccessDetail> successHandler) {
    Objects.requireNonNull(successHandler, "handler must not be null");
    callback.setSuccessHandler(successHandler);
  }

  @Override
  public void initiateFlush() {
    throwIfClosed();
    FFIChannel.initiateFlushFFI(channelPtr);
  }

  @Override
  public CompletableFuture<Void> waitForFlush(Duration timeoutDuration) {
    if (timeoutDuration != null && timeoutDuration.isNegative()) {
      throw new IllegalArgumentException("Timeout duration cannot be negative");
    }
    throwIfClosed();
    // The timeout is truncated to whole seconds, as in the client, for example 2.7 s gives 2. A
    // null timeout gives 0.
    int timeoutInSeconds = timeoutDuration == null ? 0 : (int) timeoutDuration.getSeconds();
    CompletableFuture<Void> flushFuture = new CompletableFuture<>();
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
  public ChannelStatus getChannelStatus() {
    throwIfClosed();
    return FFIChannel.getChannelStatusFFI(channelPtr).toChannelStatus();
  }

  @Override
  public boolean isClosed() {
    // Unlike the getters, this never throws on a closed channel.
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

  /** Destroy the native channel pointer */
  void destroy() {
    // Called only by the client's close path, before the client pointer itself is destroyed.
    FFIChannel.destroyChannelFFI(channelPtr, ErrorCode.CLOSED_ELASTIC_CHANNEL_ERROR);
  }
}
