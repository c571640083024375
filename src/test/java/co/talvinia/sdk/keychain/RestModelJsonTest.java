/*
 * Checks that REST model classes convert to and from JSON through JsonObjectConverter. Models
 * built with constructors go through roundTrip, and one field is compared afterwards. The other
 * models are only read from literal JSON, including a list read with fromJsonToList.
 */
package co.talvinia.sdk.keychain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import co.talvinia.keychain.restmodel.category.ConsentCategoryLocalizationModel;
import co.talvinia.keychain.restmodel.category.ConsentCategoryLocalizationUpdateModel;
import co.talvinia.keychain.restmodel.deletion.DeletionModel;
import co.talvinia.keychain.restmodel.deletion.UserDeletionModel;
import co.talvinia.keychain.restmodel.key.ConsentKeyModel;
import co.talvinia.keychain.restmodel.restriction.RestrictionModel;
import co.talvinia.keychain.restmodel.restriction.UserRestrictionModel;
import co.talvinia.keychain.restmodel.suspension.UserSuspensionModel;
import co.talvinia.sdk.restapi.util.JsonObjectConverter;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The REST models read and write as JSON, through setters or their annotated constructors.
 */
class RestModelJsonTest {

    @Test
    void modelsSurviveARoundTrip() throws Exception {
        UserRestrictionModel restriction = roundTrip(
            new UserRestrictionModel("u1", Set.of(new RestrictionModel("MARKETING", true))), UserRestrictionModel.class);
        // The restriction set holds one element, so iterator().next() returns the only restriction
        // that was read back.
        assertEquals("MARKETING", restriction.getRestrictions().iterator().next().getCategoryTitle());

        UserDeletionModel deletion = roundTrip(
            new UserDeletionModel("u1", new DeletionModel(Set.of("DEFAULT"))), UserDeletionModel.class);
        assertEquals(Set.of("DEFAULT"), deletion.getDeletionModel().getDeletionCategoryTitles());

        ConsentKeyModel key = roundTrip(new ConsentKeyModel("DEFAULT", 2L, new byte[] {1, 2}), ConsentKeyModel.class);
        // assertArrayEquals compares the key bytes by content, so the array must keep its values
        // through the JSON text.
        assertArrayEquals(new byte[] {1, 2}, key.getKey());

        List<ConsentCategoryLocalizationModel> localizations = JsonObjectConverter.fromJsonToList(
            "[{\"consentCategoryId\":1,\"title\":\"DEFAULT\",\"languageCode\":\"fi\"}]",
            ConsentCategoryLocalizationModel.class);
        assertEquals("fi", localizations.get(0).getLanguageCode());
    }

    @Test
    void modelsWithoutSettersOrConstructorsAreFilledFromJson() throws Exception {
        // These models are only read here. The JSON gives the update model a single field and the
        // suspension model a nested list with one entry.
        ConsentCategoryLocalizationUpdateModel update = JsonObjectConverter.fromJson(
            "{\"titleLocalization\":\"Oletus\"}", ConsentCategoryLocalizationUpdateModel.class);
        assertEquals("Oletus", update.getTitleLocalization());

        UserSuspensionModel suspensions = JsonObjectConverter.fromJson(
            "{\"userId\":\"u1\",\"suspensions\":[{\"categoryId\":2,\"categoryTitle\":\"MARKETING\",\"suspended\":true}]}",
            UserSuspensionModel.class);
        // categoryId 2 in the JSON must come back as the number 2 on the only suspension.
        assertEquals(2, suspensions.getSuspensions().iterator().next().getCategoryId());
    }

    /**
     * Writes the model with toJson and reads the text back as clazz. A field lost in either
     * direction shows up as a failed assertion in the caller.
     */
    private static <T> T roundTrip(T model, Class<T> clazz) throws Exception {
        return JsonObjectConverter.fromJson(JsonObjectConverter.toJson(model), clazz);
    }
}
