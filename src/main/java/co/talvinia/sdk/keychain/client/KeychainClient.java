/*
 * A client for a remote keychain service. It manages users, reads consent categories and per-user
 * data controls, toggles suspensions, encrypts and decrypts data on the server, and caches each
 * user's consent keys. Every call goes through one RestClient built from the auth host and the
 * service credentials. URLs come from builders inherited from BaseKeychainClient. Each request
 * opens its Response in try-with-resources so the body is closed on every path. A non-2xx status
 * is logged and turned into a RemoteServiceException. An IOException while reading or parsing the
 * body is wrapped the same way. Consent keys are fetched lazily through a size- and time-bounded
 * cache, and the KeychainEncryptor handed out by getEncryptor is built around this client.
 */
package co.talvinia.sdk.keychain.client;

import co.talvinia.cerberus.restmodel.account.AuthResponseModel;
import co.talvinia.keychain.proto.Keychain;
import co.talvinia.keychain.restmodel.category.ConsentCategoryModel;
import co.talvinia.keychain.restmodel.key.ConsentKeyModel;
import co.talvinia.keychain.restmodel.key.UserConsentKeyModel;
import co.talvinia.keychain.restmodel.user.UserCreateModel;
import co.talvinia.keychain.restmodel.user.UserDataControlModel;
import co.talvinia.keychain.restmodel.user.UserStatisticsModel;
import co.talvinia.sdk.restapi.exception.RemoteServiceException;
import co.talvinia.sdk.restapi.rest.RestClient;
import co.talvinia.sdk.restapi.util.HttpBuilder;
import co.talvinia.sdk.restapi.util.JsonObjectConverter;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies the keychain host and port to the base class through the overridden getters, and adds
 * the authenticated HTTP operations on top.
 */
public class KeychainClient
    extends BaseKeychainClient {
    private static final Logger LOG = LoggerFactory.getLogger(KeychainClient.class);

    private String keychainHost;
    private int keychainPort;
    /**
     * Sent as raw bytes in every encrypt, decrypt and consent-key request. It may be null at
     * construction, in which case only the methods that never call Preconditions.checkNotNull on
     * it can succeed.
     */
    private String serviceKey;

    private RestClient restClient;
    private KeychainEncryptor keychainEncryptor;
    /**
     * Keyed by user id; each value holds all consent keys the server returned for that user at
     * load time.
     */
    private LoadingCache<String, UserConsentKeyModel> consentKeyCache;

    public KeychainClient(String schema,
        String version,
        String keychainHost,
        int keychainPort,
        String authHost,
        int authPort,
        String serviceName,
        String servicePassword,
        String serviceKey,
        long keyCacheSize,
        long keyCacheExpireInSeconds,
        boolean isDeterministic) {
        super(schema, version);
        this.keychainHost = keychainHost;
        this.keychainPort = keychainPort;
        this.serviceKey = serviceKey;

        // Authentication targets authHost and authPort, while the keychain host and port are kept
        // only in fields and exposed through the getters below.
        this.restClient = new RestClient(schema, authHost, authPort, serviceName, servicePassword);
        // The encryptor receives this client before consentKeyCache is assigned on the next
        // statement.
        this.keychainEncryptor = new KeychainEncryptor(this, isDeterministic);
        // For example, keyCacheSize 1000 and keyCacheExpireInSeconds 300 keep up to about 1000
        // users' keys. Any entry older than 300 seconds since it was loaded is fetched again on
        // its next lookup.
        this.consentKeyCache = Caffeine.newBuilder()
            .maximumSize(keyCacheSize)
            .expireAfterWrite(keyCacheExpireInSeconds, TimeUnit.SECONDS)
            .build(userId -> reloadUserConsentKey(userId));
    }

    /**
     * Synchronized on this instance, so authenticate and authenticateForUser never run
     * concurrently with each other; the request methods are not synchronized.
     */
    public synchronized AuthResponseModel authenticate()
        throws RemoteServiceException {
        return restClient.authenticate();
    }

    public synchronized AuthResponseModel authenticateForUser(String userId)
        throws RemoteServiceException {
        return restClient.authenticateForUser(userId);
    }

    public KeychainEncryptor getEncryptor() {
        return keychainEncryptor;
    }

    public List<ConsentCategoryModel> getCategories()
        throws RemoteServiceException {
        // Optional.empty() means no extra headers beyond what RestClient adds itself.
        try (
            Response response = restClient.get(getConsentCategoryUrl(), Optional.empty())) {
            if (!response.isSuccessful()) {
                LOG.error("getCategories failed. http status code {}", response.code());
                throw new RemoteServiceException("Failed in getCategories. status code " + response.code());
            }
            // The body is read as a JSON array and mapped element by element to
            // ConsentCategoryModel.
            return JsonObjectConverter.fromJsonToList(response.body().string(), ConsentCategoryModel.class);
        } catch (IOException e) {
            LOG.error("getCategories IOException " + e.getMessage());
            throw new RemoteServiceException("IOException " + e.getMessage());
        }
    }

    public boolean hasUser(String userId)
        throws RemoteServiceException {
        // Uses HEAD with the user id in a header, so existence is decided by status code alone.
        try (Response response = restClient
            .head(getUserExistenceCheckUrl(), Optional.of(buildUserIdHeader(userId)))) {
            if (response.isSuccessful()) {
                return true;
            }
            // A 2xx status means the user exists, 404 means absent, and any other status is an
            // error.
            if (response.code() != 404) {
                LOG.error("Check user existence failed.  Response code is: {}", response.code());
                throw new RemoteServiceException("Check user existence failed. Response code is " + response.code());
            }

            LOG.info("User not exists");
            return false;
        } catch (RemoteServiceException ex) {
            LOG.error("Check user existence failed. Retry failure.");
            throw new RemoteServiceException("Check user existence failed. Retry failure.");
        }
    }

    public void createUser(String userId)
        throws RemoteServiceException {
        // The JSON body is built from an empty string; the user to create is identified only by
        // the user-id header.
        try (Response response = restClient.post(getUserCreateUrl(),
            HttpBuilder.buildJsonRequestBody(""),
            Optional.of(buildUserIdHeader(userId)))) {

            if (!response.isSuccessful()) {
                LOG.error("Create user failed. http status code {}", response.code());
                throw new RemoteServiceException("Failed in create user. response code is " + response.code());
            }
        }
    }

    public void createUsers(Set<String> userIds)
        throws RemoteServiceException {
        // The ids travel in the JSON body instead of a header, and because they come as a Set a
        // duplicate id is sent only once.
        UserCreateModel userCreateModel = new UserCreateModel(userIds);
        try (Response response = restClient.post(getUserBatchCreateUrl(),
            HttpBuilder.buildJsonRequestBody(JsonObjectConverter.toJson(userCreateModel)),
            Optional.empty())) {

            if (!response.isSuccessful()) {
                LOG.error("Batch create user failed. http status code {}", response.code());
                throw new RemoteServiceException("Failed in batch create user. response code is " + response.code());
            }
        }
    }

    public void deleteUser(String userId, boolean hardDelete)
        throws RemoteServiceException {
        // The hardDelete flag only chooses the endpoint; headers and handling are identical for
        // both kinds of delete.
        HttpUrl url = hardDelete ? getUserHardDeleteUrl() : getUserSoftDeleteUrl();
        // The third argument passes a null request body.
        try (Response response = restClient.delete(url, Optional.of(buildUserIdHeader(userId)), null)) {
            if (!response.isSuccessful()) {
                LOG.error("deleteUser failed. http status code {}", response.code());
                throw new RemoteServiceException("Failed in delete user. response code is " + response.code());
            }
        }
    }

    public long getUserCount()
        throws RemoteServiceException {
        try (Response response = restClient.get(getUserLicenseUrl(), Optional.empty())) {
            if (!response.isSuccessful()) {
                LOG.error("Failed to get user count. response code is {}", response.code());
                throw new RemoteServiceException("Failed in get user count. response code is " + response.code());
            }
            // Only the user count is taken from the statistics object; other fields in the
            // response are discarded.
            UserStatisticsModel userStatisticsModel =
                JsonObjectConverter.fromJson(response.body().string(), UserStatisticsModel.class);
            return userStatisticsModel.getUserCount();
        } catch (IOException e) {
            LOG.error("Get user count IOException {}", e.getMessage());
            throw new RemoteServiceException("IOException in get user count");
        }
    }

    public UserDataControlModel getUserDataControl(String userId)
        throws RemoteServiceException {
        // Here the user id is carried in the URL rather than in the user-id header.
        HttpUrl url = buildGetDataControlsUrl(userId);

        try (Response response = restClient.get(url, Optional.empty())) {
            if (!response.isSuccessful()) {
                LOG.error("Failed to get user suspension for {}. response code is {}", userId, response.code());
                throw new RemoteServiceException(
                    "Failed to get user suspension. response code is " + response.code());
            }

            return JsonObjectConverter.fromJson(response.body().string(), UserDataControlModel.class);
        } catch (IOException e) {
            LOG.error("Get user suspension IOException {}", e.getMessage());
            throw new RemoteServiceException("IOException in get user suspension");
        }
    }

    public UserDataControlModel setUserSuspension(String userId, Integer categoryId, boolean suspended)
        throws RemoteServiceException {
        // The user, category and new suspended flag are all encoded in the URL, and the PUT body
        // is empty. The method returns the data-control state the server sends back after the
        // change.
        HttpUrl url = buildSetSuspensionUrl(userId, categoryId, suspended);

        try (Response response = restClient.put(url, HttpBuilder.buildJsonRequestBody(""), Optional.empty())) {
            if (!response.isSuccessful()) {
                LOG.error("Failed to set user suspension for {}. response code is {}", userId, response.code());
                throw new RemoteServiceException(
                    "Failed to set user suspension. response code is " + response.code());
            }
            return JsonObjectConverter.fromJson(response.body().string(), UserDataControlModel.class);
        } catch (IOException e) {
            LOG.error("Set user suspension IOException {}", e.getMessage());
            throw new RemoteServiceException("IOException in set user suspension");
        }
    }

    public byte[] encrypt(String userId, String category, byte[] plainText)
        throws RemoteServiceException {
        // Fails with NullPointerException before any request is built when no service key was
        // configured.
        Preconditions.checkNotNull(serviceKey);
        // The service key string is turned into bytes with the platform default charset and sent
        // alongside the user, category and plaintext in one protobuf message.
        Keychain.CryptoRequest cryptoRequest = Keychain.CryptoRequest.newBuilder()
            .setUserId(userId)
            .setConsentCategory(category)
            .setServiceKey(ByteString.copyFrom(serviceKey.getBytes()))
            .setData(ByteString.copyFrom(plainText))
            .build();

        try (Response response = restClient.post(getCryptoEncryptUrl(),
            HttpBuilder.buildProtobufRequestBody(cryptoRequest.toByteArray()),
            Optional.empty())) {
            if (!response.isSuccessful()) {
                LOG.error("encrypt failed. http status code {}", response.code());
                throw new RemoteServiceException("Failed in encrypt plain text. response code is " + response.code());
            }
            // The response body is a protobuf CryptoResponse, and only its data field, the
            // ciphertext, is returned.
            Keychain.CryptoResponse cryptoResponse = Keychain.CryptoResponse.parseFrom(response.body().bytes());
            return cryptoResponse.getData().toByteArray();
        } catch (IOException e) {
            LOG.error("encrypt IOException {}", e.getMessage());
            throw new RemoteServiceException("encrypt IOException " + e.getMessage());
        }
    }

    /**
     * Mirrors encrypt against the decrypt endpoint; the request carries the ciphertext and the
     * response's data field is the plaintext.
     */
    public byte[] decrypt(String userId, String category, byte[] encryptText)
        throws RemoteServiceException {
        Preconditions.checkNotNull(serviceKey);
        Keychain.CryptoRequest cryptoRequest = Keychain.CryptoRequest.newBuilder()
            .setUserId(userId)
            .setConsentCategory(category)
            .setServiceKey(ByteString.copyFrom(serviceKey.getBytes()))
            .setData(ByteString.copyFrom(encryptText))
            .build();

        try (Response response = restClient.post(getCryptoDecryptUrl(),
            HttpBuilder.buildProtobufRequestBody(cryptoRequest.toByteArray()),
            Optional.empty())) {
            if (!response.isSuccessful()) {
                LOG.error("decrypt failed. http status code {}", response.code());
                throw new RemoteServiceException("Failed in decrypt text. response code is " + response.code());
            }
            Keychain.CryptoResponse cryptoResponse = Keychain.CryptoResponse.parseFrom(response.body().bytes());
            return cryptoResponse.getData().toByteArray();
        } catch (IOException e) {
            LOG.error("decrypt IOException {}", e.getMessage());
            throw new RemoteServiceException("decrypt IOException " + e.getMessage());
        }
    }

    @Override
    public String getKeychainHost() {
        return keychainHost;
    }

    @Override
    public int getKeychainPort() {
        return keychainPort;
    }

    /**
     * On a miss or an expired entry, the cache calls reloadUserConsentKey for that user, and the
     * caller waits for it. Concurrent lookups of the same user share a single load.
     */
    UserConsentKeyModel getUserConsentKey(String userId)
        throws RemoteServiceException {
        return consentKeyCache.get(userId);
    }

    /**
     * Removing the entry makes the next getUserConsentKey for that user fetch fresh keys from the
     * server.
     */
    private void invalidateCacheConsentKey(String userId) {
        consentKeyCache.invalidate(userId);
    }

    /**
     * The cache's loader. It posts a protobuf ConsentKeyRequest with the user id both in the
     * message and in the user-id header, then converts the protobuf reply into a
     * UserConsentKeyModel.
     */
    private UserConsentKeyModel reloadUserConsentKey(String userId)
        throws RemoteServiceException {
        Preconditions.checkNotNull(serviceKey);
        Keychain.ConsentKeyRequest consentKeyRequest = Keychain.ConsentKeyRequest.newBuilder()
            .setUserId(userId)
            .setServiceKey(ByteString.copyFrom(serviceKey.getBytes()))
            .build();

        try (Response response = restClient.post(getConsentKeyUrl(),
            HttpBuilder.buildProtobufRequestBody(consentKeyRequest.toByteArray()),
            Optional.of(buildUserIdHeader(userId)))) {
            if (!response.isSuccessful()) {
                LOG.error("Get user consent key failed. http status code {}", response.code());
                throw new RemoteServiceException("Failed in get user consent key. response code is "
                    + response.code());
            }

            Keychain.ConsentKeyResponse consentKeyResponse =
                Keychain.ConsentKeyResponse.parseFrom(response.body().bytes());
            // Each returned key becomes a ConsentKeyModel of category, generation and raw key
            // bytes. They are collected into a Set, so the server's ordering is not kept.
            Set<ConsentKeyModel> keys = consentKeyResponse.getKeysList().stream()
                .map(dk -> new ConsentKeyModel(dk.getKeyCategory(),
                    dk.getKeyGeneration(),
                    dk.getKey().toByteArray()))
                .collect(Collectors.toSet());

            UserConsentKeyModel userConsentKey = new UserConsentKeyModel();
            userConsentKey.setUserId(userId);
            userConsentKey.setKeys(keys);

            return userConsentKey;
        } catch (IOException e) {
            LOG.error("getUserConsentKey IOException {}", e.getMessage());
            throw new RemoteServiceException("getUserConsentKey IOException " + e.getMessage());
        }
    }

    /**
     * Builds the single user-id header that hasUser, createUser, deleteUser and
     * reloadUserConsentKey use to name the target user.
     */
    private Headers buildUserIdHeader(String userId) {
        return HttpBuilder.buildHttpHeaders(ImmutableMap.<String, String> builder()
            .put("user-id", userId)
            .build());
    }
}
