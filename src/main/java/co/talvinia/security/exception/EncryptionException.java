package co.talvinia.security.exception;

/**
 * Encryption or decryption failed.
 */
public class EncryptionException extends Exception {

    public EncryptionException(String message) {
        super(message);
    }
}
