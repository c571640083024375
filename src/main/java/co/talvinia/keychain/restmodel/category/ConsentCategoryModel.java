/*
 * A consent category as a REST model, holding its numeric id and title, both settable and also
 * settable through the named-property constructor.
 */
package co.talvinia.keychain.restmodel.category;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "consentCategoryId", "title" })))
public class ConsentCategoryModel {

    private Integer consentCategoryId;
    private String title;

}
