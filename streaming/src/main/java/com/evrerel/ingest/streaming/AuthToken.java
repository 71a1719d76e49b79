/*
 * Immutable holder for an auth token string, an optional expiry in epoch milliseconds and an
 * optional service token; AuthTokenProvider.refreshAuthToken returns one of these. Both public
 * constructors leave the service token null, and withSpcsServiceToken is the only way to set it,
 * returning a new instance.
 */
package com.evrerel.ingest.streaming;

import java.util.Objects;

public final class AuthToken {
    private final String authToken;
    private final Long expiresAtEpochMillis;       // may be null
    private final String spcsServiceToken;         // may be null

    public AuthToken(String authToken) {
        this(authToken, null, null);
    }

    public AuthToken(String authToken, long expiresAtEpochMillis) {
        this(authToken, expiresAtEpochMillis, null);
    }

    private AuthToken(String authToken, Long expiresAtEpochMillis, String spcsServiceToken) {
        // Only the main token is checked, throwing NullPointerException with message "authToken";
        // a null expiry or service token means absent, which is why the expiry is a boxed Long.
        this.authToken = Objects.requireNonNull(authToken, "authToken");
        this.expiresAtEpochMillis = expiresAtEpochMillis;
        this.spcsServiceToken = spcsServiceToken;
    }

    public AuthToken withSpcsServiceToken(String spcsServiceToken) {
        return new AuthToken(authToken, expiresAtEpochMillis, spcsServiceToken);
    }

    public String getAuthToken() {
        return authToken;
    }

    public Long getExpiresAtEpochMillis() {
        return expiresAtEpochMillis;
    }

    public String getSpcsServiceToken() {
        return spcsServiceToken;
    }
}
