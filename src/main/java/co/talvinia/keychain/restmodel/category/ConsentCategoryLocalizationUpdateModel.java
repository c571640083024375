/*
 * Holds localized title and both descriptions without a language code; getters only.
 */
package co.talvinia.keychain.restmodel.category;

import lombok.Getter;

@Getter
public class ConsentCategoryLocalizationUpdateModel {
    private String titleLocalization;
    private String shortDescription;
    private String fullDescription;

}
