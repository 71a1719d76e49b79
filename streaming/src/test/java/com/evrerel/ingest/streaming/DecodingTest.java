/*
 * Feeds hand-written JSON strings and row lists straight into the helpers and compares the exact
 * messages, values and error code names that come back. No client is built, so each rule is
 * checked apart from the others.
 */
package com.evrerel.ingest.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrerel.shaded.jackson.core.type.TypeReference;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The rules under every native call: result decoding, errors, handles and row serialization. */
class DecodingTest {
  @Test
  void sfExceptionMessageCarriesCodeAndHttpStatus() {
    // Messages follow the pattern "code name: message (HTTP status name)".
    assertEquals(
        "InvalidArgument: bad (HTTP 400 Bad Request)",
        new SFException(ErrorCode.INVALID_ARGUMENT, "bad").getMessage());
    // A null message leaves two spaces after the colon, and a null status name prints as
    // "Unknown"; getDetailMessage stays null.
    SFException raw = new SFException("Name", null, 503, null);
    assertEquals("Name:  (HTTP 503 Unknown)", raw.getMessage());
    assertNull(raw.getDetailMessage());
  }

  @Test
  void ffiResultDecodesValueErrorEmptyAndGarbage() {
    TypeReference<FFIResult<CoreChannelStatus>> type =
        new TypeReference<FFIResult<CoreChannelStatus>>() {};
    ChannelStatus status =
        FFIUtil.getFFIResult(
                "{\"value\":{\"statusCode\":\"SUCCESS\",\"latestCommittedOffsetToken\":\"7\"}}",
                type,
                "op")
            .toChannelStatus();
    assertEquals("SUCCESS", status.getStatusCode());
    assertEquals("7", status.getLatestCommittedOffsetToken());

    SFException error =
        assertThrows(
            SFException.class,
            () ->
                FFIUtil.getFFIResult(
                    "{\"errorCodeName\":\"ClosedChannelError\",\"message\":\"gone\","
                        + "\"httpStatusCode\":409,\"httpStatusName\":\"Conflict\"}",
                    type,
                    "op"));
    assertEquals("ClosedChannelError: gone (HTTP 409 Conflict)", error.getMessage());
    assertEquals(409, error.getHttpStatusCode());

    // An empty string returns null without any decoding.
    assertNull(FFIUtil.getFFIResult("", type, "op"));

    // Malformed JSON becomes a Fatal error whose message names the operation argument, here
    // "openThing".
    SFException garbage =
        assertThrows(SFException.class, () -> FFIUtil.getFFIResult("{oops", type, "openThing"));
    assertEquals("Fatal", garbage.getErrorCodeName());
    assertTrue(garbage.getMessage().contains("openThing"));
  }

  @Test
  void destroyedPointerHandsOutItsHandleOnceThenThrows() {
    // The JSON number 42 becomes a RustPointer through its delegating creator.
    RustPointer pointer =
        FFIUtil.getFFIResult(
                "{\"value\":{\"clientPtr\":42,\"binaryInputFormat\":\"HEX\"}}",
                new TypeReference<FFIResult<CoreClientCreateResult>>() {},
                "op")
            .getClientPtr();
    assertEquals(42, pointer.getPointer());
    assertEquals(42, pointer.destroy(ErrorCode.CLOSED_CLIENT_ERROR));
    // The second destroy returns -1 and keeps the first code, so getPointer then throws
    // ClosedClientError rather than Fatal.
    assertEquals(-1, pointer.destroy(ErrorCode.FATAL));
    assertTrue(pointer.isClosed());
    SFException e = assertThrows(SFException.class, pointer::getPointer);
    assertEquals("ClosedClientError", e.getErrorCodeName());
  }

  @Test
  void rowsSerializeAsNdjsonInBothBinaryFormats() {
    // LinkedHashMap keeps id before data, so the expected key order in the string is fixed.
    Map<String, Object> first = new LinkedHashMap<>();
    first.put("id", 1);
    first.put("data", new byte[] {(byte) 0xca, (byte) 0xfe});
    List<Map<String, Object>> rows = List.of(first, Map.of("id", 2));

    Utils.SerializedRows hex =
        Utils.serializeRows(rows, Utils.getNdJsonObjectWriter(BinaryInputFormat.HEX));
    assertEquals(2, hex.getNumRows());
    // HEX turns 0xca, 0xfe into "cafe"; rows are separated by "\n" with no newline after the last
    // row.
    assertEquals(
        "{\"id\":1,\"data\":\"cafe\"}\n{\"id\":2}",
        new String(hex.getBytes(), StandardCharsets.UTF_8));

    Utils.SerializedRows base64 =
        Utils.serializeRows(List.of(first), Utils.getNdJsonObjectWriter(BinaryInputFormat.BASE64));
    // BASE64 writes the same two bytes as "yv4=".
    assertEquals(
        "{\"id\":1,\"data\":\"yv4=\"}", new String(base64.getBytes(), StandardCharsets.UTF_8));

    // Jackson cannot serialize a plain Object, so the IOException surfaces as SerializationError.
    SFException e =
        assertThrows(
            SFException.class,
            () ->
                Utils.serializeRows(
                    List.of(Map.of("bad", new Object())),
                    Utils.getNdJsonObjectWriter(BinaryInputFormat.BASE64)));
    assertEquals("SerializationError", e.getErrorCodeName());
  }
}
