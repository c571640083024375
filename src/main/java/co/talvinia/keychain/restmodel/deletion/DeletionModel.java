/*
 * Holds a set of deletion category titles, readable through a generated getter and set only via
 * constructor.
 */
package co.talvinia.keychain.restmodel.deletion;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "deletionCategoryTitles" })))
@NoArgsConstructor
public class DeletionModel {

    Set<String> deletionCategoryTitles;

}
