package co.talvinia.sdk.restapi.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * JSON reading and writing of the REST models on one shared mapper. Models without setters are
 * read through their @ConstructorProperties constructors.
 */
public final class JsonObjectConverter {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonObjectConverter() {
    }

    public static <T> T fromJson(String json, Class<T> clazz) throws IOException {
        return MAPPER.readValue(json, clazz);
    }

    public static <T> List<T> fromJsonToList(String json, Class<T> clazz) throws IOException {
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
    }

    /**
     * A model that cannot be written is a programming error, so the failure is unchecked.
     */
    public static String toJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
