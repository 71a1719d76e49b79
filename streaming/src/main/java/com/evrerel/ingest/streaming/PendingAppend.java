package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jsr305.Nullable;

import java.util.concurrent.CompletableFuture;

/**
 * An entry in the channel's pending-append cache. {@link #future}, if set, is completed on the ack;
 * {@link #appendToken}, if set, is reported to the user's success or error handler.
 */
final class PendingAppend {
  /**
   * Both fields are final, so an entry is settled by removing it from the map. appendRowsWithWait
   * registers a null token, so such entries notify no handler.
   */
  @Nullable final CompletableFuture<Void> future;
  @Nullable final Object appendToken;

  PendingAppend(@Nullable CompletableFuture<Void> future, @Nullable Object appendToken) {
    this.future = future;
    this.appendToken = appendToken;
  }
}
