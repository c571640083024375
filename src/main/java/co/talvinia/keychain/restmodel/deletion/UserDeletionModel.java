/*
 * Pairs a user id with a nested deletion model.
 */
package co.talvinia.keychain.restmodel.deletion;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Generated equals compares the nested model by identity, as that class defines no equals.
 */
@Getter
@Setter
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "userId", "deletionModel" })))
@NoArgsConstructor
public class UserDeletionModel {

    private String userId;
    private DeletionModel deletionModel;

}
