/*
 * Converts values to bytes and back with a fixed layout for each type, using Guava for the integer
 * widths. The readers take no length or type marker, so the caller must know which writer produced
 * the bytes. Floats and doubles travel as their IEEE bit patterns, and the text-based types
 * (String, enum, date-time) share UTF-8.
 */
package co.talvinia.security.util;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Shorts;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;

/**
 * Turns values into bytes and back: UTF-8 text, big-endian numbers, an enum by its name, and a
 * date-time in ISO form with its zone. Each to-method is the inverse of the matching toBytes, and
 * bytes too short for the type throw an unchecked exception.
 */
public final class BytesConverter {

    private BytesConverter() {
    }

    public static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(short value) {
        // Two big-endian bytes, for example (short) -7 becomes FF F9.
        return Shorts.toByteArray(value);
    }

    public static byte[] toBytes(int value) {
        return Ints.toByteArray(value);
    }

    public static byte[] toBytes(long value) {
        return Longs.toByteArray(value);
    }

    public static byte[] toBytes(float value) {
        // 1.5f has the bits 0x3FC00000, so it becomes 3F C0 00 00.
        return Ints.toByteArray(Float.floatToIntBits(value));
    }

    public static byte[] toBytes(double value) {
        // doubleToLongBits folds every NaN into a single pattern, so NaN payloads do not survive;
        // -2.25 becomes C0 02 00 00 00 00 00 00.
        return Longs.toByteArray(Double.doubleToLongBits(value));
    }

    public static byte[] toBytes(boolean value) {
        // Always a single byte, 1 for true and 0 for false.
        return new byte[] {(byte) (value ? 1 : 0)};
    }

    public static byte[] toBytes(Enum<?> value) {
        return toBytes(value.name());
    }

    public static byte[] toBytes(ZonedDateTime value) {
        // toString writes the offset and, for a region zone, the region id in brackets, so the
        // zone survives the round trip.
        return toBytes(value.toString());
    }

    public static String toString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static short toShort(byte[] bytes) {
        // Reads the first 2 bytes and ignores any further bytes.
        return Shorts.fromByteArray(bytes);
    }

    public static int toInteger(byte[] bytes) {
        return Ints.fromByteArray(bytes);
    }

    public static long toLong(byte[] bytes) {
        return Longs.fromByteArray(bytes);
    }

    public static float toFloat(byte[] bytes) {
        return Float.intBitsToFloat(Ints.fromByteArray(bytes));
    }

    public static double toDouble(byte[] bytes) {
        return Double.longBitsToDouble(Longs.fromByteArray(bytes));
    }

    public static boolean toBoolean(byte[] bytes) {
        // Any non-zero first byte reads as true, and an empty array throws
        // ArrayIndexOutOfBoundsException.
        return bytes[0] != 0;
    }

    public static <T extends Enum<T>> T toEnum(byte[] bytes, Class<T> clazz) {
        // Enum.valueOf throws IllegalArgumentException for a name that clazz does not declare.
        return Enum.valueOf(clazz, toString(bytes));
    }

    public static ZonedDateTime toZonedDateTime(byte[] bytes) {
        // parse reads the same text toString writes, so the result is equal in date-time, offset
        // and zone.
        return ZonedDateTime.parse(toString(bytes));
    }
}
