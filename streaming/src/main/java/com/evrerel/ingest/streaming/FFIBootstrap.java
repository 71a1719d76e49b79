package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.type.TypeReference;

/** Loads the native library and bootstraps the native core. */
class FFIBootstrap {
  /** The native library, looked up on {@code java.library.path}. */
  static final String LIBRARY_NAME = "ingeststub";

  private static final String BOOTSTRAP = "bootstrap";

  private FFIBootstrap() {}

  static void loadJNI() {
    System.loadLibrary(LIBRARY_NAME);
  }

  static void bootstrap() {
    FFIUtil.getFFIResult(
        nativeBootstrap(), new TypeReference<FFIResult<Void>>() {}, BOOTSTRAP);
  }

  private static native String nativeBootstrap();
}
