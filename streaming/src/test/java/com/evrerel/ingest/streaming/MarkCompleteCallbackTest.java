/*
 * Tests MarkCompleteCallback, which keeps registered ids with their futures and tokens and settles
 * them as acks arrive. Each ack gives an inclusive [start, end] id range, an error JSON (empty
 * meaning success), a request id and a retry count. A success ack completes every future in the
 * range and hands the non-null tokens to the success handler in one SuccessDetail. An error ack
 * fails those futures with an SFException parsed from the JSON. Malformed acks throw Fatal, but
 * once pending entries have been failed, acks for ids no longer present are ignored.
 */
package com.evrerel.ingest.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

class MarkCompleteCallbackTest {
  /**
   * errorCodeName and message surface as getErrorCodeName and getDetailMessage on the resulting
   * SFException and ErrorDetail.
   */
  private static final String ERROR_JSON =
      "{\"errorCodeName\":\"Rejected\",\"message\":\"bad rows\",\"httpStatusCode\":400,"
          + "\"httpStatusName\":\"Bad Request\"}";

  private final MarkCompleteCallback callback = new MarkCompleteCallback("CH");
  private final List<SuccessDetail> successes = new ArrayList<>();
  private final List<ErrorDetail> errors = new ArrayList<>();

  MarkCompleteCallbackTest() {
    callback.setSuccessHandler(successes::add);
    callback.setErrorHandler(errors::add);
  }

  private CompletableFuture<Void> register(long id, Object token) {
    CompletableFuture<Void> future = new CompletableFuture<>();
    // registerFuture returns null for a new id; a duplicate id instead returns the Fatal
    // exception, as the last test shows.
    assertNull(callback.registerFuture(id, future, token));
    return future;
  }

  private static SFException failure(CompletableFuture<Void> future) {
    return (SFException) TestSupport.failure(future);
  }

  @Test
  void inclusiveRangesSettleFuturesAndReachTheHandlers() {
    CompletableFuture<Void> f1 = register(1, "t1");
    CompletableFuture<Void> f2 = register(2, "t2");
    CompletableFuture<Void> f3 = register(3, null);
    CompletableFuture<Void> f5 = register(5, "t5");

    // The range {1, 3} covers ids 1, 2 and 3 but not 5. Id 3 was registered with a null token, so
    // the token list is only t1, t2.
    callback.markComplete(new long[] {1, 3}, "", "req-1", 2);
    assertTrue(f1.isDone() && f2.isDone() && f3.isDone());
    assertFalse(f5.isDone());
    assertEquals(1, successes.size());
    assertEquals(List.of("t1", "t2"), successes.get(0).getAppendTokens());
    assertEquals("req-1", successes.get(0).getRequestId());
    assertEquals(2, successes.get(0).getRetryCount());

    // A one-id range {5, 5} with a non-empty error JSON fails f5 with the parsed code.
    callback.markComplete(new long[] {5, 5}, ERROR_JSON, "req-2", 0);
    assertEquals("Rejected", failure(f5).getErrorCodeName());
    assertEquals(List.of("t5"), errors.get(0).getAppendTokens());
    assertEquals("bad rows", errors.get(0).getError().getDetailMessage());
  }

  @Test
  void malformedAcksAreFatalUntilTheChannelIsInvalidated() {
    CompletableFuture<Void> f1 = register(1, "t1");
    // An array with an odd length is rejected before any future is touched, so f1 stays pending.
    SFException odd =
        assertThrows(SFException.class, () -> callback.markComplete(new long[] {1}, "", "r", 0));
    assertEquals("Fatal", odd.getErrorCodeName());
    assertFalse(f1.isDone());
    SFException unknown =
        assertThrows(
            SFException.class, () -> callback.markComplete(new long[] {1, 2}, "", "r", 0));
    assertEquals("Fatal", unknown.getErrorCodeName());
    assertTrue(f1.isDone());

    CompletableFuture<Void> f7 = register(7, "t7");
    callback.failAllPending(new SFException(ErrorCode.CLOSED_CHANNEL_ERROR, "closed"));
    assertEquals("ClosedChannelError", failure(f7).getErrorCodeName());
    assertEquals(List.of("t7"), errors.get(0).getAppendTokens());
    // No id from 7 to 9 is registered any more, yet the ack does not throw, because the pending
    // entries were already failed.
    callback.markComplete(new long[] {7, 9}, "", "r", 0);

    // An append registered while the pending entries are being failed stays pending for its ack.
    CompletableFuture<Void>[] late = registerOnFailure(register(12, "t12"), 11);
    // Failing future 12 runs the whenComplete callback inside failAllPending, which registers id
    // 11. That entry survives, and the success ack then completes it normally.
    callback.failAllPending(new SFException(ErrorCode.CLOSED_CHANNEL_ERROR, "closed"));
    callback.markComplete(new long[] {11, 11}, "", "r", 0);
    assertTrue(late[0].isDone() && !late[0].isCompletedExceptionally());
  }

  /** When {@code future} fails, registers {@code id} (a key already passed by the iteration). */
  @SuppressWarnings("unchecked")
  private CompletableFuture<Void>[] registerOnFailure(CompletableFuture<Void> future, long id) {
    // The one-slot array lets the lambda hand back the future it creates, since a captured local
    // must stay effectively final.
    CompletableFuture<Void>[] late = new CompletableFuture[1];
    future.whenComplete((v, t) -> late[0] = register(id, "late"));
    return late;
  }

  @Test
  void invalidateAllPendingFuturesFailsEverythingAndToleratesLateAcks() {
    CompletableFuture<Void> f1 = register(1, "t1");
    // With JSON the parsed code is used; the empty string at the next call yields Fatal instead.
    callback.invalidateAllPendingFutures(ERROR_JSON);
    assertEquals("Rejected", failure(f1).getErrorCodeName());
    assertEquals(List.of("t1"), errors.get(0).getAppendTokens());
    // This late ack for an already-failed id is tolerated without throwing.
    callback.markComplete(new long[] {1, 1}, "", "r", 0);

    CompletableFuture<Void> f2 = register(2, null);
    callback.invalidateAllPendingFutures("");
    assertEquals("Fatal", failure(f2).getErrorCodeName());

    CompletableFuture<Void>[] late = registerOnFailure(register(12, null), 11);
    callback.invalidateAllPendingFutures(ERROR_JSON);
    callback.markComplete(new long[] {11, 11}, "", "r", 0);
    assertTrue(late[0].isDone() && !late[0].isCompletedExceptionally());
  }

  @Test
  void duplicateRegistrationFailsTheDisplacedEntry() {
    CompletableFuture<Void> first = register(4, "old");
    CompletableFuture<Void> second = new CompletableFuture<>();
    // The duplicate call returns the same Fatal instance that fails the displaced future and
    // reports its token "old". The new future stays registered and completes on the later ack.
    SFException duplicate = callback.registerFuture(4, second, "new");
    assertEquals("Fatal", duplicate.getErrorCodeName());
    assertSame(duplicate, failure(first));
    assertEquals(List.of("old"), errors.get(0).getAppendTokens());
    callback.markComplete(new long[] {4, 4}, "", "r", 0);
    assertTrue(second.isDone() && !second.isCompletedExceptionally());
  }
}
