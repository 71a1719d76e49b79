/*
 * Immutable ErrorDetail implementation built once from its four values; the getters return the
 * stored fields and toString prints all of them, showing a null request id as "null".
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jsr305.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ErrorDetailImpl implements ErrorDetail {
    private final List<Object> appendTokens;
    private final SFException error;
    @Nullable
    private final String requestId;
    private final int retryCount;

    ErrorDetailImpl(List<Object> appendTokens, SFException error, @Nullable String requestId, int retryCount) {
        // Copies the caller's list and wraps the copy unmodifiable, so later changes to the passed
        // list do not show here and callers of getAppendTokens cannot alter it; a null list throws
        // NullPointerException from the ArrayList copy.
        this.appendTokens = Collections.unmodifiableList(new ArrayList<>(appendTokens));
        this.error = error;
        this.requestId = requestId;
        this.retryCount = retryCount;
    }

    @Override
    public Iterable<Object> getAppendTokens() {
        return appendTokens;
    }

    @Override
    public SFException getError() {
        return error;
    }

    @Override
    @Nullable
    public String getRequestId() {
        return requestId;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public String toString() {
        return "ErrorDetail{" +
                "appendTokens=" + appendTokens +
                ", error=" + error +
                ", requestId=" + requestId +
                ", retryCount=" + retryCount +
                '}';
    }
}
