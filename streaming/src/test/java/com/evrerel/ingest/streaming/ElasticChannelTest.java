/*
 * Checks the elastic channel that a client hands out. Appends that are acknowledged after a flush
 * reach the success handler with their tokens in append order. Closing the client without a flush
 * instead passes the buffered tokens to the error handler. Both tests collect handler calls in
 * synchronized lists, so the assertions read them consistently whatever thread the handlers run
 * on.
 */
package com.evrerel.ingest.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class ElasticChannelTest {
  private final List<SuccessDetail> successes = Collections.synchronizedList(new ArrayList<>());
  private final List<ErrorDetail> errors = Collections.synchronizedList(new ArrayList<>());

  private SnowflakeStreamingIngestElasticChannel elastic(SnowflakeStreamingIngestClient client) {
    SnowflakeStreamingIngestElasticChannel elastic = client.getElasticChannel();
    // Repeated calls must return the same instance, so the handlers set here apply to the channel
    // the test then uses.
    assertSame(elastic, client.getElasticChannel());
    elastic.setSuccessHandler(successes::add);
    elastic.setErrorHandler(errors::add);
    return elastic;
  }

  @Test
  void acknowledgedAppendsReachTheSuccessHandlerWithTheirTokens() throws Exception {
    try (SnowflakeStreamingIngestClient client =
        SnowflakeStreamingIngestClientFactory.builder("E1", "DB", "SC", "PIPE").build()) {
      SnowflakeStreamingIngestElasticChannel elastic = elastic(client);
      elastic.appendRow(Map.of("id", 1), "a");
      elastic.appendRows(List.of(Map.of("id", 2), Map.of("id", 3)), "b");
      // Only this append returns a future. The flush is requested before the bounded wait, so the
      // buffered rows are sent rather than left in the buffer.
      CompletableFuture<Void> waited = elastic.appendRowWithWait(Map.of("id", 4), "c");
      elastic.initiateFlush();
      waited.get(10, TimeUnit.SECONDS);

      // Tokens from every SuccessDetail are flattened in order. The two-row appendRows call
      // contributes one token, "b", not one per row.
      List<Object> tokens = new ArrayList<>();
      for (SuccessDetail success : successes) {
        success.getAppendTokens().forEach(tokens::add);
        assertTrue(success.getRequestId() != null);
      }
      assertEquals(List.of("a", "b", "c"), tokens);
      assertTrue(errors.isEmpty());

      // Each of these calls runs while the client is still open, so the exceptions come from
      // argument checks and not from a closed channel.
      assertThrows(NullPointerException.class, () -> elastic.appendRow(null, "d"));
      assertThrows(NullPointerException.class, () -> elastic.appendRows(null, "d"));
      assertThrows(NullPointerException.class, () -> elastic.setSuccessHandler(null));
      assertThrows(NullPointerException.class, () -> elastic.setErrorHandler(null));
    }
  }

  @Test
  void closingWithoutFlushHandsTheBufferedTokensToTheErrorHandler() throws Exception {
    // The client is not in try-with-resources because the test closes it itself with close(false,
    // ...), the path the test name calls closing without flush.
    SnowflakeStreamingIngestClient client =
        SnowflakeStreamingIngestClientFactory.builder("E2", "DB", "SC", "PIPE").build();
    SnowflakeStreamingIngestElasticChannel elastic = elastic(client);
    elastic.appendRow(Map.of("id", 1), "x");
    elastic.appendRows(List.of(Map.of("id", 2)), "y");
    client.close(false, Duration.ofSeconds(10)).get(10, TimeUnit.SECONDS);

    assertTrue(successes.isEmpty());
    // Both buffered appends arrive in a single ErrorDetail, carrying their tokens in append order
    // and the ClosedClientError code.
    assertEquals(1, errors.size());
    assertEquals(List.of("x", "y"), errors.get(0).getAppendTokens());
    assertEquals("ClosedClientError", errors.get(0).getError().getErrorCodeName());
  }
}
