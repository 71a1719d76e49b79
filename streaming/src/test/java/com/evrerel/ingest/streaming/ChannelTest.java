/*
 * Exercises channels against a client held in an instance field. JUnit builds a new test instance
 * per test, so each test gets a fresh client, and the AfterEach method closes it. The tests cover
 * committed tokens, reopening, waiting for commits, dropping and closing. Most of them check the
 * error code a pending future ends with, using the TestSupport helpers failure and assertCode.
 */
package com.evrerel.ingest.streaming;

import static com.evrerel.ingest.streaming.TestSupport.assertCode;
import static com.evrerel.ingest.streaming.TestSupport.failure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChannelTest {
  private static final Duration WAIT = Duration.ofSeconds(10);

  private final SnowflakeStreamingIngestClient client =
      SnowflakeStreamingIngestClientFactory.builder("C", "DB", "SC", "PIPE").build();

  @AfterEach
  void close() {
    client.close();
  }

  /**
   * Discards the open status; tests that need the status call openChannel directly.
   */
  private SnowflakeStreamingIngestChannel open(String name) {
    return client.openChannel(name).getChannel();
  }

  @Test
  void appendedRowsCommitTheirEndToken() throws Exception {
    SnowflakeStreamingIngestChannel channel = open("append");
    channel.appendRow(Map.of("id", 1), "1");
    channel.appendRows(List.of(Map.of("id", 2), Map.of("id", 3)), "2", "3");
    // The predicate accepts only "3", the end token of the batch at 672; the start token "2" is
    // never awaited.
    channel.waitForCommit("3"::equals, WAIT).get();
    assertEquals("3", channel.getLatestCommittedOffsetToken());

    // This channel is opened with no token and gets no appends, so its name is still a key in the
    // returned map but maps to null.
    open("append-idle");
    Map<String, String> tokens =
        client.getLatestCommittedOffsetTokens(List.of("append", "append-idle"));
    assertEquals("3", tokens.get("append"));
    assertTrue(tokens.containsKey("append-idle"));
    assertNull(tokens.get("append-idle"));
  }

  @Test
  void reopeningFailsWhatIsPendingOnTheEarlierChannel() {
    // The token "10" seeds the committed token, so the status already reports it before anything
    // is appended.
    OpenChannelResult first = client.openChannel("reopen", "10");
    assertEquals("10", first.getChannelStatus().getLatestCommittedOffsetToken());
    assertEquals("SUCCESS", first.getChannelStatus().getStatusCode());
    CompletableFuture<Void> pending = first.getChannel().appendRowWithWait(Map.of("id", 1), "11");

    // Reopening without a token still reports "10", so row "11" did not commit; the earlier
    // channel object is closed and its pending append fails with CLOSED_CHANNEL_ERROR.
    OpenChannelResult second = client.openChannel("reopen");
    assertEquals("10", second.getChannelStatus().getLatestCommittedOffsetToken());
    assertCode(ErrorCode.CLOSED_CHANNEL_ERROR, failure(pending));
  }

  @Test
  void appendWithWaitCompletesOnTheAcknowledgement() throws Exception {
    SnowflakeStreamingIngestChannel channel = open("with-wait");
    CompletableFuture<Void> one = channel.appendRowWithWait(Map.of("id", 1), "1");
    CompletableFuture<Void> many =
        channel.appendRowsWithWait(List.of(Map.of("id", 2), Map.of("id", 3)), "2", "3");
    // Both futures must complete within ten seconds; after that the committed token is "3", the
    // end token of the later batch.
    CompletableFuture.allOf(one, many).get(10, TimeUnit.SECONDS);
    assertEquals("3", channel.getLatestCommittedOffsetToken());
  }

  @Test
  void waitForCommitRefusesBadArgumentsAndReportsWhyItStopped() {
    SnowflakeStreamingIngestChannel channel = open("commit-errors");
    // A null checker and a negative timeout are both refused with INVALID_ARGUMENT.
    assertCode(ErrorCode.INVALID_ARGUMENT, () -> channel.waitForCommit(null, WAIT));
    assertCode(
        ErrorCode.INVALID_ARGUMENT, () -> channel.waitForCommit("1"::equals, Duration.ofSeconds(-1)));

    // A checker that throws does not propagate its exception; the future fails with
    // TOKEN_CHECKER_ERROR instead.
    CompletableFuture<Void> faultyChecker =
        channel.waitForCommit(
            token -> {
              throw new IllegalStateException("broken checker");
            },
            WAIT);
    assertCode(ErrorCode.TOKEN_CHECKER_ERROR, failure(faultyChecker));

    // A zero timeout on a token that never commits fails with a plain TimeoutException, not an
    // SFException.
    assertInstanceOf(
        TimeoutException.class, failure(channel.waitForCommit("never"::equals, Duration.ZERO)));

    // Reopening the name invalidates the channel object held in channel, so its next wait fails
    // with INVALID_CHANNEL_ERROR.
    open("commit-errors");
    assertCode(
        ErrorCode.INVALID_CHANNEL_ERROR, failure(channel.waitForCommit("never"::equals, WAIT)));
  }

  @Test
  void droppingAChannelFailsItsPendingAppendsAndForgetsItsToken() throws Exception {
    SnowflakeStreamingIngestChannel channel = open("drop");
    channel.appendRow(Map.of("id", 1), "1");
    // The flush commits "1" first, so at the drop the only pending append is "2".
    channel.waitForFlush(WAIT).get();
    CompletableFuture<Void> pending = channel.appendRowWithWait(Map.of("id", 2), "2");

    client.dropChannel("drop");
    assertCode(ErrorCode.CLOSED_CHANNEL_ERROR, failure(pending));
    // After the drop, the token lookup returns null even though "1" had committed.
    assertNull(client.getLatestCommittedOffsetTokens(List.of("drop")).get("drop"));
  }

  @Test
  void closeCommitsFirstUnlessToldNotToAndThenRefusesCalls() throws Exception {
    SnowflakeStreamingIngestChannel flushed = open("close-flushed");
    CompletableFuture<Void> committed = flushed.appendRowWithWait(Map.of("id", 1), "1");
    // The no-argument close commits buffered rows first, so the pending future completes normally.
    flushed.close();
    committed.get(10, TimeUnit.SECONDS);

    SnowflakeStreamingIngestChannel dropped = open("close-dropped");
    CompletableFuture<Void> discarded = dropped.appendRowWithWait(Map.of("id", 1), "1");
    // Passing false discards buffered rows, so the pending append fails instead of committing.
    dropped.close(false, WAIT);
    assertCode(ErrorCode.CLOSED_CHANNEL_ERROR, failure(discarded));

    // Both close paths leave the channel refusing appends and status calls with
    // CLOSED_CHANNEL_ERROR; a second close() does not throw.
    for (SnowflakeStreamingIngestChannel closed : Arrays.asList(flushed, dropped)) {
      assertTrue(closed.isClosed());
      SFException e =
          assertCode(ErrorCode.CLOSED_CHANNEL_ERROR, () -> closed.appendRow(Map.of("id", 2), "2"));
      assertTrue(e.getMessage().contains("is closed"), e.getMessage());
      assertCode(ErrorCode.CLOSED_CHANNEL_ERROR, closed::getChannelStatus);
      closed.close();
    }
    // Unlike a dropped channel, a channel closed with a flush keeps its committed token visible
    // through the client.
    assertEquals("1", client.getLatestCommittedOffsetTokens(List.of("close-flushed")).get("close-flushed"));
  }
}
