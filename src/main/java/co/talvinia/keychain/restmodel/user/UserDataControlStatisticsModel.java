/*
 * Holds a count paired with a category title, for statistics reported per category; both are set
 * by the annotated constructor and never changed.
 */
package co.talvinia.keychain.restmodel.user;

import java.beans.ConstructorProperties;

public class UserDataControlStatisticsModel {

    private String categoryTitle;
    private Long count;

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public Long getCount() {
        return count;
    }

    @ConstructorProperties({"categoryTitle", "count"})
    public UserDataControlStatisticsModel(String categoryTitle,
                                          Long count) {
        this.categoryTitle = categoryTitle;
        this.count = count;
    }
}
