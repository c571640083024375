package co.talvinia.keychain.restmodel.key;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * All consent keys of one user, one per category and generation.
 */
@Getter
@Setter
public class UserConsentKeyModel {

    private String userId;
    private Set<ConsentKeyModel> keys;

}
