/*
 * Wraps a set of restriction entries; Lombok's @Data generates accessors, equals, hashCode and
 * toString.
 */
package co.talvinia.keychain.restmodel.restriction;

import java.util.Set;

import lombok.Data;

@Data
public class RestrictionsModel {
    private Set<RestrictionModel> restrictions;
}
