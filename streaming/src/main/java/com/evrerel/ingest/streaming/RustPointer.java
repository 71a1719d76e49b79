package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.annotation.JsonCreator;

/**
 * A handle to an object owned by the native core, decoded from a JSON number. Once destroyed, the
 * handle is never handed out again.
 */
class RustPointer {
  private final long pointer;
  private volatile ErrorCode destroyedWith;

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  RustPointer(long pointer) {
    this.pointer = pointer;
  }

  /**
   * @throws SFException with the error code given to {@link #destroy} once destroyed
   */
  long getPointer() {
    ErrorCode errorCode = destroyedWith;
    if (errorCode != null) {
      throw new SFException(errorCode, "The native handle has already been released");
    }
    return pointer;
  }

  boolean isClosed() {
    return destroyedWith != null;
  }

  /**
   * Marks the handle closed.
   *
   * @return the handle the first time, -1 on every later call
   */
  synchronized long destroy(ErrorCode errorCode) {
    if (destroyedWith != null) {
      return -1;
    }
    destroyedWith = errorCode;
    return pointer;
  }
}
