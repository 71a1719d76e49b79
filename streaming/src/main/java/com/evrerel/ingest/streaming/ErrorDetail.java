/*
 * Read-only view of one failure: append tokens, error, optional request id, retry count.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jsr305.Nullable;

public interface ErrorDetail {
    Iterable<Object> getAppendTokens();
    SFException getError();
    @Nullable
    String getRequestId();
    int getRetryCount();
}
