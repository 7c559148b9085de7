package com.zalvono.sql;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Converts UUIDs to and from the 16 bytes stored in MySQL BINARY(16) columns, most significant
 * first.
 */
public class UUIDTools {
  public static byte[] toByteArray(UUID uuid) {
    return ByteBuffer.allocate(16)
                     .putLong(uuid.getMostSignificantBits())
                     .putLong(uuid.getLeastSignificantBits())
                     .array();
  }

  public static UUID fromByteArray(byte[] bytes) {
    ByteBuffer buffer = ByteBuffer.wrap(bytes);
    return new UUID(buffer.getLong(), buffer.getLong());
  }
}
