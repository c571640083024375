package co.talvinia.security.crypto;

import co.talvinia.security.key.Key;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

/**
 * One cipher with its own output format. What a handler encrypts only the same handler decrypts,
 * and a wrong key or altered data fails with an exception.
 */
public interface CipherHandler {

    byte[] encrypt(byte[] plainText, Key key) throws GeneralSecurityException;

    byte[] decrypt(byte[] cipherText, Key key) throws GeneralSecurityException;

    /**
     * Encrypts the whole input, closes it and writes the result to the output file.
     */
    default void encryptStream(InputStream input, Key key, File output) throws GeneralSecurityException, IOException {
        try (InputStream in = input) {
            Files.write(output.toPath(), encrypt(in.readAllBytes(), key));
        }
    }

    /**
     * Decrypts the whole input, closes it and writes the plain result to the output file.
     */
    default void decryptStream(InputStream input, Key key, File output) throws GeneralSecurityException, IOException {
        try (InputStream in = input) {
            Files.write(output.toPath(), decrypt(in.readAllBytes(), key));
        }
    }
}
