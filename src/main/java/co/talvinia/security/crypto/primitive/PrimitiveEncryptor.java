/*
 * Each overload encodes its value with the matching BytesConverter.toBytes and encrypts the result
 * with the held handler, so the ciphertext format and whether equal inputs give equal output are
 * set by that handler alone.
 */
package co.talvinia.security.crypto.primitive;

import co.talvinia.security.crypto.CipherHandler;
import co.talvinia.security.key.Key;
import co.talvinia.security.util.BytesConverter;

import java.security.GeneralSecurityException;
import java.time.ZonedDateTime;

/**
 * Encrypts typed values: each is turned into bytes by BytesConverter, then encrypted by the handler.
 * PrimitiveDecryptor over the same handler reverses it.
 */
public class PrimitiveEncryptor {

    /**
     * The same handler type and key must be used to decrypt.
     */
    private final CipherHandler cipherHandler;

    public PrimitiveEncryptor(CipherHandler cipherHandler) {
        this.cipherHandler = cipherHandler;
    }

    public byte[] encrypt(String value, Key key) throws GeneralSecurityException {
        // A null String throws NullPointerException while it is being converted, before any
        // encryption.
        return cipherHandler.encrypt(BytesConverter.toBytes(value), key);
    }

    public byte[] encrypt(short value, Key key) throws GeneralSecurityException {
        return cipherHandler.encrypt(BytesConverter.toBytes(value), key);
    }

    public byte[] encrypt(int value, Key key) throws GeneralSecurityException {
        return cipherHandler.encrypt(BytesConverter.toBytes(value), key);
    }

    public byte[] encrypt(long value, Key key) throws GeneralSecurityException {
        // Encrypts 8 big-endian bytes, for example 1L as 00 00 00 00 00 00 00 01.
        return cipherHandler.encrypt(BytesConverter.toBytes(value), key);
    }

    public byte[] encrypt(float value, Key key) throws GeneralSecurityException {
        // The float is encrypted as its 4 IEEE bit bytes, so -0.0f and 0.0f give different
        // plaintexts.
        return cipherHandler.encrypt(BytesConverter.toBytes(value), key);
    }

    public byte[] encrypt(double value, Key key) throws GeneralSecurityException {
        return cipherHandler.encrypt(BytesConverter.toBytes(value), key);
    }

    public byte[] encrypt(boolean value, Key key) throws GeneralSecurityException {
        return cipherHandler.encrypt(BytesConverter.toBytes(value), key);
    }

    public byte[] encrypt(Enum<?> value, Key key) throws GeneralSecurityException {
        // Only the constant's name is encrypted, not its class, so decryption must be told the
        // enum class; renaming a constant leaves older ciphertexts that no longer match.
        return cipherHandler.encrypt(BytesConverter.toBytes(value), key);
    }

    public byte[] encrypt(ZonedDateTime value, Key key) throws GeneralSecurityException {
        // The zone region is encrypted along with the offset, as part of the ISO text.
        return cipherHandler.encrypt(BytesConverter.toBytes(value), key);
    }
}
