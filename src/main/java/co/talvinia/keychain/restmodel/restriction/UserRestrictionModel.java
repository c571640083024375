/*
 * Links a user id to its restriction entries; Lombok adds accessors, an empty constructor and an
 * all-fields one annotated to map userId and restrictions by name.
 */
package co.talvinia.keychain.restmodel.restriction;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"userId", "restrictions"})}))
@NoArgsConstructor
public class UserRestrictionModel {
    private String userId;
    private Set<RestrictionModel> restrictions;
}
