package com.evrerel.ingest.streaming;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;

public class SnowflakeStreamingIngestClientFactory {
  private static final Logger logger = Utils.getLogger(SnowflakeStreamingIngestClientFactory.class);

  static {
    // Runs once, when the class is first loaded, so the SDK version is logged a single time per
    // class loader and not once per client.
    logger.info("Running Snowflake Streaming Ingest SDK v2 version: {}", Version.VERSION);
  }

  /**
   * Create a builder for a client to be built from.
   *
   * @param clientName - the name of the client
   * @param dbName - the name of the database
   * @param schemaName - the name of the schema
   * @param pipeName - the name of the pipe
   * @return a ClientBuilder instance
   */
  public static SnowflakeStreamingIngestClientFactory.Builder builder(
      String clientName, String dbName, String schemaName, String pipeName) {
    return new SnowflakeStreamingIngestClientFactory.Builder(
        clientName, dbName, schemaName, pipeName);
  }

  /**
   * Create a builder for a table-mode client that targets a table directly.
   *
   * <p>Unlike {@link #builder(String, String, String, String)}, which targets a user-defined PIPE
   * object, this builder configures the client in table mode. The pipe name handed to the client
   * is derived from the table name as `<TABLE>-STREAMING`.
   *
   * @param clientName a unique identifier for this client
   * @param dbName name of the database
   * @param schemaName name of the schema
   * @param tableName table name, must not be null
   * @return a ClientBuilder instance configured for table mode
   */
  public static SnowflakeStreamingIngestClientFactory.Builder tableBuilder(
      String clientName, String dbName, String schemaName, String tableName) {
    // Checked before the concatenation below; otherwise a null table name would quietly become the
    // pipe name "null-STREAMING".
    Objects.requireNonNull(tableName, "tableName must not be null");
    // The pipe name is derived from the table name, for example table "ORDERS" gives pipe name
    // "ORDERS-STREAMING".
    SnowflakeStreamingIngestClientFactory.Builder b =
        new SnowflakeStreamingIngestClientFactory.Builder(
            clientName, dbName, schemaName, tableName + "-STREAMING");
    // Only this factory method sets table mode; builder() leaves it false.
    b.isTableMode = true;
    return b;
  }

  /**
   * All setters are optional and return this for chaining. Anything left unset reaches the client
   * as null, and no value is checked before build().
   */
  public static class Builder {
    private final String clientName;
    private final String dbName;
    private final String schemaName;
    private final String pipeName;
    private boolean isTableMode;
    private Properties prop;
    private AuthTokenProvider authTokenProvider;
    private Map<String, Object> parameterOverrides;
    private ExecutorService executorService;

    private Builder(String name, String dbName, String schemaName, String pipeName) {
      this.clientName = name;
      this.dbName = dbName;
      this.schemaName = schemaName;
      this.pipeName = pipeName;
    }

    public Builder setProperties(Properties prop) {
      this.prop = prop;
      return this;
    }

    /**
     * Sets the parameter overrides for the client.
     *
     * @param parameterOverrides the parameter overrides
     * @return the {@link SnowflakeStreamingIngestClientFactory.Builder} object
     */
    public Builder setParameterOverrides(Map<String, Object> parameterOverrides) {
      this.parameterOverrides = parameterOverrides;
      return this;
    }

    /**
     * Sets the executor service used by the client and its channels for asynchronous tasks.
     *
     * <p>If not set, the client creates its own executor service and shuts it down on close.
     *
     * @param executorService the executor service
     * @return the {@link SnowflakeStreamingIngestClientFactory.Builder} object
     */
    public Builder setExecutorService(ExecutorService executorService) {
      // A supplied executor is never shut down by the client; its lifecycle stays with the caller.
      this.executorService = executorService;
      return this;
    }

    /**
     * Set the token provider for the client.
     *
     * <p>When set, the token provider's {@link AuthTokenProvider#refreshAuthToken()} method will be
     * called to refresh the token of the client.
     *
     * @param authTokenProvider the AuthTokenProvider that returns the AuthToken when {@link
     *     AuthTokenProvider#refreshAuthToken()} is called
     * @return the {@link SnowflakeStreamingIngestClientFactory.Builder} object
     */
    public Builder setAuthTokenProvider(AuthTokenProvider authTokenProvider) {
      this.authTokenProvider = authTokenProvider;
      return this;
    }

    /**
     * Each call creates a new client with its own native handle, so calling build() twice gives
     * two independent clients.
     */
    public SnowflakeStreamingIngestClient build() {
      return new SnowflakeStreamingIngestClientInternal(
          this.clientName,
          this.dbName,
          this.schemaName,
          this.pipeName,
          this.prop,
          this.parameterOverrides,
          this.executorService,
          this.isTableMode,
          this.authTokenProvider);
    }
  }
}
