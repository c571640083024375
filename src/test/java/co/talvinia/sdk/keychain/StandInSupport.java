package co.talvinia.sdk.keychain;

import co.talvinia.stub.KeychainStubServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts a fresh stand-in Keychain and auth service on a free loopback port for each test, and
 * hands out builders pointed at it.
 */
abstract class StandInSupport {

    static final String SERVICE_NAME = "test-service";
    static final String SERVICE_PASSWORD = "test-password";
    static final String SERVICE_KEY = "test-service-key";

    KeychainStubServer stub;
    int port;

    /**
     * The keystore for TLS, or null for plain http; builders for plain http set the schema.
     */
    String keystore() {
        return null;
    }

    @BeforeEach
    void startStandIn() throws Exception {
        stub = new KeychainStubServer(0, SERVICE_NAME, SERVICE_PASSWORD, SERVICE_KEY, keystore(), "changeit");
        port = stub.start();
    }

    @AfterEach
    void stopStandIn() {
        stub.stop();
    }

    KeychainSdk.KeychainSdkBuilder builder() {
        KeychainSdk.KeychainSdkBuilder builder = KeychainSdk.builder();
        if (keystore() == null) {
            builder.schema("http");
        }
        return builder
            .keychainHost("localhost").keychainPort(port)
            .authHost("localhost").authPort(port)
            .serviceName(SERVICE_NAME).servicePassword(SERVICE_PASSWORD)
            .serviceKey(SERVICE_KEY);
    }
}
