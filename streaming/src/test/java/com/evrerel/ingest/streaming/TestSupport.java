/*
 * Shared assertion helpers for the tests. failure waits a bounded time for a future and returns
 * why it failed, and the assertCode overloads compare error code names.
 */
package com.evrerel.ingest.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.function.Executable;

/** Assertions shared by the tests. */
final class TestSupport {
  private TestSupport() {}

  /** Asserts that the future fails, and returns why. */
  static Throwable failure(Future<?> future) {
    // The 10-second bound keeps a future that never settles from hanging the test. getCause
    // unwraps the exception the future was failed with.
    return assertThrows(ExecutionException.class, () -> future.get(10, TimeUnit.SECONDS))
        .getCause();
  }

  static SFException assertCode(ErrorCode code, Executable call) {
    SFException e = assertThrows(SFException.class, call);
    // Codes are compared by name, and the exception is returned so callers can check more of it.
    assertEquals(code.getErrorCodeName(), e.getErrorCodeName());
    return e;
  }

  static void assertCode(ErrorCode code, Throwable error) {
    // The cast assumes an SFException; any other throwable ends the test with a ClassCastException
    // rather than a failed comparison.
    assertEquals(code.getErrorCodeName(), ((SFException) error).getErrorCodeName());
  }
}
