/*
 * Pairs a consent category's id and title with one localization's id, language and texts; fields
 * are mutable and settable at construction.
 */
package co.talvinia.keychain.restmodel.category;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Constructor property names must match field declaration order, which sets the parameter order.
 */
@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "consentCategoryId", "title", "consentCategoryLocalizationId", "languageCode", "languageName", "titleLocalization", "shortDescription", "fullDescription" })))
public class ConsentCategoryLocalizationModel {

    private Integer consentCategoryId;
    private String title;
    private Integer consentCategoryLocalizationId;
    private String languageCode;
    private String languageName;
    private String titleLocalization;
    private String shortDescription;
    private String fullDescription;

}
