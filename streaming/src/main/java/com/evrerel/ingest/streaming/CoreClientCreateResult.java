/*
 * Jackson fills these fields from the value of the native create-client result: the client handle,
 * the binary format name that fromWireValue maps, and a closed-error message.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.annotation.JsonProperty;

/** Value of the native result of creating a client. */
class CoreClientCreateResult {
  @JsonProperty("clientPtr")
  private RustPointer clientPtr;

  @JsonProperty("binaryInputFormat")
  private String binaryInputFormat;

  @JsonProperty("closedErrorMessage")
  private String closedErrorMessage;

  RustPointer getClientPtr() {
    return clientPtr;
  }

  String getBinaryInputFormat() {
    return binaryInputFormat;
  }

  String getClosedErrorMessage() {
    return closedErrorMessage;
  }
}
