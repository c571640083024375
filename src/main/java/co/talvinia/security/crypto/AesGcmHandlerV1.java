/*
 * Encrypts and decrypts with AES-GCM using a 128-bit tag. Each output holds 12 IV bytes followed
 * by the ciphertext and tag, so a 5-byte plaintext encrypts to 12 + 5 + 16 = 33 bytes.
 */
package co.talvinia.security.crypto;

import co.talvinia.security.key.Key;

import com.google.common.primitives.Bytes;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a fresh random 12-byte IV per message, stored before the ciphertext and its tag.
 * Equal input gives different output on every call.
 */
public class AesGcmHandlerV1 implements CipherHandler {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    /**
     * A random IV per message means a key and IV pair is not reused, which GCM depends on.
     */
    private final SecureRandom random = new SecureRandom();

    @Override
    public byte[] encrypt(byte[] plainText, Key key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        // A fresh Cipher per call keeps concurrent calls independent, since a Cipher object holds
        // state between init and doFinal.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"),
            new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        return Bytes.concat(iv, cipher.doFinal(plainText));
    }

    @Override
    public byte[] decrypt(byte[] cipherText, Key key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read from the first 12 bytes. Input shorter than that makes the
        // GCMParameterSpec constructor throw IllegalArgumentException rather than a
        // GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"),
            new GCMParameterSpec(TAG_LENGTH_BITS, cipherText, 0, IV_LENGTH));
        // doFinal checks the tag over the remaining bytes and throws AEADBadTagException when the
        // key is wrong or the data was altered.
        return cipher.doFinal(cipherText, IV_LENGTH, cipherText.length - IV_LENGTH);
    }
}
