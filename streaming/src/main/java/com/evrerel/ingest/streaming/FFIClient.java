/*
 * Static bridge for native client operations. Initializing the class first loads the JNI library
 * and then bootstraps the Rust core, so no native method here can run unless both steps succeeded.
 * newClientFFI creates the client and yields a CoreClientCreateResult holding its RustPointer; the
 * other methods take a pointer, call a native method, and decode the returned String with
 * FFIUtil.getFFIResult under an operation label. destroyClientFFI goes through RustPointer.destroy
 * with CLOSED_CLIENT_ERROR and calls the native destroyClient unless that returns -1.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.type.TypeReference;
import com.evrerel.shaded.jsr305.Nonnull;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

class FFIClient {

  private static final Logger logger = Utils.getLogger(FFIClient.class);

  private static final String OPEN_CLIENT = "openClient";
  private static final String DROP_CHANNEL_BY_NAME = "dropChannelByName";
  private static final String OPEN_CHANNEL = "openChannel";
  private static final String GET_CHANNEL_STATUS_BATCH = "getChannelStatusBatch";

  private static final String GET_CLIENT_NAME = "getClientName";
  private static final String GET_DB_NAME = "getDBName";
  private static final String GET_SCHEMA_NAME = "getSchemaName";
  private static final String GET_PIPE_NAME = "getPipeName";

  private static final String INITIATE_FLUSH = "initiateFlush";
  private static final String WAIT_FOR_FLUSH = "waitForFlush";
  private static final String CLOSE_CLIENT = "closeClient";
  private static final String IS_CLIENT_CLOSED = "isClientClosed";

  // Static block to load the JNI library and bootstrap the Rust core
  static {
    // Runs once, when the class is initialized; a failure is logged and rethrown as
    // RuntimeException, which the JVM surfaces as ExceptionInInitializerError and then as
    // NoClassDefFoundError on any later use of FFIClient.
    try {
      // Ensure that JNI lib is loaded
      FFIBootstrap.loadJNI();
      logger.info("JNI library loaded successfully");
    } catch (Exception e) {
      logger.error(
          "Failed to load JNI library. " +
          "This error typically indicates that the native library could not be " +
          "found or loaded from the JAR or environment.",
          e);
      throw new RuntimeException("Failed to load JNI library: " + e.getMessage(), e);
    }
    // Bootstrap is reached only after loadJNI returned normally, since the first catch rethrows;
    // the separate catch lets the log tell a load failure apart from a core initialization
    // failure.
    try {
      // Bootstrap the Rust core
      FFIBootstrap.bootstrap();
      logger.info("Rust core bootstrap completed successfully");
    } catch (Exception e) {
      logger.error(
          "Failed to bootstrap Rust core. " +
          "The JNI library was loaded successfully, but core initialization failed. " +
          "This might be due to configuration issues or environment setup problems.",
          e);
      throw new RuntimeException("Failed to bootstrap Rust core: " + e.getMessage(), e);
    }
  }

  static CoreClientCreateResult newClientFFI(
      String clientName,
      String dbName,
      String schemaName,
      String pipeName,
      String profileJsonPath,
      Map<String, String> properties,
      boolean isTableMode,
      AuthTokenProvider authTokenProvider) {
    // Forwards every argument, including the properties map and the token provider object,
    // straight to native code.
    String result =
        newClient(
            clientName,
            dbName,
            schemaName,
            pipeName,
            profileJsonPath,
            properties,
            isTableMode,
            authTokenProvider);
    CoreClientCreateResult createResult =
        FFIUtil.getFFIResult(
            result, new TypeReference<FFIResult<CoreClientCreateResult>>() {}, OPEN_CLIENT);
    // Three cases are rejected the same way: a null decoded result, a result without a pointer, or
    // a pointer whose address is 0; each is logged and thrown as RuntimeException, so a returned
    // result always has a non-null pointer with a nonzero address.
    if (createResult == null
        || createResult.getClientPtr() == null
        || 0 == createResult.getClientPtr().getPointer()) {
      String message =
          "Unable to create a Snowpipe Streaming Client, get null result or pointer from Rust";
      logger.error(message);
      throw new RuntimeException(message);
    }
    return createResult;
  }

  private static native String newClient(
      String clientName,
      String dbName,
      String schemaName,
      String pipeName,
      String profileJsonPath,
      Map<String, String> properties,
      boolean isTableMode,
      AuthTokenProvider authTokenProvider);

  static void closeClientFFI(
      RustPointer client, boolean waitForChannelFlush, int timeoutInSeconds) {
    String result = closeClient(client.getPointer(), waitForChannelFlush, timeoutInSeconds);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, CLOSE_CLIENT);
  }

  private static native String closeClient(
      long client, boolean waitForChannelFlush, int timeoutInSeconds);

  /**
   * Always destroys with CLOSED_CLIENT_ERROR, unlike destroyChannelFFI, which takes the code from
   * its caller; a -1 from RustPointer.destroy skips the native destroyClient.
   */
  static void destroyClientFFI(RustPointer client) {
    long ptr = client.destroy(ErrorCode.CLOSED_CLIENT_ERROR);
    if (ptr != -1) {
      destroyClient(ptr);
    }
  }

  private static native void destroyClient(long client);

  static void initiateFlushFFI(RustPointer client) {
    String result = initiateFlush(client.getPointer());
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, INITIATE_FLUSH);
  }

  private static native String initiateFlush(long client);

  static void waitForFlushFFI(RustPointer client, int timeoutInSeconds) {
    String result = waitForFlush(client.getPointer(), timeoutInSeconds);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, WAIT_FOR_FLUSH);
  }

  private static native String waitForFlush(long client, int timeoutInSeconds);

  /**
   * Removes a channel by name through the client address alone; no channel pointer is needed.
   */
  static void dropChannelByNameFFI(RustPointer clientPtr, String channelName) {
    String result = dropChannelByName(clientPtr.getPointer(), channelName);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, DROP_CHANNEL_BY_NAME);
  }

  private static native String dropChannelByName(long clientPtr, String channelName);

  /**
   * The callback goes over as a plain Object and isElastic as a flag, both untouched by Java, and
   * offsetToken is passed as given.
   */
  static CoreOpenChannelResult openChannelFFI(
      @Nonnull RustPointer clientPtr, String channelName, String offsetToken, Object callback, boolean isElastic) {
    String result = openChannel(clientPtr.getPointer(), channelName, offsetToken, callback, isElastic);
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<CoreOpenChannelResult>>() {}, OPEN_CHANNEL);
  }

  private static native String openChannel(
      long clientPtr, String channelName, String offsetToken, Object callback, boolean isElastic);

  /**
   * The whole name list goes to native code in one call and comes back as a single
   * CoreChannelStatusBatch, rather than one call per channel as with
   * FFIChannel.getChannelStatusFFI.
   */
  static CoreChannelStatusBatch getChannelStatusBatchFFI(
      RustPointer clientPtr, List<String> channelNames) {
    String result = getChannelStatusBatch(clientPtr.getPointer(), channelNames);
    return FFIUtil.getFFIResult(
        result,
        new TypeReference<FFIResult<CoreChannelStatusBatch>>() {},
        GET_CHANNEL_STATUS_BATCH);
  }

  private static native String getChannelStatusBatch(long clientPtr, List<String> channelNames);

  static String getClientNameFFI(RustPointer clientPtr) {
    String result = getClientName(clientPtr.getPointer());
    return FFIUtil.getFFIResult(
        result, new TypeReference<FFIResult<String>>() {}, GET_CLIENT_NAME);
  }

  private static native String getClientName(long clientPtr);

  /**
   * Decodes a Boolean payload and returns it unboxed.
   */
  static boolean isClientClosedFFI(RustPointer clientPtr) {
    String result = isClientClosed(clientPtr.getPointer());
    return FFIUtil.getFFIResult(
        result, new TypeReference<FFIResult<Boolean>>() {}, IS_CLIENT_CLOSED);
  }

  private static native String isClientClosed(long clientPtr);

  static String getDBNameFFI(RustPointer clientPtr) {
    String result = getDBName(clientPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_DB_NAME);
  }

  private static native String getDBName(long clientPtr);

  static String getSchemaNameFFI(RustPointer clientPtr) {
    String result = getSchemaName(clientPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_SCHEMA_NAME);
  }

  private static native String getSchemaName(long clientPtr);

  /**
   * Last of the name getters, each decoding a String payload under its own label.
   */
  static String getPipeNameFFI(RustPointer clientPtr) {
    String result = getPipeName(clientPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_PIPE_NAME);
  }

  private static native String getPipeName(long clientPtr);
}
