/*
 * Static bridge between Java and native channel operations. Each non-native method except
 * destroyChannelFFI unwraps the raw address from a RustPointer, calls a matching private native
 * method, and hands the returned String to FFIUtil.getFFIResult with a TypeReference for the
 * expected payload and a constant naming the operation. Methods with a Void payload return
 * nothing; the others return the decoded value. Destruction differs: it goes through
 * RustPointer.destroy, and the native destroyChannel returns no result string. All members are
 * static, so the class keeps no per-channel state of its own.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.type.TypeReference;
import com.evrerel.shaded.jsr305.Nonnull;
import com.evrerel.shaded.jsr305.Nullable;

import org.slf4j.Logger;

class FFIChannel {

  private static final Logger logger = Utils.getLogger(FFIChannel.class);

  /**
   * Operation labels handed to FFIUtil.getFFIResult with each native result, each used by exactly
   * one wrapper below.
   */
  private static final String CLOSE_CHANNEL = "closeChannel";
  private static final String INVALIDATE_CHANNEL = "invalidateChannel";
  private static final String IS_CHANNEL_CLOSED = "isChannelClosed";
  private static final String GET_CHANNEL_STATUS = "getChannelStatus";

  private static final String INSERT_ROWS = "insertRows";
  private static final String INSERT_ROWS_WITH_WAIT = "insertRowsWithWait";

  private static final String GET_CHANNEL_NAME = "getChannelName";
  private static final String GET_DB_NAME = "getDBName";
  private static final String GET_SCHEMA_NAME = "getSchemaName";
  private static final String GET_PIPE_NAME = "getPipeName";
  private static final String GET_FULLY_QUALIFIED_PIPE_NAME = "getFullyQualifiedPipeName";
  private static final String GET_FULLY_QUALIFIED_CHANNEL_NAME = "getFullyQualifiedChannelName";

  private static final String WAIT_FOR_FLUSH = "waitForFlush";
  private static final String INITIATE_FLUSH = "initiateFlush";

  /**
   * Appends a serialized batch of rows with optional start and end offset tokens; numOfRows is
   * widened from int to the native long parameter.
   */
  static void appendRowsFFI(
      @Nonnull RustPointer channelPtr,
      @Nonnull byte[] rows,
      @Nullable String startOffsetToken,
      @Nullable String endOffsetToken,
      int numOfRows) {
    // Passes futureId 0, the only difference from appendRowsWithWaitFFI; both share the native
    // appendRows and decode a Void result, labeled INSERT_ROWS here.
    String result =
        appendRows(channelPtr.getPointer(), rows, startOffsetToken, endOffsetToken, numOfRows, 0);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, INSERT_ROWS);
  }

  static void appendRowsWithWaitFFI(
      @Nonnull RustPointer channelPtr,
      @Nonnull byte[] rows,
      @Nullable String startOffsetToken,
      @Nullable String endOffsetToken,
      int numOfRows,
      long futureId) {
    // Same native call as appendRowsFFI but with the caller's futureId, for example 42 instead of
    // the fixed 0, and the INSERT_ROWS_WITH_WAIT label.
    String result =
        appendRows(
            channelPtr.getPointer(), rows, startOffsetToken, endOffsetToken, numOfRows, futureId);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, INSERT_ROWS_WITH_WAIT);
  }

  private static native String appendRows(
      long channelPtr,
      byte[] rows,
      String startOffsetToken,
      String endOffsetToken,
      long numOfRows,
      long futureId);

  /**
   * Forwards waitForFlush and the timeout in seconds unchanged to native code; a Void result is
   * decoded, so nothing is returned.
   */
  static void closeChannelFFI(
      RustPointer channelPtr, boolean waitForFlush, int timeoutInSeconds) {
    String result =
        closeChannel(channelPtr.getPointer(), waitForFlush, timeoutInSeconds);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, CLOSE_CHANNEL);
  }

  private static native String closeChannel(
      long channelPtr, boolean waitForFlush, int timeoutInSeconds);

  /**
   * RustPointer.destroy receives the caller's error code and returns the address to pass on; when
   * it returns -1 the native destroyChannel is not called at all, and no result string is decoded
   * because destroyChannel returns void.
   */
  static void destroyChannelFFI(RustPointer channelPtr, ErrorCode errorCode) {
    long ptr = channelPtr.destroy(errorCode);
    if (ptr != -1) {
      destroyChannel(ptr);
    }
  }

  private static native void destroyChannel(long channelPtr);

  /**
   * Decodes a Boolean payload and returns it unboxed.
   */
  static boolean isChannelClosedFFI(RustPointer channelPtr) {
    String result = isChannelClosed(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Boolean>>() {}, IS_CHANNEL_CLOSED);
  }

  private static native String isChannelClosed(long channelPtr);

  static void waitForFlushFFI(RustPointer channelPtr, int timeoutInSeconds) {
    String result = waitForFlush(channelPtr.getPointer(), timeoutInSeconds);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, WAIT_FOR_FLUSH);
  }

  private static native String waitForFlush(long channelPtr, int timeoutInSeconds);

  /**
   * Passes the caller's error message to native code along with the channel address; the result
   * carries no payload.
   */
  static void invalidateChannelFFI(RustPointer channelPtr, String errorMsg) {
    String result = invalidateChannel(channelPtr.getPointer(), errorMsg);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, INVALIDATE_CHANNEL);
  }

  private static native String invalidateChannel(long channelPtr, String errorMsg);

  /**
   * Decodes the native result into a CoreChannelStatus through its TypeReference.
   */
  static CoreChannelStatus getChannelStatusFFI(RustPointer channelPtr) {
    String result = getChannelStatus(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<CoreChannelStatus>>() {}, GET_CHANNEL_STATUS);
  }

  private static native String getChannelStatus(long channelPtr);

  /**
   * This and the name getters below share one pattern: native call, then a String payload decoded
   * under that operation's own label.
   */
  static String getChannelNameFFI(RustPointer channelPtr) {
    String result = getChannelName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_CHANNEL_NAME);
  }

  private static native String getChannelName(long channelPtr);

  static String getDBNameFFI(RustPointer channelPtr) {
    String result = getDBName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_DB_NAME);
  }

  private static native String getDBName(long channelPtr);

  static String getSchemaNameFFI(RustPointer channelPtr) {
    String result = getSchemaName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_SCHEMA_NAME);
  }

  private static native String getSchemaName(long channelPtr);

  static String getPipeNameFFI(RustPointer channelPtr) {
    String result = getPipeName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_PIPE_NAME);
  }

  private static native String getPipeName(long channelPtr);

  static String getFullyQualifiedPipeNameFFI(RustPointer channelPtr) {
    String result = getFullyQualifiedPipeName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_FULLY_QUALIFIED_PIPE_NAME);
  }

  private static native String getFullyQualifiedPipeName(long channelPtr);

  static String getFullyQualifiedChannelNameFFI(RustPointer channelPtr) {
    String result = getFullyQualifiedChannelName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_FULLY_QUALIFIED_CHANNEL_NAME);
  }

  private static native String getFullyQualifiedChannelName(long channelPtr);

  /**
   * Unlike waitForFlushFFI it takes no timeout, and its Void result is decoded under
   * INITIATE_FLUSH.
   */
  static void initiateFlushFFI(RustPointer channelPtr) {
    String result = initiateFlush(channelPtr.getPointer());
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, INITIATE_FLUSH);
  }

  private static native String initiateFlush(long channelPtr);
}
