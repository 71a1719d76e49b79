package com.evrerel.ingest.streaming;

import java.util.Map;

/** The statuses of several channels, by channel name. */
public class ChannelStatusBatch {
  private final Map<String, ChannelStatus> channelStatusBatch;

  ChannelStatusBatch(Map<String, ChannelStatus> channelStatusBatch) {
    this.channelStatusBatch = channelStatusBatch;
  }

  public Map<String, ChannelStatus> getChannelStatusBatch() {
    return channelStatusBatch;
  }
}
