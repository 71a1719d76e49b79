package com.evrerel.ingest.streaming;

/** Exception handler for all SnowflakeStreamingIngest APIs */
public class SFException extends RuntimeException {
  /** Name of the error code that produced this exception. */
  private final String errorCodeName;

  /** HTTP status code paired with the error code. */
  private final int httpStatusCode;

  /** HTTP status name paired with the error code. */
  private final String httpStatusName;

  /**
   * Creates an SFException with an error code, message, and cause.
   *
   * @param errorCode the error code enum value
   * @param message the error message
   * @param cause the underlying cause
   */
  public SFException(ErrorCode errorCode, String message, Throwable cause) {
    // All three constructors fill the same three fields; this one also keeps the cause.
    super(message, cause);
    this.errorCodeName = errorCode.getErrorCodeName();
    this.httpStatusCode = errorCode.getHttpStatusCode();
    this.httpStatusName = errorCode.getHttpStatusName();
  }

  /**
   * Creates an SFException with an error code and message.
   *
   * @param errorCode the error code enum value
   * @param message the error message
   */
  public SFException(ErrorCode errorCode, String message) {
    super(message);
    this.errorCodeName = errorCode.getErrorCodeName();
    this.httpStatusCode = errorCode.getHttpStatusCode();
    this.httpStatusName = errorCode.getHttpStatusName();
  }

  /**
   * Creates an SFException from raw error metadata.
   *
   * @param errorCodeName the error code name string
   * @param message the error message
   * @param httpStatusCode the HTTP status code
   * @param httpStatusName the HTTP status name
   */
  public SFException(
      String errorCodeName, String message, int httpStatusCode, String httpStatusName) {
    // Fields are taken as given, so httpStatusName and the message may be null here; formatMessage
    // tolerates both.
    super(message);
    this.errorCodeName = errorCodeName;
    this.httpStatusCode = httpStatusCode;
    this.httpStatusName = httpStatusName;
  }

  /**
   * Returns the message in the format:
   * "ErrorCodeName: <message> (HTTP <code> <name>)".
   */
  @Override
  public String getMessage() {
    // Every user-visible message carries the code name and HTTP status. Use getDetailMessage for
    // the bare text.
    return formatMessage(errorCodeName, super.getMessage(), httpStatusCode, httpStatusName);
  }

  /** Returns only the underlying message without error code or HTTP status information. */
  public String getDetailMessage() {
    return super.getMessage();
  }

  /** Formats the message shared between enum- and raw-metadata construction paths. */
  static String formatMessage(
      String errorCodeName, String message, int httpStatusCode, String httpStatusName) {
    // Example: ("Name", null, 400, null) gives "Name:  (HTTP 400 Unknown)", and ("Name", "bad
    // row", 400, "Bad Request") gives "Name: bad row (HTTP 400 Bad Request)".
    String name = (httpStatusName != null) ? httpStatusName : "Unknown";
    String msg = (message != null) ? message : "";
    return errorCodeName + ": " + msg + " (HTTP " + httpStatusCode + " " + name + ")";
  }

  /** @return the error code name */
  public int getHttpStatusCode() {
    return httpStatusCode;
  }

  /** @return the error code name */
  public String getErrorCodeName() {
    return errorCodeName;
  }

  /** @return the HTTP status name (e.g., "Bad Request") */
  public String getHttpStatusName() {
    return httpStatusName;
  }
}
