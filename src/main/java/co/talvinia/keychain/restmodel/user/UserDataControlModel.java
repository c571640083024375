/*
 * Groups a user id with that user's per-category data control entries, fixed at construction and
 * exposed through getters.
 */
package co.talvinia.keychain.restmodel.user;

import java.beans.ConstructorProperties;
import java.util.Set;

public class UserDataControlModel {

    @ConstructorProperties({"userId", "dataControls"})
    public UserDataControlModel(String userId, Set<DataControlModel> dataControls) {
        this.userId = userId;
        this.dataControls = dataControls;
    }

    private String userId;
    /**
     * The getter returns this set itself, so callers share it with the model.
     */
    private Set<DataControlModel> dataControls;

    public String getUserId() {
        return userId;
    }

    public Set<DataControlModel> getDataControls() {
        return dataControls;
    }
}
