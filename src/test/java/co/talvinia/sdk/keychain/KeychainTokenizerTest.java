/*
 * Checks the format-preserving tokenizers that KeychainSdk.builder() builds from a hex key and
 * tweak, with no server involved. Each token keeps its input's length and separator positions,
 * uses only its tokenizer's alphabet, and decrypts back to the input.
 */
package co.talvinia.sdk.keychain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.talvinia.sdk.keychain.client.KeychainTokenizer;

import org.junit.jupiter.api.Test;

/**
 * Format-preserving tokenization, built through KeychainSdk.builder().
 */
class KeychainTokenizerTest {

    private static final String KEY = "EF4359D8D580AA4F7F036D6F04FC6A94";
    private static final String TWEAK = "D8E7920AFA330A73";

    @Test
    void digitsKeepTheirFormatAndDecryptBack() throws Exception {
        KeychainTokenizer tokenizer = KeychainSdk.builder().buildDigitsTokenizer(KEY, TWEAK);
        // The space and hyphen are outside the digits alphabet, so the regex below expects them
        // back in the same positions with only the digits changed.
        String card = "4111 1111-1111 1111";

        String token = tokenizer.encrypt(card);

        assertNotEquals(card, token);
        assertTrue(token.matches("\\d{4} \\d{4}-\\d{4} \\d{4}"), token);
        assertEquals(card, tokenizer.decrypt(token));
    }

    @Test
    void eachTokenizerStaysInsideItsAlphabet() throws Exception {
        String lower = "abc123-xyz789";
        KeychainTokenizer lowerTokenizer = KeychainSdk.builder().buildDigitsLowerCharTokenizer(KEY, TWEAK);
        String lowerToken = lowerTokenizer.encrypt(lower);
        // Digits and lowercase letters stay within that alphabet while the hyphen is kept. The
        // mixed tokenizer below also allows uppercase letters.
        assertTrue(lowerToken.matches("[0-9a-z]{6}-[0-9a-z]{6}"), lowerToken);
        assertEquals(lower, lowerTokenizer.decrypt(lowerToken));

        String mixed = "AbC 123 xYz";
        KeychainTokenizer mixedTokenizer = KeychainSdk.builder().buildDigitsCharTokenizer(KEY, TWEAK);
        String mixedToken = mixedTokenizer.encrypt(mixed);
        assertTrue(mixedToken.matches("[0-9a-zA-Z]{3} [0-9a-zA-Z]{3} [0-9a-zA-Z]{3}"), mixedToken);
        assertEquals(mixed, mixedTokenizer.decrypt(mixedToken));
    }
}
