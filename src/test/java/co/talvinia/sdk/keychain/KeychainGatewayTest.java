/*
 * Runs the client against a KeychainStubServer that serves TLS with the keystore named here. That
 * server puts the keychain paths under proxy-keychain/ while auth stays at the root. The trust
 * store properties are set before any client connects, because the JVM's default SSL context reads
 * them when it is first created.
 */
package co.talvinia.sdk.keychain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.talvinia.sdk.keychain.client.KeychainClient;
import co.talvinia.sdk.restapi.exception.RemoteServiceException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Through the API gateway, every call goes over TLS under proxy-keychain/.
 */
class KeychainGatewayTest extends StandInSupport {

    private static final String KEYSTORE = "stubs/localhost.p12";

    @BeforeAll
    static void trustTheStandIn() {
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @Override
    String keystore() {
        // A non-null keystore makes StandInSupport start the server with TLS and leave the
        // builder's schema unset.
        return KEYSTORE;
    }

    @Test
    void httpsSendsEveryCallThroughTheGateway() throws Exception {
        KeychainClient client = builder().schema("https").build();

        client.createUser("user-1");

        assertTrue(client.hasUser("user-1"));
        assertEquals(3, client.getCategories().size());
        assertEquals("x", client.getEncryptor().decryptToString("user-1", "DEFAULT",
            client.getEncryptor().encrypt("user-1", "DEFAULT", "x")));
        assertEquals(1L, client.getEncryptor().decryptToLongFromRemoteService("user-1", "DEFAULT",
            client.getEncryptor().encryptFromRemoteService("user-1", "DEFAULT", 1L)));
        // A client set to plain http cannot talk to the TLS port, so even this call fails.
        assertThrows(RemoteServiceException.class, () -> builder().schema("http").build().getCategories());
    }

    @Test
    void aClientBuiltWithoutASchemaUsesTls() throws Exception {
        assertFalse(builder().build().authenticate().getAccessToken().isEmpty());
    }
}
