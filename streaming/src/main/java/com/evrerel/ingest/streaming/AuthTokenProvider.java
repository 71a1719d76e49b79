package com.evrerel.ingest.streaming;

/**
 * Provides fresh auth tokens to the streaming client.
 */
public interface AuthTokenProvider {
    /** Return a freshly minted token bundle. */
    AuthToken refreshAuthToken() throws Exception;
}
