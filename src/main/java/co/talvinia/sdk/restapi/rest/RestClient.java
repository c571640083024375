/*
 * Sends HTTP requests with a bearer token, and gets that token by posting the service credentials
 * as JSON to the auth host when none is held yet. The five verb methods all pass through execute,
 * which adds the header, and then through call, which turns network I/O failures into
 * RemoteServiceException. authenticate stores the returned token in a volatile field that all
 * later requests read; authenticateForUser posts the same credentials plus a user id but leaves
 * that field alone. Verb methods return the open OkHttp Response, which the caller has to close.
 */
package co.talvinia.sdk.restapi.rest;

import co.talvinia.cerberus.restmodel.account.AuthResponseModel;
import co.talvinia.sdk.restapi.exception.RemoteServiceException;
import co.talvinia.sdk.restapi.util.HttpBuilder;
import co.talvinia.sdk.restapi.util.JsonObjectConverter;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client of the Keychain service. Every request carries the bearer token of the service's own
 * authentication, which is fetched first when the client holds none.
 */
public class RestClient {
    private static final Logger LOG = LoggerFactory.getLogger(RestClient.class);

    /**
     * Paths are relative to the auth host and are split into segments by HttpBuilder, so
     * api/v1/auth/service becomes four segments.
     */
    private static final String AUTH_SERVICE_ENDPOINT = "api/v1/auth/service";
    private static final String AUTH_USER_ENDPOINT = "api/v1/auth/user";

    /**
     * One OkHttpClient serves every call of this instance, so its connection pool and threads are
     * shared across requests.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    private final String schema;
    private final String authHost;
    private final int authPort;
    private final String serviceName;
    private final String servicePassword;
    /**
     * Null until the first authentication; volatile so that a token written by authenticate in one
     * thread is seen by execute in another.
     */
    private volatile String accessToken;

    public RestClient(String schema, String authHost, int authPort, String serviceName, String servicePassword) {
        this.schema = schema;
        this.authHost = authHost;
        this.authPort = authPort;
        this.serviceName = serviceName;
        this.servicePassword = servicePassword;
    }

    /**
     * Authenticates the service; the token issued is sent with every later request.
     */
    public synchronized AuthResponseModel authenticate() throws RemoteServiceException {
        // ImmutableMap.of rejects null values, so a null service name or password throws
        // NullPointerException before any request is sent.
        AuthResponseModel authResponse = postAuth(AUTH_SERVICE_ENDPOINT,
            ImmutableMap.of("serviceName", serviceName, "servicePassword", servicePassword));
        // A failed authentication throws inside postAuth before this assignment, so the previously
        // stored token stays in place.
        this.accessToken = authResponse.getAccessToken();
        return authResponse;
    }

    /**
     * Authenticates the service on behalf of a user. The user's token is handed back only.
     */
    public AuthResponseModel authenticateForUser(String userId) throws RemoteServiceException {
        // The returned token is not stored; a null userId throws NullPointerException from
        // ImmutableMap.of.
        return postAuth(AUTH_USER_ENDPOINT,
            ImmutableMap.of("serviceName", serviceName, "servicePassword", servicePassword, "userId", userId));
    }

    public Response get(HttpUrl url, Optional<Headers> headers) throws RemoteServiceException {
        return execute("GET", url, null, headers);
    }

    public Response head(HttpUrl url, Optional<Headers> headers) throws RemoteServiceException {
        return execute("HEAD", url, null, headers);
    }

    public Response post(HttpUrl url, RequestBody body, Optional<Headers> headers) throws RemoteServiceException {
        return execute("POST", url, body, headers);
    }

    public Response put(HttpUrl url, RequestBody body, Optional<Headers> headers) throws RemoteServiceException {
        return execute("PUT", url, body, headers);
    }

    /**
     * Unlike post and put, headers come before the body here; a null body is accepted because
     * OkHttp allows DELETE with or without one.
     */
    public Response delete(HttpUrl url, Optional<Headers> headers, RequestBody body) throws RemoteServiceException {
        return execute("DELETE", url, body, headers);
    }

    /**
     * OkHttp's method() rejects a body on GET or HEAD and requires one on POST or PUT, so a null
     * body passed to post or put fails with IllegalArgumentException.
     */
    private Response execute(String method, HttpUrl url, RequestBody body, Optional<Headers> headers)
        throws RemoteServiceException {
        // Authentication happens only while no token is held; after that the stored token is sent
        // as is until authenticate runs again.
        if (accessToken == null) {
            authenticate();
        }
        Request.Builder request = new Request.Builder().url(url).method(method, body);
        // Request.Builder.headers replaces every header already set, so the caller's headers must
        // be applied before Authorization; header() then overrides any Authorization the caller
        // supplied.
        headers.ifPresent(request::headers);
        request.header("Authorization", "Bearer " + accessToken);
        return call(request.build());
    }

    private AuthResponseModel postAuth(String path, Map<String, String> credentials) throws RemoteServiceException {
        // Only the exact string "https" selects TLS; any other value, including "HTTPS", builds a
        // plain http URL.
        HttpUrl url = schema.equals("https")
            ? HttpBuilder.buildHttpsUrl(authHost, authPort, path)
            : HttpBuilder.buildHttpUrl(authHost, authPort, path);
        Request request = new Request.Builder().url(url)
            .post(HttpBuilder.buildJsonRequestBody(JsonObjectConverter.toJson(credentials))).build();
        // The try-with-resources closes the auth response on every path, including the non-200
        // throw.
        try (Response response = call(request)) {
            // Only 200 counts as success, so a 201 fails the same way as a 401.
            if (response.code() != 200) {
                LOG.error("Authentication failed. http status code {}", response.code());
                throw new RemoteServiceException("Authentication failed. response code is " + response.code());
            }
            // Jackson's parse exceptions extend IOException, so a malformed body lands in the
            // catch below. The RemoteServiceException thrown above is not an IOException and
            // passes through the catch unchanged.
            return JsonObjectConverter.fromJson(response.body().string(), AuthResponseModel.class);
        } catch (IOException e) {
            LOG.error("Authentication IOException {}", e.getMessage());
            throw new RemoteServiceException("Authentication IOException " + e.getMessage());
        }
    }

    /**
     * Only transport failures throw here; a response with any HTTP status is returned as it is,
     * and checking the status is left to the caller.
     */
    private Response call(Request request) throws RemoteServiceException {
        try {
            return httpClient.newCall(request).execute();
        } catch (IOException e) {
            LOG.error("{} {} IOException {}", request.method(), request.url(), e.getMessage());
            throw new RemoteServiceException("IOException " + e.getMessage());
        }
    }
}
