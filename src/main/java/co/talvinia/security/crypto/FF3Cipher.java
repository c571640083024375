package co.talvinia.security.crypto;

/**
 * Format-preserving FF3 from the ff3 library, over the alphabet of the given radix: 10 digits, 36
 * digits and lowercase letters, 62 digits and both letter cases. The library's own radix 36 is
 * digits and uppercase letters, so that one alphabet is named here.
 */
public class FF3Cipher extends com.privacylogistics.FF3Cipher {

    private static final int DIGITS_LOWERCASE_RADIX = 36;

    /**
     * @param key   AES key in hex
     * @param tweak tweak in hex
     * @param radix 10, 36 or 62
     */
    public FF3Cipher(String key, String tweak, int radix) {
        super(key, tweak, radix == DIGITS_LOWERCASE_RADIX ? DIGITS + ASCII_LOWERCASE : alphabetForBase(radix));
    }
}
