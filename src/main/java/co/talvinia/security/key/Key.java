package co.talvinia.security.key;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A symmetric key and the spec it was issued under. The cipher handlers encrypt with its bytes.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Key {

    private final KeySpec spec;
    private final byte[] encoded;

    public static Key from(KeySpec spec, byte[] key) {
        return new Key(spec, key);
    }
}
