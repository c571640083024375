/*
 * Connects a client to a key service and runs each main call once: service authentication,
 * creating a fresh user, listing consent categories, a local and a remote encryption round trip,
 * and a digits tokenizer round trip. Every connection setting comes from a system property with a
 * default, and the auth calls go to the same host and port as the service.
 */
import co.talvinia.keychain.restmodel.category.ConsentCategoryModel;
import co.talvinia.sdk.keychain.KeychainSdk;
import co.talvinia.sdk.keychain.client.KeychainClient;
import co.talvinia.sdk.keychain.client.KeychainEncryptor;
import co.talvinia.sdk.keychain.client.KeychainTokenizer;

import java.util.Base64;
import java.util.UUID;

/**
 * Runs the SDK against a Keychain service, by default the stand-in started as the README shows.
 * Settings are system properties: keychain.schema, keychain.host, keychain.port, keychain.serviceName,
 * keychain.servicePassword and keychain.serviceKey.
 */
public class KeychainExample {

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("keychain.host", "localhost");
        // Integer.getInteger falls back to 8080 when the property is unset or is not a valid
        // integer.
        int port = Integer.getInteger("keychain.port", 8080);
        KeychainClient client = KeychainSdk.builder()
            .schema(System.getProperty("keychain.schema", "http"))
            .keychainHost(host).keychainPort(port)
            .authHost(host).authPort(port)
            .serviceName(System.getProperty("keychain.serviceName", "example-service"))
            .servicePassword(System.getProperty("keychain.servicePassword", "example-password"))
            .serviceKey(System.getProperty("keychain.serviceKey", "example-service-key"))
            .build();

        System.out.println("token: " + client.authenticate().getAccessToken());
        // A random suffix gives each run a new user, so reruns against the same service do not
        // collide with users left by earlier runs.
        String userId = "example-" + UUID.randomUUID();
        client.createUser(userId);
        System.out.println("created user " + userId + ": " + client.hasUser(userId));
        for (ConsentCategoryModel category : client.getCategories()) {
            System.out.println("category " + category.getConsentCategoryId() + " " + category.getTitle());
        }

        KeychainEncryptor encryptor = client.getEncryptor();
        // Each decryption repeats the user and category of its encryption, and the ciphertext is
        // Base64-encoded only for printing.
        byte[] local = encryptor.encrypt(userId, "DEFAULT", "a local secret");
        System.out.println("local:  " + Base64.getEncoder().encodeToString(local)
            + " -> " + encryptor.decryptToString(userId, "DEFAULT", local));
        byte[] remote = encryptor.encryptFromRemoteService(userId, "MARKETING", "a remote secret");
        System.out.println("remote: " + Base64.getEncoder().encodeToString(remote)
            + " -> " + encryptor.decryptToStringFromRemoteService(userId, "MARKETING", remote));

        KeychainTokenizer tokenizer = KeychainSdk.builder()
            .buildDigitsTokenizer("EF4359D8D580AA4F7F036D6F04FC6A94", "D8D6096C7C0B1222");
        // The tokenizer comes from a fresh builder that carries none of the client settings above;
        // the input mixes spaces and dashes, and the line prints the token next to its decryption.
        String token = tokenizer.encrypt("4111 1111-1111 1111");
        System.out.println("card:   4111 1111-1111 1111 -> " + token + " -> " + tokenizer.decrypt(token));
    }
}
