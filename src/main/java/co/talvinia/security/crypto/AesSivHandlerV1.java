package co.talvinia.security.crypto;

import co.talvinia.security.key.Key;

import com.google.crypto.tink.subtle.AesSiv;

import java.security.GeneralSecurityException;

/**
 * Deterministic AES-SIV: equal input under the same key gives equal output. Takes 32- or 64-byte
 * keys, and no associated data.
 */
public class AesSivHandlerV1 implements CipherHandler {

    private static final byte[] NO_ASSOCIATED_DATA = new byte[0];

    @Override
    public byte[] encrypt(byte[] plainText, Key key) throws GeneralSecurityException {
        return new AesSiv(key.getEncoded()).encryptDeterministically(plainText, NO_ASSOCIATED_DATA);
    }

    @Override
    public byte[] decrypt(byte[] cipherText, Key key) throws GeneralSecurityException {
        return new AesSiv(key.getEncoded()).decryptDeterministically(cipherText, NO_ASSOCIATED_DATA);
    }
}
