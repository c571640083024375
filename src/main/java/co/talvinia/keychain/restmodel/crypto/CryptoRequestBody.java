/*
 * Carries a user id, consent category and an encoded data string.
 */
package co.talvinia.keychain.restmodel.crypto;

import lombok.Data;

@Data
public class CryptoRequestBody {

    private String userId;
    private String consentCategory;
    private String encodedData;

}
