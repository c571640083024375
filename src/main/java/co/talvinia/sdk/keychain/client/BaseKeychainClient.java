package co.talvinia.sdk.keychain.client;

import co.talvinia.sdk.restapi.util.HttpBuilder;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

import okhttp3.HttpUrl;

/**
 * Base class for keychain client (builder)
 */
@SuppressWarnings("ConstantConditions")
public abstract class BaseKeychainClient {

    //////////////////
    /// Configuration
    //////////////////

    private static final String PRIVACY_KEYCHAIN_PROXY = "proxy-keychain/";

    //////////////////
    /// REST API
    //////////////////

    private static final String PRIVACY_CONSENT_KEY_ENTRY = "api/v1/keys/";
    /**
     * Each "v1" in these entries is a placeholder that the constructor swaps for the configured
     * REST API version.
     */
    private static final String PRIVACY_USER_ENTRY = "api/v1/users/";
    private static final String PRIVACY_CRYPTO_ENTRY = "api/v1/crypto/";
    /**
     * No trailing slash, because this entry is used as the whole path with no endpoint appended.
     */
    private static final String PRIVACY_CONSENT_CATEGORY_ENTRY = "api/v1/consentcategories";

    /////////////////////
    /// REST API Endpoints
    /////////////////////

    // Consent Key Endpoints
    private static final String CONSENTKEY_USERKEY_ENDPOINT = "key";

    // User Endpoints
    private static final String USER_LICENSE_ENDPOINT = "license";
    private static final String USER_SUSPENSION_ENDPOINT = "suspensions";

    /**
     * Same path as USER_EXISTENCE_CHECK_ENDPOINT. Each still gets its own cached URL.
     */
    private static final String USER_CREATE_ENDPOINT = "user";
    private static final String USER_BATCH_CREATE_ENDPOINT = "users";
    private static final String USER_EXISTENCE_CHECK_ENDPOINT = "user";

    /**
     * Joined to usersEntry to give, for example, "api/v1/users/user/soft".
     */
    private static final String USER_SOFT_DELETE_ENDPOINT = "user/soft";
    private static final String USER_HARD_DELETE_ENDPOINT = "user/hard";

    private static final String USER_DATA_CONTROL_ENDPOINT = "datacontrols";

    // Crypto Endpoints
    private static final String CRYPTO_ENCRYPT_ENDPOINT = "encrypt";
    private static final String CRYPTO_DECRYPT_ENDPOINT = "decrypt";

    ////////////////////
    /// Endpoint Caches
    ////////////////////

    private final String schema, keysEntry, usersEntry, cryptoEntry, consentCategoryEntry;
    /**
     * These URLs are built on first use rather than in the constructor. getKeychainHost and
     * getKeychainPort are abstract, and a subclass's fields are not yet assigned while this
     * constructor runs. Once built, a URL keeps the host and port seen at that moment.
     */
    private Optional<HttpUrl> consentCategoryUrl, consentKeyUrl, userLicenseUrl, userCreateUrl, userBatchCreateUrl,
    userExistenceCheckUrl,userSoftDeleteUrl, userHardDeleteUrl, cryptoEncryptUrl, cryptoDecryptUrl;

    /**
     * Constructor
     * @param schema      Whether Keychain through Api-gateway (https) or direct connection (http)
     * @param restApiVersion Current Keychain REST API version
     */
    public BaseKeychainClient(final String schema, final String restApiVersion){

        this.schema = schema;

        // replaceFirst treats its first argument as a regex and the version as a replacement
        // string, so a version containing '$' or '\' is not inserted literally. With "v2",
        // "api/v1/keys/" becomes "api/v2/keys/".
        this.keysEntry = PRIVACY_CONSENT_KEY_ENTRY.replaceFirst("v1", restApiVersion);
        this.usersEntry = PRIVACY_USER_ENTRY.replaceFirst("v1", restApiVersion);
        this.cryptoEntry = PRIVACY_CRYPTO_ENTRY.replaceFirst("v1", restApiVersion);
        this.consentCategoryEntry = PRIVACY_CONSENT_CATEGORY_ENTRY.replaceFirst("v1", restApiVersion);

        // Empty marks "not built yet". Each getter fills its own field on first call.
        this.consentCategoryUrl     = Optional.empty();
        this.consentKeyUrl          = Optional.empty();

        this.userLicenseUrl         = Optional.empty();
        this.userCreateUrl          = Optional.empty();

        this.userBatchCreateUrl     = Optional.empty();
        this.userExistenceCheckUrl  = Optional.empty();

        this.userSoftDeleteUrl      = Optional.empty();
        this.userHardDeleteUrl      = Optional.empty();

        this.cryptoEncryptUrl       = Optional.empty();
        this.cryptoDecryptUrl       = Optional.empty();
    }

    /**
     * User License Endpoint Getter
     * @return User License Endpoint
     */
    protected HttpUrl getUserLicenseUrl(){
        // The URL depends only on fields that are fixed for the client's lifetime, so building it
        // twice gives the same value.
        if (!this.userLicenseUrl.isPresent()){
            synchronized (this.userLicenseUrl){
                // For example, "api/v1/users/" + "license" gives "api/v1/users/license".
                this.userLicenseUrl = Optional.of(this.buildEndpointUrl(this.usersEntry + USER_LICENSE_ENDPOINT));
            }
        }
        return this.userLicenseUrl.get();
    }

    /**
     * Consent Category Endpoint Getter
     * @return Consent Category Endpoint
     */
    protected HttpUrl getConsentCategoryUrl(){
        if (!this.consentCategoryUrl.isPresent()){
            synchronized (this.consentCategoryUrl){
                this.consentCategoryUrl = Optional.of(this.buildEndpointUrl(this.consentCategoryEntry));
            }
        }
        return this.consentCategoryUrl.get();
    }

    /**
     * User Key Endpoint Getter
     * @return User Key Endpoint
     */
    protected HttpUrl getConsentKeyUrl() {
        if (!this.consentKeyUrl.isPresent()) {
            synchronized (this.consentKeyUrl) {
                this.consentKeyUrl = Optional.of(this.buildEndpointUrl(this.keysEntry + CONSENTKEY_USERKEY_ENDPOINT));
            }
        }
        return this.consentKeyUrl.get();
    }

    /**
     * User Existence Check Endpoint Getter
     * @return User Existence Check Endpoint
     */
    protected HttpUrl getUserExistenceCheckUrl(){
        if (!this.userExistenceCheckUrl.isPresent()){
            synchronized (this.userExistenceCheckUrl){
                this.userExistenceCheckUrl = Optional.of(this.buildEndpointUrl(this.usersEntry + USER_EXISTENCE_CHECK_ENDPOINT));
            }
        }
        return this.userExistenceCheckUrl.get();
    }

    /**
     * User Creation Endpoint Getter
     * @return User Creation Endpoint
     */
    protected HttpUrl getUserCreateUrl(){
        if (!this.userCreateUrl.isPresent()){
            synchronized (this.userCreateUrl){
                this.userCreateUrl = Optional.of(this.buildEndpointUrl(this.usersEntry + USER_CREATE_ENDPOINT));
            }
        }
        return this.userCreateUrl.get();
    }

    /**
     *  User Batch Creation Endpoint Getter
     * @return User Batch Endpoint Endpoint
     */
    protected HttpUrl getUserBatchCreateUrl(){
        if (!this.userBatchCreateUrl.isPresent()){
            synchronized (this.userBatchCreateUrl){
                this.userBatchCreateUrl = Optional.of(this.buildEndpointUrl(this.usersEntry + USER_BATCH_CREATE_ENDPOINT));
            }
        }
        return this.userBatchCreateUrl.get();
    }

    /**
     * User Soft Delete Endpoint Getter
     * @return User Soft Delete Endpoint
     */
    protected HttpUrl getUserSoftDeleteUrl(){
        if (!this.userSoftDeleteUrl.isPresent()){
            synchronized (this.userSoftDeleteUrl){
                this.userSoftDeleteUrl = Optional.of(this.buildEndpointUrl(this.usersEntry + USER_SOFT_DELETE_ENDPOINT));
            }
        }
        return this.userSoftDeleteUrl.get();
    }

    /**
     * User Hard Delete Endpoint Getter
     * @return User Hard Delete Endpoint
     */
    protected HttpUrl getUserHardDeleteUrl(){
        if (!this.userHardDeleteUrl.isPresent()){
            synchronized (this.userHardDeleteUrl){
                this.userHardDeleteUrl = Optional.of(this.buildEndpointUrl(this.usersEntry + USER_HARD_DELETE_ENDPOINT));
            }
        }
        return this.userHardDeleteUrl.get();
    }

    /**
     * Encrypt Endpoint Getter
     * @return Encrypt Endpoint
     */
    protected HttpUrl getCryptoEncryptUrl(){
        if (!this.cryptoEncryptUrl.isPresent()){
            synchronized (this.cryptoEncryptUrl){
                this.cryptoEncryptUrl = Optional.of(this.buildEndpointUrl(this.cryptoEntry + CRYPTO_ENCRYPT_ENDPOINT));
            }
        }
        return this.cryptoEncryptUrl.get();
    }

    /**
     * Decrypt Endpoint Getter
     * @return Decrypt Endpoint
     */
    protected HttpUrl getCryptoDecryptUrl(){
        if (!this.cryptoDecryptUrl.isPresent()){
            synchronized (this.cryptoDecryptUrl){
                this.cryptoDecryptUrl = Optional.of(this.buildEndpointUrl(this.cryptoEntry + CRYPTO_DECRYPT_ENDPOINT));
            }
        }
        return this.cryptoDecryptUrl.get();
    }

    /**
     * Builds full endpoint url for getDataControls method
     * @param userID User ID
     * @return Formed URL
     */
    protected HttpUrl buildGetDataControlsUrl(final String userID){
        // This URL is rebuilt on every call and not cached, because it embeds the user ID. For
        // user "u1" the path is "api/v1/users/u1/datacontrols".
        return buildEndpointUrl(usersEntry + userID + '/' + USER_DATA_CONTROL_ENDPOINT);
    }

    /**
     * Builds full endpoint url for setSuspension method
     * @param userID Unique user ID
     * @param categoryId Consent Category ID
     * @param suspended Set whether the user will be "suspended" for the queried category
     * @return Formed URL
     */
    protected HttpUrl buildSetSuspensionUrl(final String userID, final Integer categoryId, final boolean suspended) {
        // String.valueOf on a null categoryId yields the text "null", not a null value, so
        // ImmutableMap.of accepts it and the parameter is sent as categoryId=null.
        return buildEndpointUrl(
                usersEntry + userID + '/' + USER_SUSPENSION_ENDPOINT,
                ImmutableMap.of(
                        "suspended", String.valueOf(suspended),
                        "categoryId", String.valueOf(categoryId)
                ));
    }

    //////////////////////
    /// Utility Methods
    //////////////////////

    /**
     * Return http(s) url considering proxy-keychain + full endpoint
     * @param endpoint Endpoint + version + specific
     * @return HttpUrl
     */
    private HttpUrl buildEndpointUrl(final String endpoint){

        // The check is exact and case-sensitive. Only "https" goes through the proxy prefix,
        // giving "proxy-keychain/api/v1/users/license". Any other value, including "HTTPS", builds
        // a plain http URL with no prefix. A null schema throws NullPointerException here.
        if (this.schema.equals("https")){
            return HttpBuilder.buildHttpsUrl(this.getKeychainHost(), this.getKeychainPort(), PRIVACY_KEYCHAIN_PROXY + endpoint);
        }
        return HttpBuilder.buildHttpUrl(this.getKeychainHost(), this.getKeychainPort(), endpoint);
    }

    /**
     * Return http(s) url considering proxy-keychain + full endpoint w/ parameters
     * @param endpoint Endpoint + version + specific
     * @param params   Request Parameters
     * @return HttpUrl
     */
    private HttpUrl buildEndpointUrl(final String endpoint, Map<String, String> params){

        // Same schema rule as the single-argument overload. Here the parameters are also passed on
        // to the URL builder.
        if (this.schema.equals("https")) {
            return HttpBuilder.buildHttpsUrl(
                    this.getKeychainHost(), this.getKeychainPort(), PRIVACY_KEYCHAIN_PROXY + endpoint, params
            );
        }
        return HttpBuilder.buildHttpUrl(
                this.getKeychainHost(), this.getKeychainPort(), endpoint, params
        );
    }

    //////////////////
    /// Abstract Methods
    //////////////////

    public abstract String getKeychainHost();

    /**
     * Called on every URL build, including each data-control and suspension request, so
     * implementations should return stable values that are ready before the first request.
     */
    public abstract int getKeychainPort();
}
