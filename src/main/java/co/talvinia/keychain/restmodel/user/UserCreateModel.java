package co.talvinia.keychain.restmodel.user;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Body of the batch user creation: the ids of the users to create.
 */
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "userIds" })))
public class UserCreateModel {

    private Set<String> userIds;

}
