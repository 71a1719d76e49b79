package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.annotation.JsonProperty;

/** A channel's status as the native core reports it. */
class CoreChannelStatus {
  @JsonProperty("statusCode")
  private String statusCode;

  @JsonProperty("latestCommittedOffsetToken")
  private String latestCommittedOffsetToken;

  ChannelStatus toChannelStatus() {
    return new ChannelStatus(statusCode, latestCommittedOffsetToken);
  }
}
