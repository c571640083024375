/*
 * Pairs a category title with a Boolean granted flag, which may be null.
 */
package co.talvinia.keychain.restmodel.consent;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * No equals or hashCode is generated, so sets of these compare elements by identity.
 */
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "categoryTitle", "granted" })))
@NoArgsConstructor
public class ConsentModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String categoryTitle;
    private Boolean granted;

}
