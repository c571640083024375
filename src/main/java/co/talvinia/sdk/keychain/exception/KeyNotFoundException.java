package co.talvinia.sdk.keychain.exception;

/**
 * The user holds no key for the requested category.
 */
public class KeyNotFoundException extends Exception {

    public KeyNotFoundException(String message) {
        super(message);
    }
}
