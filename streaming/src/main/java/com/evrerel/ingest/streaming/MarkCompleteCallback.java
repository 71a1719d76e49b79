package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.type.TypeReference;
import com.evrerel.shaded.jsr305.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles ingestion callback results by completing the corresponding futures.
 *
 * <p>The callback's payload is either an empty string (success) or an error document describing a
 * {@link SFException} that is surfaced to the caller.
 *
 * <p>Errors are passed back to Java through the callback and turned into {@link SFException}s
 * here, so that all {@link SFException}s seen by users are thrown from Java.
 */
class MarkCompleteCallback {

  /**
   * Only the slow-handler warning, handler exceptions and contract breaks are logged; successful
   * acks log nothing.
   */
  private static final Logger logger = LoggerFactory.getLogger(MarkCompleteCallback.class);

  // User handlers running at least this long are logged as a warning.
  private static final long SLOW_HANDLER_WARN_THRESHOLD_MILLIS = 200L;

  /**
   * Used only in log and exception messages.
   */
  private final String channelName;

  /**
   * Pending futureIds -> futures/tokens map. Concurrent: {@code registerFuture} writes it without
   * holding {@link #lock}, while the ack, invalidate and fail paths read and clear it under the
   * lock. {@code ConcurrentHashMap} rejects null values, so completed appends are removed via
   * {@link #removeFuture}.
   */
  private final Map<Long, PendingAppend> pendingAppends = new ConcurrentHashMap<>();

  /** Optional user callback for per-append failures; invoked outside {@link #lock}. */
  private volatile Consumer<ErrorDetail> errorHandler;

  /** Optional user callback for per-append successes; invoked outside {@link #lock}. */
  private volatile Consumer<SuccessDetail> successHandler;

  // Guards settling of pendingAppends entries and the invalidated flag.
  private final Object lock = new Object();

  // Whether the channel is invalidated.
  private boolean invalidated;

  /**
   * Creates a new MarkCompleteCallback for a channel.
   *
   * @param channelName the channel name for error messages
   */
  MarkCompleteCallback(String channelName) {
    // A channel starts valid, so unknown ids in an ack are fatal until failAllPending or
    // invalidateAllPendingFutures sets this flag.
    this.invalidated = false;
    this.channelName = channelName;
  }

  /**
   * Registers a future to be completed on a later {@link #markComplete} callback.
   *
   * @param futureId the future ID
   * @param future the CompletableFuture to complete when markComplete is called with this ID
   * @param appendToken the token to report to the user handlers, or null
   * @return a {@link SFException} if {@code futureId} was already pending; the displaced entry has
   *     then been failed with it. {@code null} otherwise.
   */
  SFException registerFuture(
      long futureId, CompletableFuture<Void> future, Object appendToken) {
    // put replaces atomically, so of two registrations with one id exactly one sees a previous
    // entry. The new entry stays registered either way.
    PendingAppend previous = pendingAppends.put(futureId, new PendingAppend(future, appendToken));
    if (previous == null) {
      return null;
    }

    SFException error =
        new SFException(
            ErrorCode.FATAL,
            String.format(
                "Duplicate future_id=%d in pendingAppends for channel=%s.",
                futureId, channelName));
    // The displaced entry is no longer in the map, so fail it here or it is never completed.
    if (previous.future != null) {
      previous.future.completeExceptionally(error);
    }
    if (previous.appendToken != null) {
      // The displaced append is reported with no request id and a retry count of 0.
      fireErrorHandler(
          Collections.singletonList(previous.appendToken), error, null, 0);
    }
    return error;
  }

  /**
   * Removes and returns the pending entry for {@code futureId}, or {@code null} if nothing is
   * pending for it.
   */
  PendingAppend removeFuture(long futureId) {
    return pendingAppends.remove(futureId);
  }

  /**
   * Fails every pending append with {@code error} under {@link #lock}: completes each
   * unfinished future exceptionally and notifies the error handler of the append tokens. Also
   * marks the channel invalidated, so unknown ids in a later ack are not treated as a fault.
   */
  void failAllPending(SFException error) {
    // Handler presence is sampled once before the lock. Tokens are collected only if a handler was
    // set at that point; one set later in this call is not used for these appends.
    boolean hasHandler = errorHandler != null;
    List<Object> appendTokens = null;
    synchronized (lock) {
      // Set before draining so a later markComplete naming ids cleared here does not throw.
      invalidated = true;
      // Each visited entry is removed on its own, so an append registered meanwhile stays pending.
      for (Iterator<PendingAppend> it = pendingAppends.values().iterator(); it.hasNext(); ) {
        PendingAppend p = it.next();
        it.remove();
        if (p.future != null && !p.future.isDone()) {
          p.future.completeExceptionally(error);
        }
        if (hasHandler && p.appendToken != null) {
          if (appendTokens == null) {
            appendTokens = new ArrayList<>();
          }
          appendTokens.add(p.appendToken);
        }
      }
    }
    // The handler runs after the lock is released and gets all tokens in one call, with no request
    // id and retry count 0.
    if (appendTokens != null) {
      fireErrorHandler(appendTokens, error, null, 0);
    }
  }

  void setErrorHandler(Consumer<ErrorDetail> handler) {
    this.errorHandler = handler;
  }

  void setSuccessHandler(Consumer<SuccessDetail> handler) {
    this.successHandler = handler;
  }

  /**
   * Delivers {@code error} to the user error handler. Runs outside the {@link #lock}; an exception
   * from the user handler is logged and ignored here.
   */
  void fireErrorHandler(
      List<Object> appendTokens, SFException error, @Nullable String requestId, int retryCount) {
    // The volatile is read once, so a concurrent setErrorHandler cannot swap the handler between
    // the null check and the call.
    Consumer<ErrorDetail> handler = errorHandler;
    if (handler == null || appendTokens == null || appendTokens.isEmpty()) {
      return;
    }
    long startNanos = System.nanoTime();
    try {
      handler.accept(new ErrorDetailImpl(appendTokens, error, requestId, retryCount));
    } catch (Throwable t) {
      // Throwable is caught so a failing user handler cannot abort the ack or close path that
      // invoked it.
      logger.error(
          "Elastic channel error handler threw for appendTokens={} on channel={}; ignoring.",
          appendTokens,
          channelName,
          t);
    } finally {
      // Timing is logged even when the handler throws.
      logHandlerDuration("error", startNanos, appendTokens.size());
    }
  }

  /**
   * Warns about a slow user handler just after it returns, since while it runs it delays this
   * channel's acknowledgements and occupies a shared runtime worker.
   */
  private void logHandlerDuration(String kind, long startNanos, int appendTokenCount) {
    // Integer division truncates: 250_000_000 ns is 250 ms and warns; 199_999_999 ns is 199 ms and
    // does not.
    long durationMillis = (System.nanoTime() - startNanos) / 1_000_000;
    if (durationMillis >= SLOW_HANDLER_WARN_THRESHOLD_MILLIS) {
      logger.warn(
          "Elastic channel {} handler took {} ms for {} appendToken(s) on channel={}; it is"
              + " delaying this channel's acknowledgements and occupying a shared runtime worker —"
              + " offload heavy work to your own executor.",
          kind,
          durationMillis,
          appendTokenCount,
          channelName);
    }
  }

  void fireSuccessHandler(List<Object> appendTokens, @Nullable String requestId, int retryCount) {
    // Read once for the same reason as in fireErrorHandler.
    Consumer<SuccessDetail> handler = successHandler;
    if (handler == null || appendTokens == null || appendTokens.isEmpty()) {
      return;
    }
    if (requestId == null) {
      // A success ack should carry a request id; report it but still deliver the ack.
      logger.error(
          "Elastic channel success ack carried no requestId for appendTokens={} on channel={};"
              + " this is an SDK defect, the acknowledgement itself is still reported.",
          appendTokens,
          channelName);
    }
    long startNanos = System.nanoTime();
    try {
      handler.accept(new SuccessDetailImpl(appendTokens, requestId, retryCount));
    } catch (Throwable t) {
      logger.error(
          "Elastic channel success handler threw for appendTokens={} on channel={}; ignoring.",
          appendTokens,
          channelName,
          t);
    } finally {
      logHandlerDuration("success", startNanos, appendTokens.size());
    }
  }

  /**
   * Marks all pending futures in the given ranges as complete.
   *
   * <p>For successful batches (empty result), futures are completed successfully. For failed
   * batches, futures are completed exceptionally with the error from the result.
   *
   * @param futureIdRanges flattened [min1, max1, min2, max2, ...] pairs of inclusive future id
   *     ranges
   * @param resultJson the result as a JSON string. Empty string indicates success; otherwise, it
   *     contains the error details
   * @param requestId the request id of the acknowledged request, or null when not available
   * @param retryCount the retry count reported to the user handlers
   * @throws SFException if the flattened range array has odd length or if a future id is not found
   *     in pending futures (unless already invalidated)
   */
  public void markComplete(
      long[] futureIdRanges, String resultJson, @Nullable String requestId, int retryCount) {
    // Sampled once before the lock, as in failAllPending.
    boolean hasErrorHandler = errorHandler != null;
    boolean hasSuccessHandler = successHandler != null;
    // Append tokens on this ack, gathered for notification after the lock (null when none, or when
    // the matching handler is not set).
    List<Object> errorAppendTokens = null;
    List<Object> successAppendTokens = null;
    SFException error;
    synchronized (lock) {
      // Checked before anything is removed, so a malformed range array leaves every pending append
      // untouched.
      if (futureIdRanges.length % 2 != 0) {
        logger.error(
            "markComplete received future_id_ranges with odd length {} for channel={};"
                + " failing the acknowledgement.",
            futureIdRanges.length,
            channelName);
        throw new SFException(
            ErrorCode.FATAL,
            String.format(
                "future_id_ranges has odd length %d, expected even (flattened [min, max]"
                    + " pairs) for channel=%s.",
                futureIdRanges.length, channelName));
      }

      // One result covers the whole ack. Every id in the ranges is settled the same way, so at
      // most one of the two token lists is filled.
      error = parseErrorJson(resultJson, "markComplete");
      List<Long> missingIds = new ArrayList<>();

      // Pairs are inclusive: [3, 5, 9, 9] settles ids 3, 4, 5 and 9. A pair with min greater than
      // max covers nothing.
      for (int i = 0; i < futureIdRanges.length; i += 2) {
        for (long id = futureIdRanges[i]; id <= futureIdRanges[i + 1]; id++) {
          // Each found entry is removed as it is settled, so an id repeated across ranges is
          // reported missing the second time.
          PendingAppend p = removeFuture(id);
          if (p == null) {
            missingIds.add(id);
            continue;
          }
          if (error != null) {
            if (p.future != null) {
              p.future.completeExceptionally(error);
            }
            if (hasErrorHandler && p.appendToken != null) {
              if (errorAppendTokens == null) {
                errorAppendTokens = new ArrayList<>();
              }
              errorAppendTokens.add(p.appendToken);
            }
          } else {
            if (p.future != null) {
              p.future.complete(null);
            }
            if (hasSuccessHandler && p.appendToken != null) {
              if (successAppendTokens == null) {
                successAppendTokens = new ArrayList<>();
              }
              successAppendTokens.add(p.appendToken);
            }
          }
        }
      }

      // After invalidation the failed entries are gone from the map, so missing ids are expected.
      if (!missingIds.isEmpty() && !invalidated) {
        // Acked future ids that are not pending mean the id contract is broken. The entries
        // found above stay settled; the handlers for this ack are not notified.
        logger.error(
            "markComplete could not find future ids {} in pending futures for channel={};"
                + " failing the acknowledgement.",
            missingIds,
            channelName);
        throw new SFException(
            ErrorCode.FATAL,
            String.format(
                "Future ids %s not found in pending futures for channel=%s.",
                missingIds, channelName));
      }
    }

    // Notify user handlers outside the lock so a slow handler does not hold it.
    if (errorAppendTokens != null) {
      fireErrorHandler(errorAppendTokens, error, requestId, retryCount);
    }
    if (successAppendTokens != null) {
      fireSuccessHandler(successAppendTokens, requestId, retryCount);
    }
  }

  /**
   * Invalidates all pending futures with an error from the result and removes them from the map.
   *
   * @param resultJson the result as a JSON string containing error details
   */
  public void invalidateAllPendingFutures(String resultJson) {
    boolean hasErrorHandler = errorHandler != null;
    List<Object> errorAppendTokens = null;
    SFException error;
    synchronized (lock) {
      // Set first, as in failAllPending, so later acks for the cleared ids are tolerated.
      invalidated = true;
      error = parseErrorJson(resultJson, "invalidateAllPendingFutures");
      // A result that parses as success still fails every pending append, with a FATAL error
      // naming the channel.
      if (error == null) {
        error =
            new SFException(
                ErrorCode.FATAL,
                String.format(
                    "invalidateAllPendingFutures called without error for channel=%s",
                    channelName));
      }

      for (Iterator<PendingAppend> it = pendingAppends.values().iterator(); it.hasNext(); ) {
        PendingAppend p = it.next();
        it.remove();
        if (p.future != null) {
          p.future.completeExceptionally(error);
        }
        if (hasErrorHandler && p.appendToken != null) {
          if (errorAppendTokens == null) {
            errorAppendTokens = new ArrayList<>();
          }
          errorAppendTokens.add(p.appendToken);
        }
      }
    }
    if (errorAppendTokens != null) {
      // Reported with no request id and retry count 0.
      fireErrorHandler(errorAppendTokens, error, null, 0);
    }
  }

  /**
   * Parses an error JSON string and returns an SFException if there is an error.
   *
   * @param resultJson the error JSON string, or empty for success
   * @param operationName the operation name for error messages
   * @return the SFException if there is an error, or null for success
   */
  private SFException parseErrorJson(String resultJson, String operationName) {
    try {
      // Only whether the result is an error matters, so the payload is read as Void.
      FFIUtil.getFFIResult(
          resultJson, new TypeReference<FFIResult<Void>>() {}, operationName);
      return null;
    } catch (SFException e) {
      // An SFException carried by the result is surfaced as is. Any other exception becomes FATAL
      // with the cause kept.
      return e;
    } catch (Exception e) {
      return new SFException(
          ErrorCode.FATAL,
          String.format(
              "Unexpected error in %s callback for channel=%s", operationName, channelName),
          e);
    }
  }
}
