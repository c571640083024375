/*
 * Holds a language code plus localized title and descriptions, exposed through generated getters
 * only.
 */
package co.talvinia.keychain.restmodel.category;

import lombok.Getter;

@Getter
public class ConsentCategoryLocalizationCreateModel {
    private String languageCode;
    private String titleLocalization;
    private String shortDescription;
    private String fullDescription;

}
