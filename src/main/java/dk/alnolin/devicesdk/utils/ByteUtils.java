/*
 * Static helpers that turn bytes into upper-case hex text and move unsigned values into and out of
 * a ByteBuffer by masking them to the field's width.
 */
package dk.alnolin.devicesdk.utils;

import java.nio.ByteBuffer;

/**
 * Unsigned reads and writes on ByteBuffers, which follow the buffer's byte order.
 */
public class ByteUtils {

    /**
     * A null array yields the text null instead of an exception.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF stops a negative byte from printing sign-extended, so the byte
            // 0xFE prints as FE and every byte gives two digits.
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    public static void putUnsignedByte(ByteBuffer buffer, int value) {
        buffer.put((byte) (value & 0xFF));
    }

    public static void putUnsignedShort(ByteBuffer buffer, int value) {
        buffer.putShort((short) (value & 0xFFFF));
    }

    /**
     * Bits above 32 are cut off. The value 4294967295 is written as the int -1, and getUnsignedInt
     * reads those bytes back as 4294967295.
     */
    public static void putUnsignedInt(ByteBuffer buffer, long value) {
        buffer.putInt((int) (value & 0xFFFFFFFFL));
    }

    public static int getUnsignedByte(ByteBuffer buffer) {
        return buffer.get() & 0xFF;
    }

    public static long getUnsignedInt(ByteBuffer buffer) {
        return buffer.getInt() & 0xFFFFFFFFL;
    }

    public static byte[] byteArrayFromByte(int value) {
        return new byte[]{(byte) value};
    }
}
