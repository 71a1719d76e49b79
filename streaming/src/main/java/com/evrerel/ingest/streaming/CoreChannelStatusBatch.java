package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/** The statuses of several channels, by channel name, as the native core reports them. */
class CoreChannelStatusBatch {
  @JsonProperty("channelStatuses")
  private Map<String, CoreChannelStatus> channelStatuses;

  ChannelStatusBatch toChannelStatusBatch() {
    Map<String, ChannelStatus> batch = new HashMap<>();
    channelStatuses.forEach((name, status) -> batch.put(name, status.toChannelStatus()));
    return new ChannelStatusBatch(batch);
  }
}
