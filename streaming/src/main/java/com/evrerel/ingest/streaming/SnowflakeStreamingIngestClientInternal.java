package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jsr305.Nonnull;
import com.evrerel.shaded.jsr305.Nullable;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implementation of the Streaming Ingest Client API */
class SnowflakeStreamingIngestClientInternal implements SnowflakeStreamingIngestClient {
  /** Channel name used for the single shared elastic ingest channel. */
  static final String ELASTIC_CHANNEL_NAME = "ELASTIC";

  private static final Logger log =
      LoggerFactory.getLogger(SnowflakeStreamingIngestClientInternal.class);

  // Rust FFI client pointer
  private final RustPointer clientPtr;
  // Binary serialization format shared with every channel created from this client
  private final BinaryInputFormat binaryInputFormat;
  // Internal executor for client operations
  private final ExecutorService executorService;
  // Whether this instance owns (and must shut down) the executor service. False when the user
  // supplied one via {@link SnowflakeStreamingIngestClientFactory.Builder#setExecutorService}.
  private final boolean ownsExecutor;

  // Acknowledgement callbacks per channel name
  private final Map<String, MarkCompleteCallback> channelCallbacks;

  // Optional elastic (shared) channel. Lazily created by getElasticChannel().
  private SnowflakeStreamingIngestElasticChannel elasticChannel;

  // Cached at init; rendered into the SFException when API methods are called on a closed client.
  private final String closedErrorMessage;

  // Create client through Rust FFI
  SnowflakeStreamingIngestClientInternal(
      String clientName,
      String dbName,
      String schemaName,
      String pipeName,
      Properties properties,
      Map<String, Object> parameterOverrides,
      ExecutorService userProvidedExecutor,
      boolean isTableMode,
      AuthTokenProvider authTokenProvider) {
    // Build properties map for Rust client
    Map<String, String> propertiesMap = new HashMap<>();
    // This default is put in first, so a "mem_throttle_by_process" key in the properties or
    // overrides below replaces it on Windows.
    if (System.getProperty("os.name", "").toLowerCase().contains("windows")) {
      propertiesMap.put("mem_throttle_by_process", "false");
    }
    // Values are stringified with toString(). Overrides are copied after properties, so on a key
    // clash the override wins.
    if (properties != null) {
      for (Map.Entry<Object, Object> entry : properties.entrySet()) {
        propertiesMap.put(entry.getKey().toString(), entry.getValue().toString());
      }
    }
    if (parameterOverrides != null) {
      for (Map.Entry<String, Object> entry : parameterOverrides.entrySet()) {
        // A null override value throws NullPointerException here, before any native client is
        // created.
        propertiesMap.put(entry.getKey(), entry.getValue().toString());
      }
    }

    // Wrap the supplied provider so its refreshAuthToken() runs with the context classloader of
    // the thread that created this client.
    AuthTokenProvider providerForNative =
        authTokenProvider == null
            ? null
            : new ContextClassLoaderAuthTokenProvider(authTokenProvider);
    // The native client is created before the executor, so a failure here leaves no thread pool
    // behind.
    CoreClientCreateResult createResult =
        FFIClient.newClientFFI(
            clientName, dbName, schemaName, pipeName, null, propertiesMap, isTableMode,
            providerForNative);
    this.clientPtr = createResult.getClientPtr();
    // The format is decided by the native side and shared with every channel created from this
    // client.
    this.binaryInputFormat = BinaryInputFormat.fromWireValue(createResult.getBinaryInputFormat());
    this.closedErrorMessage = createResult.getClosedErrorMessage();

    // If the application supplied an executor service, use it directly and never shut it down;
    // otherwise create a private bounded pool that this client owns and shuts down on close().
    if (userProvidedExecutor != null) {
      this.executorService = userProvidedExecutor;
      this.ownsExecutor = false;
    } else {
      // The owned pool has two daemon threads, so open clients do not keep the JVM alive. Both
      // threads carry the same name.
      this.executorService =
          Executors.newFixedThreadPool(
              2,
              r -> {
                Thread t = new Thread(r, "SnowflakeIngestClient-Executor");
                t.setDaemon(true);
                return t;
              });
      this.ownsExecutor = true;
    }
    // A concurrent map, because openChannel and dropChannel are not synchronized and may run from
    // several threads.
    this.channelCallbacks = new ConcurrentHashMap<>();
  }

  protected ExecutorService getExecutorService() {
    return executorService;
  }

  /**
   * Throws an {@link SFException} with the cached closed-error message when the client has been
   * closed.
   */
  private void throwIfClosed() {
    // Checks only the local pointer state; isClosed() also asks the native side.
    if (clientPtr.isClosed()) {
      throw new SFException(ErrorCode.CLOSED_CLIENT_ERROR, closedErrorMessage);
    }
  }

  @Override
  public OpenChannelResult openChannel(@Nonnull String channelName) {
    return openChannel(channelName, null);
  }

  @Override
  public OpenChannelResult openChannel(@Nonnull String channelName, @Nullable String offsetToken) {
    throwIfClosed();
    MarkCompleteCallback callback =
        new MarkCompleteCallback(channelName);
    // The native open comes before the callback is registered. If it throws, any earlier
    // registration for this name stays in place.
    CoreOpenChannelResult openChannelRes =
        FFIClient.openChannelFFI(clientPtr, channelName, offsetToken, callback, false);
    // Reopening a channel with the same name supersedes the previous callback registration; fail
    // any append futures still pending on the old callback.
    MarkCompleteCallback previousCallback = channelCallbacks.put(channelName, callback);
    // Channel objects created by the earlier open keep the old callback, whose pending futures are
    // failed below.
    if (previousCallback != null) {
      log.error(
          "An acknowledgement callback was already registered for channel={}; it has been"
              + " replaced. Failing any appends still pending on the previous callback.",
          channelName);
      previousCallback.failAllPending(
          new SFException(
              ErrorCode.CLOSED_CHANNEL_ERROR,
              String.format(
                  "Channel %s was re-opened; its previous acknowledgement callback was"
                      + " superseded.",
                  channelName)));
    }

    RustPointer channelPtr = openChannelRes.getChannelPtr();
    SnowflakeStreamingIngestChannel channel =
        new SnowflakeStreamingIngestChannelInternal(
            channelPtr,
            getExecutorService(),
            callback,
            binaryInputFormat,
            openChannelRes.getClosedErrorMessage());
    return new OpenChannelResult(channel, openChannelRes.getChannelStatus().toChannelStatus());
  }

  @Override
  public synchronized SnowflakeStreamingIngestElasticChannel getElasticChannel() {
    throwIfClosed();
    if (elasticChannel == null) {
      MarkCompleteCallback callback =
          new MarkCompleteCallback(
              ELASTIC_CHANNEL_NAME);
      CoreOpenChannelResult res =
          FFIClient.openChannelFFI(clientPtr, ELASTIC_CHANNEL_NAME, null, callback, true);
      // If the slot is already occupied, fail the superseded callback's pending futures rather
      // than leaking them.
      MarkCompleteCallback previousCallback =
          channelCallbacks.put(ELASTIC_CHANNEL_NAME, callback);
      if (previousCallback != null) {
        log.error(
            "An acknowledgement callback was already registered for the elastic channel; it has"
                + " been replaced. Failing any appends still pending on the previous callback.");
        previousCallback.failAllPending(
            new SFException(
                ErrorCode.CLOSED_ELASTIC_CHANNEL_ERROR,
                "The elastic channel was re-opened; its previous acknowledgement callback was"
                    + " superseded."));
      }
      this.elasticChannel =
          new SnowflakeStreamingIngestElasticChannelInternal(
              res.getChannelPtr(),
              getExecutorService(),
              callback,
              binaryInputFormat,
              res.getClosedErrorMessage());
    }
    return elasticChannel;
  }

  @Override
  public void initiateFlush() {
    throwIfClosed();
    FFIClient.initiateFlushFFI(clientPtr);
  }

  @Override
  public void close() {
    try {
      close(true, Duration.ofSeconds(60)).get();
    } catch (InterruptedException | ExecutionException e) {
      throw new SFException(ErrorCode.FATAL, "Unexpected error while closing client", e);
    }
  }

  @Override
  public CompletableFuture<Void> close(boolean waitForFlush, @Nonnull Duration timeoutDuration) {
    // The timeout is truncated to whole seconds, for example 1500 ms gives 1 and 900 ms gives 0.
    int timeoutInSeconds = (int) timeoutDuration.getSeconds();
    CompletableFuture<Void> flushFuture = new CompletableFuture<>();
    // An already closed client gets an already completed future, so repeated close calls are
    // harmless.
    if (clientPtr.isClosed() || FFIClient.isClientClosedFFI(this.clientPtr)) {
      flushFuture.complete(null);
    } else {
      // The close runs as a task on the client's own executor. The shutdown() call inside it lets
      // the running task finish, so flushFuture is still completed.
      CompletableFuture.supplyAsync(
          () -> {
            try {
              FFIClient.closeClientFFI(clientPtr, waitForFlush, timeoutInSeconds);

              // Shut down the executor service if it is owned by this client and not already shut
              // down.
              if (ownsExecutor && executorService != null && !executorService.isShutdown()) {
                try {
                  executorService.shutdown();
                } catch (Exception e) {
                  log.error(
                      "Error shutting down executor for client={}, error_message={}",
                      getClientName(),
                      e.getMessage());
                }
              }
              // Native pointers are destroyed only after the native close has returned, and the
              // future completes only after that.
              destroyRustPointers();
              flushFuture.complete(null);
            } catch (SFException e) {
              // A CLOSED_CLIENT_ERROR, for example from a concurrent close, counts as a successful
              // close.
              if (e.getErrorCodeName().equals(ErrorCode.CLOSED_CLIENT_ERROR.getErrorCodeName())) {
                // if it was already closed, then return
                flushFuture.complete(null);
                return null;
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
    }
    return flushFuture;
  }

  private void destroyRustPointers() {
    // Destroy the (optional) elastic channel before the client.
    if (elasticChannel instanceof SnowflakeStreamingIngestElasticChannelInternal) {
      ((SnowflakeStreamingIngestElasticChannelInternal) elasticChannel).destroy();
    }
    FFIClient.destroyClientFFI(clientPtr);
  }

  @Override
  public void dropChannel(String channelName) {
    throwIfClosed();
    // The callback is removed only after the native drop succeeds. A failed drop leaves its
    // pending futures registered.
    FFIClient.dropChannelByNameFFI(clientPtr, channelName);
    MarkCompleteCallback callback = channelCallbacks.remove(channelName);
    if (callback != null) {
      callback.failAllPending(
          new SFException(ErrorCode.CLOSED_CHANNEL_ERROR, "Channel dropped with pending futures"));
    }
  }

  @Override
  public Map<String, String> getLatestCommittedOffsetTokens(List<String> channelNames) {
    // Collected into a plain HashMap, because it accepts null values, so a channel with no
    // committed token maps to null. Collectors.toMap would throw on a null value.
    return getChannelStatus(channelNames).getChannelStatusBatch().entrySet().stream()
        .collect(
            HashMap::new,
            (map, entry) ->
                map.put(entry.getKey(), entry.getValue().getLatestCommittedOffsetToken()),
            HashMap::putAll);
  }

  @Override
  public ChannelStatusBatch getChannelStatus(List<String> channelNames) {
    throwIfClosed();
    return FFIClient.getChannelStatusBatchFFI(clientPtr, channelNames).toChannelStatusBatch();
  }

  @Override
  public boolean isClosed() {
    // Unlike the getters, this never throws on a closed client.
    return clientPtr.isClosed() || FFIClient.isClientClosedFFI(this.clientPtr);
  }

  @Override
  public String getClientName() {
    throwIfClosed();
    return FFIClient.getClientNameFFI(clientPtr);
  }

  @Override
  public String getDBName() {
    throwIfClosed();
    return FFIClient.getDBNameFFI(clientPtr);
  }

  @Override
  public String getSchemaName() {
    throwIfClosed();
    return FFIClient.getSchemaNameFFI(clientPtr);
  }

  @Override
  public String getPipeName() {
    throwIfClosed();
    return FFIClient.getPipeNameFFI(clientPtr);
  }

  @Override
  public CompletableFuture<Void> waitForFlush(Duration timeoutDuration) {
    // A negative timeout is rejected before the closed check. A null timeout is passed to the
    // native side as 0 seconds.
    if (timeoutDuration != null && timeoutDuration.isNegative()) {
      throw new IllegalArgumentException("Timeout duration cannot be negative");
    }
    throwIfClosed();
    int timeoutInSeconds = timeoutDuration == null ? 0 : (int) timeoutDuration.getSeconds();
    CompletableFuture<Void> flushFuture = new CompletableFuture<>();
    CompletableFuture.supplyAsync(
        () -> {
          try {
            FFIClient.waitForFlushFFI(clientPtr, timeoutInSeconds);
            flushFuture.complete(null);
          } catch (SFException e) {
            // The native timeout is recognised only by its error code name and surfaces as a
            // java.util.concurrent.TimeoutException.
            if (e.getErrorCodeName().equals("ClientWaitForFlushTimeout")) {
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

  /**
   * Wraps an {@link AuthTokenProvider} so that {@link #refreshAuthToken()} runs with the context
   * classloader captured when the wrapper was created, restoring the calling thread's classloader
   * afterwards.
   */
  private static final class ContextClassLoaderAuthTokenProvider implements AuthTokenProvider {
    private final AuthTokenProvider provider;
    private final ClassLoader contextClassLoader;

    /**
     * Captures the context class loader of the thread that builds the client, because the native
     * side may call refreshAuthToken() on a thread with a different or null loader.
     */
    ContextClassLoaderAuthTokenProvider(AuthTokenProvider provider) {
      this.provider = provider;
      this.contextClassLoader = Thread.currentThread().getContextClassLoader();
    }

    @Override
    public AuthToken refreshAuthToken() throws Exception {
      Thread thread = Thread.currentThread();
      ClassLoader previous = thread.getContextClassLoader();
      thread.setContextClassLoader(contextClassLoader);
      try {
        return provider.refreshAuthToken();
      } finally {
        // Restored in finally, so the calling thread gets its own loader back even when the
        // provider throws.
        thread.setContextClassLoader(previous);
      }
    }
  }
}
