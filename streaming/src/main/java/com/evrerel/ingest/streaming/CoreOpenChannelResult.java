/*
 * Jackson fills these fields from the value of the native open-channel result: the channel handle,
 * its status in native form (converted with toChannelStatus), and a closed-error message.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.annotation.JsonProperty;

/** Value of the native result of opening a channel. */
class CoreOpenChannelResult {
  @JsonProperty("channelPtr")
  private RustPointer channelPtr;

  @JsonProperty("channelStatus")
  private CoreChannelStatus channelStatus;

  @JsonProperty("closedErrorMessage")
  private String closedErrorMessage;

  RustPointer getChannelPtr() {
    return channelPtr;
  }

  CoreChannelStatus getChannelStatus() {
    return channelStatus;
  }

  String getClosedErrorMessage() {
    return closedErrorMessage;
  }
}
