/*
 * Pairs a category title with a restricted flag. The annotated constructor lets deserializers
 * build it by property name.
 */
package co.talvinia.keychain.restmodel.restriction;

import java.beans.ConstructorProperties;
import java.io.Serializable;

public class RestrictionModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String categoryTitle;
    private Boolean restricted;

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public Boolean getRestricted() {
        return restricted;
    }

    @ConstructorProperties({"categoryTitle", "restricted"})
    public RestrictionModel(final String categoryTitle,
                            final Boolean restricted) {
        this.categoryTitle = categoryTitle;
        this.restricted = restricted;
    }

    /**
     * Leaves both fields null, and no setter exists to change them afterwards.
     */
    public RestrictionModel() {}
}
