/*
 * Combines, for one category, its id and title with three independent flags: granted, restricted
 * and suspended. Because they are boxed Booleans, each flag may also be null, so callers should
 * check before unboxing.
 */
package co.talvinia.keychain.restmodel.user;

import java.beans.ConstructorProperties;

public class DataControlModel {

    private Integer categoryId;
    private String categoryTitle;
    private Boolean granted;
    private Boolean restricted;
    private Boolean suspended;

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public Boolean getGranted() {
        return granted;
    }

    public Boolean getRestricted() {
        return restricted;
    }

    public Boolean getSuspended() {
        return suspended;
    }

    /**
     * The listed names follow the parameter order exactly. Swapping granted, restricted or
     * suspended here would silently mis-assign flags of the same type.
     */
    @ConstructorProperties({"categoryId", "categoryTitle", "granted", "restricted", "suspended"})
    public DataControlModel(Integer categoryId,
                            String categoryTitle,
                            Boolean granted,
                            Boolean restricted,
                            Boolean suspended) {
        this.categoryId = categoryId;
        this.categoryTitle = categoryTitle;
        this.granted = granted;
        this.restricted = restricted;
        this.suspended = suspended;
    }
}
