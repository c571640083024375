/*
 * Associates a user id with that user's set of consents, with generated accessors, equality and
 * both constructors.
 */
package co.talvinia.keychain.restmodel.consent;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "userId", "consents" })))
@NoArgsConstructor
public class UserConsentModel {

    private String userId;
    private Set<ConsentModel> consents;

}
