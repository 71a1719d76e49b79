package com.evrerel.ingest.streaming;

/**
 * Error codes raised on the Java side. The native core reports its errors under the same code
 * names, so the close paths can compare a native error with a constant here.
 */
public enum ErrorCode {
  CLOSED_CLIENT_ERROR("ClosedClientError", 409, "Conflict"),
  CLOSED_CHANNEL_ERROR("ClosedChannelError", 409, "Conflict"),
  CLOSED_ELASTIC_CHANNEL_ERROR("ClosedElasticChannelError", 409, "Conflict"),
  FATAL("Fatal", 500, "Internal Server Error"),
  SERIALIZATION_ERROR("SerializationError", 400, "Bad Request"),
  INVALID_ARGUMENT("InvalidArgument", 400, "Bad Request"),
  TOKEN_CHECKER_ERROR("TokenCheckerError", 400, "Bad Request"),
  INVALID_CHANNEL_ERROR("InvalidChannelError", 409, "Conflict");

  private final String errorCodeName;
  private final int httpStatusCode;
  private final String httpStatusName;

  ErrorCode(String errorCodeName, int httpStatusCode, String httpStatusName) {
    this.errorCodeName = errorCodeName;
    this.httpStatusCode = httpStatusCode;
    this.httpStatusName = httpStatusName;
  }

  public String getErrorCodeName() {
    return errorCodeName;
  }

  public int getHttpStatusCode() {
    return httpStatusCode;
  }

  public String getHttpStatusName() {
    return httpStatusName;
  }
}
