/*
 * Stand-in for the Keychain service and its auth service, which this project cannot have. It serves
 * the paths the SDK calls, for the tests and the example, and keeps users, keys and data controls
 * in memory. It is not the real service.
 */
package co.talvinia.stub;

import co.talvinia.cerberus.restmodel.account.AuthResponseModel;
import co.talvinia.keychain.proto.Keychain;
import co.talvinia.keychain.restmodel.category.ConsentCategoryModel;
import co.talvinia.keychain.restmodel.user.DataControlModel;
import co.talvinia.keychain.restmodel.user.UserCreateModel;
import co.talvinia.keychain.restmodel.user.UserDataControlModel;
import co.talvinia.keychain.restmodel.user.UserStatisticsModel;
import co.talvinia.sdk.restapi.util.JsonObjectConverter;
import co.talvinia.security.crypto.AesGcmHandlerV1;
import co.talvinia.security.key.Key;
import co.talvinia.security.key.KeySpec;

import com.google.common.base.Splitter;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the auth and keychain paths on one loopback port. With a keystore it serves TLS, and the
 * keychain paths then sit under proxy-keychain/ as behind the API gateway.
 */
public class KeychainStubServer {
    private static final Logger LOG = LoggerFactory.getLogger(KeychainStubServer.class);

    private static final String AUTH_ENTRY = "api/v1/auth/";
    private static final String PROXY_ENTRY = "proxy-keychain/";
    private static final Pattern KEYCHAIN_PATH = Pattern.compile("api/v[12]/(.+)");
    private static final Pattern USER_PATH = Pattern.compile("users/([^/]+)/(datacontrols|suspensions)");
    private static final List<ConsentCategoryModel> CATEGORIES = List.of(
        new ConsentCategoryModel(1, "DEFAULT"),
        new ConsentCategoryModel(2, "MARKETING"),
        new ConsentCategoryModel(3, "ANALYTICS"));
    private static final int KEY_LENGTH = 32;
    private static final long KEY_GENERATION = 1;

    private final HttpServer server;
    private final boolean tls;
    private final String serviceName;
    private final String servicePassword;
    private final byte[] serviceKey;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, User> users = new HashMap<>();
    private final AesGcmHandlerV1 cipherHandler = new AesGcmHandlerV1();
    private final SecureRandom random = new SecureRandom();

    /**
     * One user: whether soft-deleted, and a key and a suspension flag per category id.
     */
    private static final class User {
        private boolean deleted;
        private final Map<Integer, byte[]> keys = new HashMap<>();
        private final Map<Integer, Boolean> suspended = new HashMap<>();
    }

    private record Reply(int status, byte[] body, String contentType) {
    }

    /**
     * @param port             0 takes a free port
     * @param keystore         PKCS12 keystore for TLS, or null for plain http
     * @param keystorePassword its password
     */
    public KeychainStubServer(int port, String serviceName, String servicePassword, String serviceKey,
        String keystore, String keystorePassword) throws IOException, GeneralSecurityException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        this.tls = keystore != null;
        if (tls) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, keystorePassword)));
            this.server = httpsServer;
        } else {
            this.server = HttpServer.create(address, 0);
        }
        this.server.createContext("/", this::handle);
        this.serviceName = serviceName;
        this.servicePassword = servicePassword;
        this.serviceKey = serviceKey.getBytes();
    }

    /**
     * Settings are system properties: keychain.port (8080), keychain.serviceName,
     * keychain.servicePassword, keychain.serviceKey, keychain.keystore and keychain.keystorePassword.
     */
    public static void main(String[] args) throws Exception {
        KeychainStubServer stub = new KeychainStubServer(Integer.getInteger("keychain.port", 8080),
            System.getProperty("keychain.serviceName", "example-service"),
            System.getProperty("keychain.servicePassword", "example-password"),
            System.getProperty("keychain.serviceKey", "example-service-key"),
            System.getProperty("keychain.keystore"),
            System.getProperty("keychain.keystorePassword"));
        LOG.info("Keychain stand-in listening on {} port {}", stub.tls ? "https" : "http", stub.start());
    }

    /**
     * @return the port it listens on
     */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext sslContext(String keystore, String password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Bad request {} {}: {}", exchange.getRequestMethod(), exchange.getRequestURI(), e.toString());
            reply = status(400);
        }
        if (reply.body() == null) {
            exchange.sendResponseHeaders(reply.status(), -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            exchange.sendResponseHeaders(reply.status(), reply.body().length);
            exchange.getResponseBody().write(reply.body());
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.startsWith(AUTH_ENTRY) && method.equals("POST")) {
            return authenticate(path.substring(AUTH_ENTRY.length()), body);
        }
        if (tls) {
            if (!path.startsWith(PROXY_ENTRY)) {
                return status(404);
            }
            path = path.substring(PROXY_ENTRY.length());
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            return status(401);
        }
        Matcher keychainPath = KEYCHAIN_PATH.matcher(path);
        if (!keychainPath.matches()) {
            return status(404);
        }
        String userId = exchange.getRequestHeaders().getFirst("user-id");
        synchronized (users) {
            switch (method + " " + keychainPath.group(1)) {
                case "GET consentcategories":
                    return json(CATEGORIES);
                case "HEAD users/user":
                    return status(activeUser(userId) == null ? 404 : 200);
                case "POST users/user":
                    if (activeUser(userId) != null) {
                        return status(409);
                    }
                    createUser(userId);
                    return status(200);
                case "POST users/users":
                    JsonObjectConverter.fromJson(new String(body, StandardCharsets.UTF_8), UserCreateModel.class)
                        .getUserIds().stream().filter(id -> activeUser(id) == null).forEach(this::createUser);
                    return status(200);
                case "DELETE users/user/soft":
                    Optional.ofNullable(users.get(userId)).ifPresent(user -> user.deleted = true);
                    return status(users.containsKey(userId) ? 200 : 404);
                case "DELETE users/user/hard":
                    return status(users.remove(userId) == null ? 404 : 200);
                case "GET users/license":
                    long deleted = users.values().stream().filter(user -> user.deleted).count();
                    return json(new UserStatisticsModel(users.size() - deleted, deleted));
                case "POST keys/key":
                    return consentKeys(Keychain.ConsentKeyRequest.parseFrom(body));
                case "POST crypto/encrypt":
                    return crypto(Keychain.CryptoRequest.parseFrom(body), true);
                case "POST crypto/decrypt":
                    return crypto(Keychain.CryptoRequest.parseFrom(body), false);
                default:
                    return dataControls(method, keychainPath.group(1), exchange.getRequestURI().getRawQuery());
            }
        }
    }

    private Reply authenticate(String endpoint, byte[] body) throws IOException {
        Map<?, ?> credentials = JsonObjectConverter.fromJson(new String(body, StandardCharsets.UTF_8), Map.class);
        if (!endpoint.equals("service") && !(endpoint.equals("user") && credentials.get("userId") != null)) {
            return status(404);
        }
        if (!serviceName.equals(credentials.get("serviceName"))
            || !servicePassword.equals(credentials.get("servicePassword"))) {
            return status(401);
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return json(new AuthResponseModel(token));
    }

    /**
     * GET datacontrols, or PUT suspensions with the suspended and categoryId query parameters.
     */
    private Reply dataControls(String method, String endpoint, String query) {
        Matcher userPath = USER_PATH.matcher(endpoint);
        if (!userPath.matches() || !method.equals(userPath.group(2).equals("suspensions") ? "PUT" : "GET")) {
            return status(404);
        }
        User user = activeUser(userPath.group(1));
        if (user == null) {
            return status(404);
        }
        if (method.equals("PUT")) {
            Map<String, String> parameters = Splitter.on('&').withKeyValueSeparator('=').split(query);
            Optional<ConsentCategoryModel> category = CATEGORIES.stream()
                .filter(c -> String.valueOf(c.getConsentCategoryId()).equals(parameters.get("categoryId")))
                .findAny();
            if (category.isEmpty()) {
                return status(404);
            }
            user.suspended.put(category.get().getConsentCategoryId(), Boolean.parseBoolean(parameters.get("suspended")));
        }
        Set<DataControlModel> controls = CATEGORIES.stream()
            .map(c -> new DataControlModel(c.getConsentCategoryId(), c.getTitle(), true, false,
                user.suspended.get(c.getConsentCategoryId())))
            .collect(Collectors.toSet());
        return json(new UserDataControlModel(userPath.group(1), controls));
    }

    private Reply consentKeys(Keychain.ConsentKeyRequest request) {
        if (!Arrays.equals(serviceKey, request.getServiceKey().toByteArray())) {
            return status(403);
        }
        User user = activeUser(request.getUserId());
        if (user == null) {
            return status(404);
        }
        Keychain.ConsentKeyResponse.Builder response = Keychain.ConsentKeyResponse.newBuilder();
        CATEGORIES.forEach(category -> response.addKeys(Keychain.ConsentKey.newBuilder()
            .setKeyCategory(category.getTitle())
            .setKeyGeneration(KEY_GENERATION)
            .setKey(ByteString.copyFrom(user.keys.get(category.getConsentCategoryId())))));
        return protobuf(response.build().toByteArray());
    }

    private Reply crypto(Keychain.CryptoRequest request, boolean encrypt) {
        if (!Arrays.equals(serviceKey, request.getServiceKey().toByteArray())) {
            return status(403);
        }
        User user = activeUser(request.getUserId());
        Optional<ConsentCategoryModel> category = CATEGORIES.stream()
            .filter(c -> c.getTitle().equals(request.getConsentCategory()))
            .findAny();
        if (user == null || category.isEmpty()) {
            return status(404);
        }
        Key key = Key.from(new KeySpec(category.get().getTitle(), (byte) KEY_GENERATION),
            user.keys.get(category.get().getConsentCategoryId()));
        byte[] data = request.getData().toByteArray();
        try {
            byte[] result = encrypt ? cipherHandler.encrypt(data, key) : cipherHandler.decrypt(data, key);
            return protobuf(Keychain.CryptoResponse.newBuilder().setData(ByteString.copyFrom(result)).build()
                .toByteArray());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return status(400);
        }
    }

    /**
     * A fresh user gets a random key per category, and no category suspended.
     */
    private void createUser(String userId) {
        User user = new User();
        CATEGORIES.forEach(category -> {
            byte[] key = new byte[KEY_LENGTH];
            random.nextBytes(key);
            user.keys.put(category.getConsentCategoryId(), key);
            user.suspended.put(category.getConsentCategoryId(), false);
        });
        users.put(userId, user);
    }

    private User activeUser(String userId) {
        User user = userId == null ? null : users.get(userId);
        return user == null || user.deleted ? null : user;
    }

    private static Reply status(int status) {
        return new Reply(status, null, null);
    }

    private static Reply json(Object model) {
        return new Reply(200, JsonObjectConverter.toJson(model).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static Reply protobuf(byte[] message) {
        return new Reply(200, message, "application/x-protobuf");
    }
}
