package com.evrerel.ingest.streaming;

/** The status of a channel on the service side. */
public class ChannelStatus {
  private final String statusCode;
  private final String latestCommittedOffsetToken;

  ChannelStatus(String statusCode, String latestCommittedOffsetToken) {
    this.statusCode = statusCode;
    this.latestCommittedOffsetToken = latestCommittedOffsetToken;
  }

  /** @return "SUCCESS" while the channel is valid, another code otherwise */
  public String getStatusCode() {
    return statusCode;
  }

  /** @return the latest committed offset token, or null when nothing has been committed */
  public String getLatestCommittedOffsetToken() {
    return latestCommittedOffsetToken;
  }
}
