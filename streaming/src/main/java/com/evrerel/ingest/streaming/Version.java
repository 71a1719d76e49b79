/*
 * Holds the version string that the client factory logs when its class loads.
 */
package com.evrerel.ingest.streaming;

public class Version {
  public static final String VERSION = "v1.9.4";
}
