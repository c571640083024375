/*
 * Builds HttpUrl, RequestBody and Headers objects for OkHttp. Each URL overload fixes the scheme
 * and passes its arguments to buildUrl, where overloads without a query pass an empty map.
 */
package co.talvinia.sdk.restapi.util;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Builds the URLs, bodies and headers of the requests sent to the Keychain and auth services.
 */
public final class HttpBuilder {

    /**
     * RequestBody.create encodes a String with the charset named in its media type, so JSON bodies
     * are sent as UTF-8.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType PROTOBUF = MediaType.get("application/x-protobuf");

    private HttpBuilder() {
    }

    public static HttpUrl buildHttpUrl(String host, int port, String path) {
        return buildUrl("http", host, port, path, Map.of());
    }

    public static HttpUrl buildHttpUrl(String host, int port, String path, Map<String, String> query) {
        return buildUrl("http", host, port, path, query);
    }

    public static HttpUrl buildHttpsUrl(String host, int port, String path) {
        return buildUrl("https", host, port, path, Map.of());
    }

    public static HttpUrl buildHttpsUrl(String host, int port, String path, Map<String, String> query) {
        return buildUrl("https", host, port, path, query);
    }

    public static RequestBody buildJsonRequestBody(String json) {
        return RequestBody.create(json, JSON);
    }

    /**
     * The byte array is sent as given, with no charset attached.
     */
    public static RequestBody buildProtobufRequestBody(byte[] message) {
        return RequestBody.create(message, PROTOBUF);
    }

    public static Headers buildHttpHeaders(Map<String, String> headers) {
        return Headers.of(headers);
    }

    /**
     * The path is split on '/' into segments; the query parameters keep the map's order.
     */
    private static HttpUrl buildUrl(String schema, String host, int port, String path, Map<String, String> query) {
        HttpUrl.Builder builder = new HttpUrl.Builder().scheme(schema).host(host).port(port).addPathSegments(path);
        query.forEach(builder::addQueryParameter);
        return builder.build();
    }
}
