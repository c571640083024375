/*
 * Carries a category, a key generation number and raw key bytes. There are no setters, so values
 * come only through the constructor, whose annotation lets bean-aware deserializers match
 * arguments by property name.
 */
package co.talvinia.keychain.restmodel.key;

import java.beans.ConstructorProperties;
import java.io.Serializable;

public class ConsentKeyModel implements Serializable {
	private static final long serialVersionUID = 0L;

	private String category;
	private Long keyGeneration;
	private byte[] key;

	public String getCategory() {
		return category;
	}

	public Long getKeyGeneration() {
		return keyGeneration;
	}

	public byte[] getKey() {
		return key;
	}

	@ConstructorProperties({"category", "keyGeneration", "key"})
	public ConsentKeyModel(String category, Long keyGeneration, byte[] key) {
		this.category = category;
		this.keyGeneration = keyGeneration;
		this.key = key;
	}
}
