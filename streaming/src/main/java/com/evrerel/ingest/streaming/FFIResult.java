package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.annotation.JsonProperty;

/**
 * Envelope of every result string from the native core: either {@code value}, or an error with
 * its code name, message and HTTP status.
 */
class FFIResult<T> {
  @JsonProperty("value")
  T value;

  @JsonProperty("errorCodeName")
  String errorCodeName;

  @JsonProperty("message")
  String message;

  @JsonProperty("httpStatusCode")
  int httpStatusCode;

  @JsonProperty("httpStatusName")
  String httpStatusName;
}
