/*
 * Groups a user id with that user's per-category suspension entries, set only through the
 * constructor.
 */
package co.talvinia.keychain.restmodel.suspension;

import java.beans.ConstructorProperties;
import java.util.Set;

public class UserSuspensionModel {

    /**
     * Declaring the constructor before the fields has no effect, because the fields get their
     * default null before the constructor body assigns them.
     */
    @ConstructorProperties({"userId", "suspensions"})
    public UserSuspensionModel(String userId, Set<SuspensionModel> suspensions) {
        this.userId = userId;
        this.suspensions = suspensions;
    }

    private String userId;
    private Set<SuspensionModel> suspensions;

    public String getUserId() {
        return userId;
    }

    public Set<SuspensionModel> getSuspensions() {
        return suspensions;
    }
}
