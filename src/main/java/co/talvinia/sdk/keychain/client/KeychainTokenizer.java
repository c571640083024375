/*
 * Tokenizes strings while keeping their layout. Hyphens and spaces are stripped, the remaining
 * characters go through FF3Cipher using the radix that TokenizerType selects, and the separators
 * are put back at their original positions. Encrypt and decrypt follow the same strip, cipher and
 * reformat path.
 */
package co.talvinia.sdk.keychain.client;

import co.talvinia.security.crypto.FF3Cipher;

import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeychainTokenizer {
    public static enum TokenizerType
    {
        /**
         * Each constant's number is the radix passed to FF3Cipher.
         */
        DIGITS(10), DIGITS_CHARACTER_LOWERCASE(36), DIGITS_CHARACTER_ALL(62);

        private final int value;

        private TokenizerType(int value) {
            this.value = value;
        }

        public int toValue() {
            return value;
        }
    }
    private final static Logger LOG = LoggerFactory.getLogger(KeychainTokenizer.class);
    private FF3Cipher ff3Cipher;

    public KeychainTokenizer(String key, String tweak, TokenizerType tokenizerType) {
        this.ff3Cipher = new FF3Cipher(key, tweak, tokenizerType.toValue());
    }

    public String encrypt(String plainText) throws BadPaddingException, IllegalBlockSizeException {
        Map<Integer,Character> format = getStringFormat(plainText);
        // Removes exactly the characters that getStringFormat records, so reinsertion restores the
        // input's length.
        String stringNormal = plainText.replaceAll("[- ]", "");
        String cipherTextNormal = ff3Cipher.encrypt(stringNormal);
        return formatString(cipherTextNormal, format);
    }

    public String decrypt(String cipherText) throws BadPaddingException, IllegalBlockSizeException {
        Map<Integer,Character> format = getStringFormat(cipherText);
        String cipherTextNormal = cipherText.replaceAll("[- ]", "");
        String stringNormal = ff3Cipher.decrypt(cipherTextNormal);
        return formatString(stringNormal, format);
    }

    public Map<Integer, Character> getStringFormat(String value)
    {
        // TreeMap iterates indices in ascending order, which formatString depends on.
        Map<Integer, Character> format = new TreeMap<>();
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '-' || c== ' ')
            {
                format.put(i, c);
            }
        }

        return format;
    }

    public String formatString(String normalText, Map<Integer, Character> format)
    {
        StringBuffer buf =new StringBuffer(normalText);

        // Ascending inserts land correctly because each index comes from the original string. For
        // example, "12-34 5" becomes "abcde", then "ab-cde", then "ab-cd e".
        for (Map.Entry<Integer,Character> e: format.entrySet())
        {
            int idx = e.getKey();
            char ch = e.getValue();
            buf.insert(idx,ch);
        }
        return buf.toString();
    }
}
