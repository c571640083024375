/*
 * Configures keychain clients. builder() returns a fresh builder whose fluent setters each store
 * one value and return the same builder, so calls chain in any order. build() passes the
 * connection, credential, cache and determinism settings to a KeychainClient, and buildAsync()
 * wraps such a client in an AsyncKeychainClient with the thread pool size. The tokenizer factories
 * read no builder state.
 */
package co.talvinia.sdk.keychain;

import co.talvinia.sdk.keychain.client.AsyncKeychainClient;
import co.talvinia.sdk.keychain.client.KeychainClient;
import co.talvinia.sdk.keychain.client.KeychainTokenizer;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class KeychainSdk {

    /**
     * Copied into each new builder; unless overridden, a client gets a cache size of 5000 and an
     * expiry of 3600 seconds.
     */
    static final long DEFAULT_CACHE_SIZE = 5000;
    static final long DEFAULT_CACHE_EXPIRE_SECONDS = 3600;
    /**
     * Read only by buildAsync; build() does not pass it on.
     */
    static final int DEFAULT_THREAD_POOL_SIZE = 10;

    /**
     * Mutable and unsynchronized. Each build call reads the current fields, so one builder can
     * produce several clients, and later setter calls affect only later builds.
     */
    public static class KeychainSdkBuilder {
        /**
         * The default port 443 matches the https default, so changing the schema alone leaves the
         * port unchanged.
         */
        private String schema = "https";
        private String version = "v2";
        /**
         * The hosts, service name and password stay null until set, and authPort stays 0; build()
         * checks none of them.
         */
        private String keychainHost;
        private int keychainPort = 443;
        private String authHost;
        private int authPort;
        private String serviceName;
        private String servicePassword;
        /**
         * Stays null unless serviceKey(...) is called, and that method refuses null.
         */
        private String serviceKey = null;
        private boolean isDeterministic;
        private long cacheSize = DEFAULT_CACHE_SIZE;
        private long cacheExpireInSeconds = DEFAULT_CACHE_EXPIRE_SECONDS;
        private int threadPoolSize = DEFAULT_THREAD_POOL_SIZE;

        KeychainSdkBuilder() {
        }

        public KeychainSdkBuilder schema(String schema) {
            this.schema = schema;
            return this;
        }

        public KeychainSdkBuilder v1() {
            this.version = "v1";
            return this;
        }

        public KeychainSdkBuilder v2() {
            this.version = "v2";
            return this;
        }

        @Nonnull
        public KeychainSdkBuilder keychainHost(String keychainHost) {
            this.keychainHost = keychainHost;
            return this;
        }

        public KeychainSdkBuilder keychainPort(int keychainPort) {
            this.keychainPort = keychainPort;
            return this;
        }

        @Nonnull
        public KeychainSdkBuilder authHost(String authHost) {
            this.authHost = authHost;
            return this;
        }

        @Nonnull
        public KeychainSdkBuilder authPort(int authPort) {
            this.authPort = authPort;
            return this;
        }

        @Nonnull
        public KeychainSdkBuilder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        @Nonnull
        public KeychainSdkBuilder servicePassword(String servicePassword) {
            this.servicePassword = servicePassword;
            return this;
        }

        public KeychainSdkBuilder serviceKey(String serviceKey) {
            // Guava's checkNotNull throws NullPointerException on null.
            Preconditions.checkNotNull(serviceKey);
            this.serviceKey = serviceKey;
            return this;
        }

        public KeychainSdkBuilder cacheSize(long cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public KeychainSdkBuilder cacheExpireInSeconds(long cacheExpireInSeconds) {
            this.cacheExpireInSeconds = cacheExpireInSeconds;
            return this;
        }

        public KeychainSdkBuilder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public KeychainSdkBuilder isDeterministic(boolean isDeterministic) {
            this.isDeterministic = isDeterministic;
            return this;
        }

        public KeychainClient build() {
            return new KeychainClient(schema, version, keychainHost, keychainPort,
                authHost, authPort, serviceName, servicePassword, serviceKey,
                cacheSize, cacheExpireInSeconds, isDeterministic);
        }

        /**
         * This builds its own KeychainClient rather than calling build(), so both argument lists
         * must be kept in step.
         */
        public AsyncKeychainClient buildAsync() {
            return new AsyncKeychainClient(new KeychainClient(schema, version, keychainHost, keychainPort,
                authHost, authPort, serviceName, servicePassword, serviceKey,
                cacheSize, cacheExpireInSeconds, isDeterministic), this.threadPoolSize);
        }

        /**
         * The three tokenizer factories differ only in TokenizerType and take key and tweak
         * directly.
         */
        public KeychainTokenizer buildDigitsTokenizer(String key, String tweak) {
            return new KeychainTokenizer(key, tweak, KeychainTokenizer.TokenizerType.DIGITS);
        }

        public KeychainTokenizer buildDigitsCharTokenizer(String key, String tweak) {
            return new KeychainTokenizer(key, tweak, KeychainTokenizer.TokenizerType.DIGITS_CHARACTER_ALL);
        }

        public KeychainTokenizer buildDigitsLowerCharTokenizer(String key, String tweak) {
            return new KeychainTokenizer(key, tweak, KeychainTokenizer.TokenizerType.DIGITS_CHARACTER_LOWERCASE);
        }
    }

    public static KeychainSdkBuilder builder() {
        return new KeychainSdkBuilder();
    }


}
