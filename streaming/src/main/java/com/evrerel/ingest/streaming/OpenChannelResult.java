package com.evrerel.ingest.streaming;

/** The result of opening a channel: the channel and its status on the service side. */
public class OpenChannelResult {
  private final SnowflakeStreamingIngestChannel channel;
  private final ChannelStatus channelStatus;

  OpenChannelResult(SnowflakeStreamingIngestChannel channel, ChannelStatus channelStatus) {
    this.channel = channel;
    this.channelStatus = channelStatus;
  }

  public SnowflakeStreamingIngestChannel getChannel() {
    return channel;
  }

  public ChannelStatus getChannelStatus() {
    return channelStatus;
  }
}
