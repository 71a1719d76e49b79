package com.evrerel.ingest.streaming;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;

/** Factory used to build Streaming Ingest client objects */
public class SnowflakeStreamingIngestClientFactory {
  private static final Logger logger =
      Utils.getLogger(SnowflakeStreamingIngestClientFactory.class);

  static {
    // Runs once, when the class is first loaded, so the version is logged before any client is
    // built.
    logger.info("Running Snowflake Streaming Ingest SDK v2 version: {}", Version.VERSION);
  }

  /**
   * Creates the builder that instantiates a client object with according parameters.
   *
   * @param clientName name of the client to be used
   * @param dbName name of the database
   * @param schemaName name of the schema
   * @param pipeName name of the pipe
   * @return The SnowflakeStreamingIngestClientFactory Builder object to be built.
   */
  public static Builder builder(
      String clientName, String dbName, String schemaName, String pipeName) {
    return new Builder(clientName, dbName, schemaName, pipeName);
  }

  /**
   * Setters may be called in any order or skipped. A later call replaces the earlier value, and
   * nothing is checked here.
   */
  public static class Builder {
    // Name of the client to be constructed
    private final String clientName;

    // Name of the database
    private final String dbName;

    // Name of the schema
    private final String schemaName;

    // Name of the pipe
    private final String pipeName;

    // Client properties
    private Properties prop;

    // Parameter name-value map passed from client side
    private Map<String, Object> parameterOverrides;

    // Executor service passed from client side
    private ExecutorService executorService;

    /**
     * Private so that instances come only from builder().
     */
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

    public Builder setParameterOverrides(Map<String, Object> parameterOverrides) {
      this.parameterOverrides = parameterOverrides;
      return this;
    }

    public Builder setExecutorService(ExecutorService executorService) {
      this.executorService = executorService;
      return this;
    }

    /**
     * Each call makes a new client from the current values. Any setter never called passes null.
     */
    public SnowflakeStreamingIngestClient build() {
      return new SnowflakeStreamingIngestClientInternal(
          this.clientName,
          this.dbName,
          this.schemaName,
          this.pipeName,
          this.prop,
          this.parameterOverrides,
          this.executorService);
    }
  }
}
