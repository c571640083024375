/*
 * Wraps a mutable set of consent entries with generated accessors and equality.
 */
package co.talvinia.keychain.restmodel.consent;

import java.util.Set;

import lombok.Data;

@Data
public class ConsentsModel {

    private Set<ConsentModel> consents;

}
