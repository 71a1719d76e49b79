package com.evrerel.ingest.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChannelTest {
  private final SnowflakeStreamingIngestClient client =
      SnowflakeStreamingIngestClientFactory.builder("C", "DB", "SC", "PIPE").build();

  @AfterEach
  void close() {
    client.close();
  }

  @Test
  void appendedRowsCommitTheirEndToken() throws Exception {
    SnowflakeStreamingIngestChannel channel = client.openChannel("append").getChannel();
    channel.appendRow(Map.of("id", 1), "1");
    channel.appendRows(List.of(Map.of("id", 2), Map.of("id", 3)), "2", "3");
    channel.waitForCommit("3"::equals, Duration.ofSeconds(10)).get();
    assertEquals("3", channel.getLatestCommittedOffsetToken());
  }
}
