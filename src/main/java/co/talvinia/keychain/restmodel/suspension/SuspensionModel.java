/*
 * Describes one category's suspension state by numeric id, title and flag; values are set once
 * through the constructor and read through getters.
 */
package co.talvinia.keychain.restmodel.suspension;

import java.beans.ConstructorProperties;

public class SuspensionModel {

    private Integer categoryId;
    private String categoryTitle;
    private Boolean suspended;

    /**
     * The names must stay in parameter order, since deserializers map each listed property to the
     * argument at the same position.
     */
    @ConstructorProperties({"categoryId", "categoryTitle", "suspended"})
    public SuspensionModel(Integer categoryId,
                           String categoryTitle,
                           Boolean suspended) {
        this.categoryId = categoryId;
        this.categoryTitle = categoryTitle;
        this.suspended = suspended;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public Boolean getSuspended() {
        return suspended;
    }
}
