package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.JsonGenerator;
import com.evrerel.shaded.jackson.core.util.ByteArrayBuilder;
import com.evrerel.shaded.jackson.databind.JsonSerializer;
import com.evrerel.shaded.jackson.databind.ObjectMapper;
import com.evrerel.shaded.jackson.databind.ObjectWriter;
import com.evrerel.shaded.jackson.databind.SequenceWriter;
import com.evrerel.shaded.jackson.databind.SerializerProvider;
import com.evrerel.shaded.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logging and row serialization shared by the client and its channels. */
class Utils {
  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  private static final Map<BinaryInputFormat, ObjectWriter> NDJSON_WRITERS =
      new EnumMap<>(BinaryInputFormat.class);

  static {
    // Jackson writes byte[] as base64 by default; HEX replaces that serializer.
    NDJSON_WRITERS.put(BinaryInputFormat.BASE64, new ObjectMapper().writer());
    SimpleModule hex = new SimpleModule().addSerializer(byte[].class, new HexSerializer());
    NDJSON_WRITERS.put(BinaryInputFormat.HEX, new ObjectMapper().registerModule(hex).writer());
    NDJSON_WRITERS.replaceAll((format, writer) -> writer.withRootValueSeparator("\n"));
  }

  private Utils() {}

  static Logger getLogger(Class<?> clazz) {
    return LoggerFactory.getLogger(clazz);
  }

  /** @return the writer of one JSON object per line, with {@code byte[]} values in {@code format} */
  static ObjectWriter getNdJsonObjectWriter(BinaryInputFormat format) {
    return NDJSON_WRITERS.get(format);
  }

  /**
   * Writes {@code rows} as NDJSON.
   *
   * @throws SFException SERIALIZATION_ERROR when a row cannot be written
   */
  static SerializedRows serializeRows(Iterable<Map<String, Object>> rows, ObjectWriter writer) {
    int numRows = 0;
    try (ByteArrayBuilder bytes = new ByteArrayBuilder()) {
      SequenceWriter sequence = writer.writeValues(bytes);
      for (Map<String, Object> row : rows) {
        sequence.write(row);
        numRows++;
      }
      sequence.close();
      return new SerializedRows(bytes.toByteArray(), numRows);
    } catch (IOException e) {
      throw new SFException(
          ErrorCode.SERIALIZATION_ERROR,
          "Error when serializing rows to new line delimited json",
          e);
    }
  }

  /** NDJSON bytes and the number of rows they hold. */
  static final class SerializedRows {
    private final byte[] bytes;
    private final int numRows;

    SerializedRows(byte[] bytes, int numRows) {
      this.bytes = bytes;
      this.numRows = numRows;
    }

    byte[] getBytes() {
      return bytes;
    }

    int getNumRows() {
      return numRows;
    }
  }

  private static final class HexSerializer extends JsonSerializer<byte[]> {
    @Override
    public void serialize(byte[] value, JsonGenerator gen, SerializerProvider provider)
        throws IOException {
      char[] hex = new char[value.length * 2];
      for (int i = 0; i < value.length; i++) {
        hex[2 * i] = HEX_DIGITS[(value[i] >> 4) & 0xf];
        hex[2 * i + 1] = HEX_DIGITS[value[i] & 0xf];
      }
      gen.writeString(hex, 0, hex.length);
    }
  }
}
