/*
 * Holds two totals, a user count and a deleted user count, set by the annotated constructor and
 * read through getters; either may be null since both are boxed Longs.
 */
package co.talvinia.keychain.restmodel.user;

import java.beans.ConstructorProperties;

public class UserStatisticsModel {
    private Long userCount;
    private Long deletedUserCount;

    public Long getUserCount() {
        return userCount;
    }

    public Long getDeletedUserCount() {
        return deletedUserCount;
    }

    @ConstructorProperties({"userCount", "deletedUserCount"})
    public UserStatisticsModel(final Long userCount, final Long deletedUserCount) {
        this.userCount = userCount;
        this.deletedUserCount = deletedUserCount;
    }
}
