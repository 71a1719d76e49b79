package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.type.TypeReference;
import com.evrerel.shaded.jackson.databind.DeserializationFeature;
import com.evrerel.shaded.jackson.databind.ObjectMapper;

/** Decodes the result strings of the native core. */
class FFIUtil {
  private static final ObjectMapper MAPPER =
      new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

  private FFIUtil() {}

  /**
   * Returns the value of a native result, or null for an empty result string.
   *
   * @throws SFException the error the result carries, or FATAL naming {@code operation} when the
   *     string does not decode
   */
  static <T> T getFFIResult(
      String result, TypeReference<FFIResult<T>> typeReference, String operation) {
    if (result == null || result.isEmpty()) {
      return null;
    }
    FFIResult<T> decoded;
    try {
      decoded = MAPPER.readValue(result, typeReference);
    } catch (Exception e) {
      throw new SFException(
          ErrorCode.FATAL, "Unable to decode the native result of " + operation, e);
    }
    if (decoded.errorCodeName != null) {
      throw new SFException(
          decoded.errorCodeName, decoded.message, decoded.httpStatusCode, decoded.httpStatusName);
    }
    return decoded.value;
  }
}
