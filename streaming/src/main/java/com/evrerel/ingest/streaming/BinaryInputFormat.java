package com.evrerel.ingest.streaming;

/** How {@code byte[]} column values are written into the NDJSON rows sent to the native core. */
enum BinaryInputFormat {
  BASE64,
  HEX;

  /** Maps the format name that the native core reports when a client is created. */
  static BinaryInputFormat fromWireValue(String value) {
    return valueOf(value);
  }
}
