package co.talvinia.security.key;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Names a key: the consent category it serves and its generation.
 */
@Getter
@AllArgsConstructor
public class KeySpec {

    private final String category;
    private final byte keyGeneration;

}
