/*
 * Checks how KeychainClient and its encryptor fail against the KeychainStubServer that
 * StandInSupport starts fresh for each test, so no users carry over between tests. Each test
 * builds clients with builder(), sometimes changing one setting, and asserts which exception
 * surfaces: RemoteServiceException from service calls and EncryptionException from the encryptor.
 * Some tests build two clients on the same server, so a user created through one is visible to the
 * other.
 */
package co.talvinia.sdk.keychain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.talvinia.sdk.keychain.client.AsyncKeychainClient;
import co.talvinia.sdk.keychain.client.KeychainClient;
import co.talvinia.sdk.keychain.client.KeychainEncryptor;
import co.talvinia.sdk.restapi.exception.RemoteServiceException;
import co.talvinia.security.exception.EncryptionException;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The rules and error paths the jobs rest on, against the stand-in service.
 */
class KeychainErrorPathsTest extends StandInSupport {

    private static final String USER = "user-1";

    @Test
    void aWrongPasswordIsRefusedEverywhere() {
        // Only the password differs from the server's settings, so the server answers 401 to
        // authentication. Every call that needs a token must then fail, not only authenticate.
        KeychainClient client = builder().servicePassword("wrong").build();

        assertThrows(RemoteServiceException.class, client::authenticate);
        assertThrows(RemoteServiceException.class, () -> client.authenticateForUser(USER));
        assertThrows(RemoteServiceException.class, client::getCategories);
        assertThrows(RemoteServiceException.class, () -> client.createUser(USER));
    }

    @Test
    void anUnknownUserHasNoControlsKeysOrDeletion() {
        KeychainClient client = builder().build();

        // Nothing creates USER here, so each user lookup on the server misses and answers 404. The
        // encryptor's local and remote paths must report this as EncryptionException.
        assertThrows(RemoteServiceException.class, () -> client.getUserDataControl(USER));
        assertThrows(RemoteServiceException.class, () -> client.setUserSuspension(USER, 1, true));
        assertThrows(RemoteServiceException.class, () -> client.deleteUser(USER, true));
        assertThrows(EncryptionException.class, () -> client.getEncryptor().encrypt(USER, "DEFAULT", "x"));
        assertThrows(EncryptionException.class,
            () -> client.getEncryptor().encryptFromRemoteService(USER, "DEFAULT", "x"));
    }

    @Test
    void aUserIsCreatedOnlyOnce() throws Exception {
        KeychainClient client = builder().build();
        client.createUser(USER);

        // A second POST for an active user gets 409. createUsers skips ids that are already
        // active, so only user-2 is added and the count is 1 + 1 = 2.
        assertThrows(RemoteServiceException.class, () -> client.createUser(USER));
        client.createUsers(Set.of(USER, "user-2"));
        assertEquals(2, client.getUserCount());
    }

    @Test
    void aWrongServiceKeyGetsNoKeyAndNoCrypto() throws Exception {
        // The user is created through a client with the right key on the same server. The server
        // checks the service key before it looks up the user, so both failures below come from the
        // 403 on the key.
        builder().build().createUser(USER);
        KeychainClient client = builder().serviceKey("wrong-key").build();

        assertThrows(EncryptionException.class, () -> client.getEncryptor().encrypt(USER, "DEFAULT", 1));
        assertThrows(RemoteServiceException.class, () -> client.encrypt(USER, "DEFAULT", new byte[] {1}));
    }

    @Test
    void aCategoryWithNoKeyFails() throws Exception {
        KeychainClient client = builder().build();
        client.createUser(USER);

        // The server knows only DEFAULT, MARKETING and ANALYTICS, with ids 1 to 3. An unknown
        // title therefore finds no key locally and gets a 404 remotely, and id 99 matches no
        // category when setting a suspension.
        assertThrows(EncryptionException.class, () -> client.getEncryptor().encrypt(USER, "UNKNOWN", "x"));
        assertThrows(EncryptionException.class,
            () -> client.getEncryptor().encryptFromRemoteService(USER, "UNKNOWN", "x"));
        assertThrows(RemoteServiceException.class, () -> client.setUserSuspension(USER, 99, true));
    }

    @Test
    void alteredCiphertextOrAnotherCategoryDoesNotDecrypt() throws Exception {
        KeychainClient client = builder().build();
        client.createUser(USER);
        KeychainEncryptor encryptor = client.getEncryptor();

        byte[] local = encryptor.encrypt(USER, "DEFAULT", "secret");
        byte[] remote = encryptor.encryptFromRemoteService(USER, "DEFAULT", "secret");
        // Working on copies keeps local and remote intact for the other-category checks. XOR with
        // 1 flips the lowest bit of the last byte.
        byte[] alteredLocal = Arrays.copyOf(local, local.length);
        alteredLocal[alteredLocal.length - 1] ^= 1;
        byte[] alteredRemote = Arrays.copyOf(remote, remote.length);
        alteredRemote[alteredRemote.length - 1] ^= 1;

        assertThrows(EncryptionException.class, () -> encryptor.decryptToString(USER, "DEFAULT", alteredLocal));
        // Each category gets its own random 32-byte key when the user is created, so an unaltered
        // DEFAULT ciphertext must not open under MARKETING.
        assertThrows(EncryptionException.class, () -> encryptor.decryptToString(USER, "MARKETING", local));
        assertThrows(EncryptionException.class,
            () -> encryptor.decryptToStringFromRemoteService(USER, "DEFAULT", alteredRemote));
        assertThrows(EncryptionException.class,
            () -> encryptor.decryptToStringFromRemoteService(USER, "MARKETING", remote));
    }

    @Test
    void onlyTheDeterministicModeRepeatsItsOutput() throws Exception {
        // Only randomized creates the user, but deterministic shares the same server and finds
        // that user too.
        KeychainClient randomized = builder().build();
        KeychainClient deterministic = builder().isDeterministic(true).build();
        randomized.createUser(USER);

        byte[] siv = deterministic.getEncryptor().encrypt(USER, "DEFAULT", "same");
        byte[] gcm = randomized.getEncryptor().encrypt(USER, "DEFAULT", "same");

        // Repeated randomized encryption must differ, deterministic encryption must repeat byte
        // for byte, and neither client may decrypt the other's output.
        assertFalse(Arrays.equals(gcm, randomized.getEncryptor().encrypt(USER, "DEFAULT", "same")));
        assertTrue(Arrays.equals(siv, deterministic.getEncryptor().encrypt(USER, "DEFAULT", "same")));
        assertThrows(EncryptionException.class, () -> randomized.getEncryptor().decryptToString(USER, "DEFAULT", siv));
        assertThrows(EncryptionException.class, () -> deterministic.getEncryptor().decryptToString(USER, "DEFAULT", gcm));
    }

    @Test
    void theAsyncClientsEncryptorKeepsTheDeterministicSetting() throws Exception {
        // Waiting on the future makes sure the user exists before the encryptor fetches keys; a
        // timeout fails the test.
        AsyncKeychainClient client = builder().isDeterministic(true).buildAsync();
        client.createUserAsync(USER).get(5, TimeUnit.SECONDS);

        byte[] first = client.getEncryptor().encrypt(USER, "DEFAULT", "same");

        assertArrayEquals(first, client.getEncryptor().encrypt(USER, "DEFAULT", "same"));
        assertEquals("same", client.getEncryptor().decryptToString(USER, "DEFAULT",
            client.getSyncClient().getEncryptor().encrypt(USER, "DEFAULT", "same")));
    }

    @Test
    void aSuspensionShowsOnlyOnItsCategoryAndUser() throws Exception {
        KeychainClient client = builder().build();
        client.createUsers(Set.of(USER, "user-2"));

        // Category id 1 is DEFAULT on the server, so DEFAULT is the only title reported as
        // suspended, and user-2 is left untouched.
        client.setUserSuspension(USER, 1, true);

        assertEquals(Set.of("DEFAULT"), KeychainClientTest.suspendedTitles(client.getUserDataControl(USER)));
        assertTrue(KeychainClientTest.suspendedTitles(client.getUserDataControl("user-2")).isEmpty());
    }

    @Test
    void aSoftDeletedUserLeavesTheCountButStaysKnownUntilHardDeleted() throws Exception {
        KeychainClient client = builder().build();
        client.createUsers(Set.of("a", "b"));

        // A soft delete only marks the user, so the count (users minus deleted ones) drops from 2
        // to 1. The hard delete then removes the entry, leaving 1 user and 0 deleted, and a second
        // hard delete gets 404.
        client.deleteUser("a", false);
        assertEquals(1, client.getUserCount());
        client.deleteUser("a", true);
        assertThrows(RemoteServiceException.class, () -> client.deleteUser("a", true));
        assertEquals(1, client.getUserCount());
    }
}
