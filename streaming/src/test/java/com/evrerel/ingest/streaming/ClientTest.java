/*
 * Checks the builder and the client lifecycle on separate clients named C1 to C5. The tests cover
 * how builder settings reach the native client, how tableBuilder derives the pipe name, flushes at
 * channel and client level, and closing. For closing, they check which executor the client shuts
 * down and which calls it refuses afterwards.
 */
package com.evrerel.ingest.streaming;

import static com.evrerel.ingest.streaming.TestSupport.assertCode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class ClientTest {
  private static final Duration WAIT = Duration.ofSeconds(10);

  private static Properties properties(String binaryInputFormat) {
    Properties properties = new Properties();
    properties.setProperty("binary_input_format", binaryInputFormat);
    return properties;
  }

  @Test
  void builderHandsItsSettingsToTheNativeClient() {
    AtomicInteger refreshes = new AtomicInteger();
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // setParameterOverrides takes precedence over the invalid "BAD" property, so this build
    // succeeds; without the override, the build at 815 throws.
    try (SnowflakeStreamingIngestClient client =
        SnowflakeStreamingIngestClientFactory.builder("C1", "DB", "SC", "PIPE")
            .setProperties(properties("BAD"))
            .setParameterOverrides(Map.of("binary_input_format", "HEX"))
            .setExecutorService(executor)
            .setAuthTokenProvider(
                () -> {
                  // The counter is asserted at 810 to be 1, so building calls the token provider
                  // once before any channel is opened.
                  refreshes.incrementAndGet();
                  return new AuthToken("secret");
                })
            .build()) {
      assertEquals("C1", client.getClientName());
      assertEquals("DB", client.getDBName());
      assertEquals("SC", client.getSchemaName());
      assertEquals("PIPE", client.getPipeName());
      assertEquals(1, refreshes.get());
    } finally {
      // The client does not shut down a supplied executor (see 891), so the test does it.
      executor.shutdown();
    }

    assertThrows(
        SFException.class,
        () ->
            SnowflakeStreamingIngestClientFactory.builder("C1", "DB", "SC", "PIPE")
                .setProperties(properties("BAD"))
                .build());
    // When the token provider throws, build fails with an SFException whose message includes the
    // provider's own message.
    SFException refused =
        assertThrows(
            SFException.class,
            () ->
                SnowflakeStreamingIngestClientFactory.builder("C1", "DB", "SC", "PIPE")
                    .setAuthTokenProvider(
                        () -> {
                          throw new IllegalStateException("no token today");
                        })
                    .build());
    assertTrue(refused.getMessage().contains("no token today"), refused.getMessage());
  }

  @Test
  void tableBuilderDerivesThePipeName() {
    try (SnowflakeStreamingIngestClient client =
        SnowflakeStreamingIngestClientFactory.tableBuilder("C2", "DB", "SC", "ORDERS").build()) {
      // The pipe name is the table name with "-STREAMING" appended: ORDERS becomes
      // ORDERS-STREAMING.
      assertEquals("ORDERS-STREAMING", client.getPipeName());
    }
    // A null table name throws NullPointerException from tableBuilder itself, before build is
    // reached.
    assertThrows(
        NullPointerException.class,
        () -> SnowflakeStreamingIngestClientFactory.tableBuilder("C2", "DB", "SC", null));
  }

  @Test
  void flushesCommitOnTheChannelAndOnTheClient() throws Exception {
    try (SnowflakeStreamingIngestClient client =
        SnowflakeStreamingIngestClientFactory.builder("C3", "DB", "SC", "PIPE").build()) {
      SnowflakeStreamingIngestChannel channel = client.openChannel("flush").getChannel();
      channel.appendRow(Map.of("id", 1), "1");
      channel.initiateFlush();
      // No wait comes between initiateFlush and this assert, so the test expects the flush to have
      // committed "1" by the time the call returns.
      assertEquals("1", channel.getLatestCommittedOffsetToken());
      channel.appendRow(Map.of("id", 2), "2");
      channel.waitForFlush(WAIT).get();
      assertEquals("2", channel.getLatestCommittedOffsetToken());
      channel.appendRow(Map.of("id", 3), "3");
      // A client-level flush also commits this channel's buffered row "3".
      client.initiateFlush();
      assertEquals("3", channel.getLatestCommittedOffsetToken());
      channel.appendRow(Map.of("id", 4), "4");
      client.waitForFlush(WAIT).get();
      assertEquals("4", channel.getLatestCommittedOffsetToken());

      Duration negative = Duration.ofSeconds(-1);
      // Negative durations throw IllegalArgumentException here, whereas waitForCommit reports
      // INVALID_ARGUMENT.
      assertThrows(IllegalArgumentException.class, () -> channel.waitForFlush(negative));
      assertThrows(IllegalArgumentException.class, () -> client.waitForFlush(negative));
    }
  }

  @Test
  void closedClientRefusesCallsAndShutsDownOnlyItsOwnExecutor() throws Exception {
    SnowflakeStreamingIngestClient owned =
        SnowflakeStreamingIngestClientFactory.builder("C4", "DB", "SC", "PIPE").build();
    // The cast reaches the executor the client created for itself, so the test can await its
    // termination.
    ExecutorService ownExecutor =
        ((SnowflakeStreamingIngestClientInternal) owned).getExecutorService();
    owned.close();
    assertTrue(owned.isClosed());
    assertTrue(ownExecutor.awaitTermination(10, TimeUnit.SECONDS));
    // After close even plain getters throw CLOSED_CLIENT_ERROR.
    assertCode(ErrorCode.CLOSED_CLIENT_ERROR, owned::getClientName);
    assertCode(ErrorCode.CLOSED_CLIENT_ERROR, () -> owned.openChannel("late"));
    // Closing an already closed client returns a future that completes normally.
    owned.close(true, WAIT).get();

    ExecutorService supplied = Executors.newSingleThreadExecutor();
    SnowflakeStreamingIngestClient client =
        SnowflakeStreamingIngestClientFactory.builder("C5", "DB", "SC", "PIPE")
            .setExecutorService(supplied)
            .build();
    // With a supplied executor, close(false) completes and a second close at 890 also completes,
    // while the supplied executor stays running.
    client.close(false, WAIT).get(10, TimeUnit.SECONDS);
    assertTrue(client.isClosed());
    assertCode(ErrorCode.CLOSED_CLIENT_ERROR, client::getElasticChannel);
    client.close(false, WAIT).get(10, TimeUnit.SECONDS);
    assertFalse(supplied.isShutdown());
    supplied.shutdown();
  }
}
