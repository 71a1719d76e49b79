package com.evrerel.ingest.streaming;

/** Holds the SDK version string. */
public class Version {

  /**
   * Logged once by the factory's static initializer when that class loads.
   */
  public static final String VERSION = "v1.0.1.2";
}
