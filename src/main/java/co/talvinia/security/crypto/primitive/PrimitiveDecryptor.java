/*
 * Turns ciphertext back into typed values: each method decrypts with the held handler, then hands
 * the plain bytes to the matching BytesConverter reader. The reader must match the type that was
 * encrypted, because the bytes carry no type tag.
 */
package co.talvinia.security.crypto.primitive;

import co.talvinia.security.crypto.CipherHandler;
import co.talvinia.security.key.Key;
import co.talvinia.security.util.BytesConverter;

import java.security.GeneralSecurityException;
import java.time.ZonedDateTime;

/**
 * Decrypts what PrimitiveEncryptor over the same handler encrypted, back to the typed value.
 */
public class PrimitiveDecryptor {

    private final CipherHandler cipherHandler;

    public PrimitiveDecryptor(CipherHandler cipherHandler) {
        this.cipherHandler = cipherHandler;
    }

    public String decryptToString(byte[] cipherText, Key key) throws GeneralSecurityException {
        // The plain bytes are read as UTF-8.
        return BytesConverter.toString(cipherHandler.decrypt(cipherText, key));
    }

    public short decryptToShort(byte[] cipherText, Key key) throws GeneralSecurityException {
        // Only the first 2 bytes are read; any further bytes are ignored.
        return BytesConverter.toShort(cipherHandler.decrypt(cipherText, key));
    }

    public int decryptToInt(byte[] cipherText, Key key) throws GeneralSecurityException {
        // Only the first 4 bytes are read, so decrypting an encrypted long 1 (bytes 00 00 00 00 00
        // 00 00 01) as an int quietly gives 0.
        return BytesConverter.toInteger(cipherHandler.decrypt(cipherText, key));
    }

    public long decryptToLong(byte[] cipherText, Key key) throws GeneralSecurityException {
        return BytesConverter.toLong(cipherHandler.decrypt(cipherText, key));
    }

    public float decryptToFloat(byte[] cipherText, Key key) throws GeneralSecurityException {
        return BytesConverter.toFloat(cipherHandler.decrypt(cipherText, key));
    }

    public double decryptToDouble(byte[] cipherText, Key key) throws GeneralSecurityException {
        return BytesConverter.toDouble(cipherHandler.decrypt(cipherText, key));
    }

    public boolean decryptToBoolean(byte[] cipherText, Key key) throws GeneralSecurityException {
        // Only the first byte counts, and any non-zero value is true; empty plain bytes throw
        // ArrayIndexOutOfBoundsException.
        return BytesConverter.toBoolean(cipherHandler.decrypt(cipherText, key));
    }

    public <T extends Enum<T>> T decryptToEnum(byte[] cipherText, Key key, Class<T> clazz)
        throws GeneralSecurityException {
        // The plain bytes hold the constant's name, so Enum.valueOf throws
        // IllegalArgumentException when clazz has no constant of that name.
        return BytesConverter.toEnum(cipherHandler.decrypt(cipherText, key), clazz);
    }

    public ZonedDateTime decryptToDateTime(byte[] cipherText, Key key) throws GeneralSecurityException {
        // The text must be in the form ZonedDateTime.toString writes, or parsing throws
        // DateTimeParseException.
        return BytesConverter.toZonedDateTime(cipherHandler.decrypt(cipherText, key));
    }
}
