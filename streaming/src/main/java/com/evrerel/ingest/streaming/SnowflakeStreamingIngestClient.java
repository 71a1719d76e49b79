package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jsr305.Nonnull;
import com.evrerel.shaded.jsr305.Nullable;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * A client that opens channels into one pipe. Built by {@link
 * SnowflakeStreamingIngestClientFactory}.
 */
public interface SnowflakeStreamingIngestClient extends AutoCloseable {
  /** Opens a channel, or reopens it and invalidates the earlier channel object of that name. */
  OpenChannelResult openChannel(@Nonnull String channelName);

  /**
   * Opens a channel like {@link #openChannel(String)}; a non-null {@code offsetToken} becomes its
   * latest committed offset token.
   */
  OpenChannelResult openChannel(@Nonnull String channelName, @Nullable String offsetToken);

  /** @return the one elastic channel of this client, opened on first use */
  SnowflakeStreamingIngestElasticChannel getElasticChannel();

  /** Starts a flush of every channel of this client. */
  void initiateFlush();

  /** Closes the client after flushing its channels, waiting up to a minute. */
  @Override
  void close();

  /**
   * Closes the client; without {@code waitForFlush}, buffered rows are discarded and their
   * pending appends fail.
   *
   * @return a future that completes once the client is closed
   */
  CompletableFuture<Void> close(boolean waitForFlush, @Nonnull Duration timeoutDuration);

  /** Drops a channel on the service side; its pending appends fail. */
  void dropChannel(String channelName);

  /** @return the latest committed offset token by channel name, null where nothing committed */
  Map<String, String> getLatestCommittedOffsetTokens(List<String> channelNames);

  /** @return the status of each named channel */
  ChannelStatusBatch getChannelStatus(List<String> channelNames);

  boolean isClosed();

  String getClientName();

  String getDBName();

  String getSchemaName();

  String getPipeName();

  /**
   * Flushes every channel of this client.
   *
   * @return a future that completes when the flush has been committed
   */
  CompletableFuture<Void> waitForFlush(Duration timeoutDuration);
}
