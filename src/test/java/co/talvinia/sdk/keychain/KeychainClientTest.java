/*
 * Drives every operation of the sync and async clients made by the inherited builder(): user
 * registration, counting, deletion, data controls, suspension, remote and local encryption, key
 * caching, deterministic mode and files. Each test builds its own client, and several assertions
 * expect a service with no users when the test starts (a count of 0, hasUser false, a count of 1
 * after one creation), so state must not carry over from test to test. The category ids 2 and 3
 * used for suspension match the listing order checked in listsTheConsentCategories.
 * suspendedTitles reduces a data-control result to the titles of its suspended categories.
 */
package co.talvinia.sdk.keychain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.talvinia.keychain.restmodel.category.ConsentCategoryModel;
import co.talvinia.keychain.restmodel.user.DataControlModel;
import co.talvinia.keychain.restmodel.user.UserDataControlModel;
import co.talvinia.sdk.keychain.client.AsyncKeychainClient;
import co.talvinia.sdk.keychain.client.KeychainClient;
import co.talvinia.sdk.keychain.client.KeychainEncryptor;
import co.talvinia.security.exception.EncryptionException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per job of the client, against the stand-in service.
 */
class KeychainClientTest extends StandInSupport {

    /**
     * Every test reuses this id, which again depends on each test starting with no users.
     */
    private static final String USER = "user-1";

    /**
     * Two constants, so the enum round trips can check distinct values.
     */
    enum Tier { FREE, GOLD }

    @Test
    void buildsClientsOnEitherApiVersion() throws Exception {
        // The v1 client also sets cache options, so the test shows they combine with a version
        // choice.
        KeychainClient v1 = builder().v1().cacheSize(10).cacheExpireInSeconds(60).build();
        KeychainClient v2 = builder().v2().build();

        v1.createUser(USER);

        // A user created through v1 is visible through v2, which means both API versions work on
        // the same store.
        assertTrue(v2.hasUser(USER));
        assertEquals(1, v1.getUserCount());
        // The async client's wrapped sync client sees the same user.
        assertTrue(builder().buildAsync().getSyncClient().hasUser(USER));
    }

    @Test
    void authenticatesTheServiceAndAUser() throws Exception {
        KeychainClient client = builder().build();

        String serviceToken = client.authenticate().getAccessToken();
        String userToken = client.authenticateForUser(USER).getAccessToken();

        assertFalse(serviceToken.isEmpty());
        // Only the service token is checked for emptiness; the user token only has to differ from
        // it.
        assertNotEquals(serviceToken, userToken);
    }

    @Test
    void listsTheConsentCategories() throws Exception {
        List<ConsentCategoryModel> categories = builder().build().getCategories();

        // A list comparison, so the order DEFAULT, MARKETING, ANALYTICS is asserted, not just the
        // titles.
        assertEquals(List.of("DEFAULT", "MARKETING", "ANALYTICS"),
            categories.stream().map(ConsentCategoryModel::getTitle).collect(Collectors.toList()));
        // Index 1 is MARKETING with id 2, the id that suspendsAndResumesACategory suspends.
        assertEquals(2, categories.get(1).getConsentCategoryId());
    }

    @Test
    void registersOneUserOrABatch() throws Exception {
        KeychainClient client = builder().build();

        client.createUser(USER);
        client.createUsers(Set.of("user-2", "user-3"));

        assertTrue(client.hasUser(USER));
        assertTrue(client.hasUser("user-2"));
        assertTrue(client.hasUser("user-3"));
    }

    @Test
    void checksThatAUserExists() throws Exception {
        KeychainClient client = builder().build();
        assertFalse(client.hasUser(USER));

        client.createUser(USER);

        assertTrue(client.hasUser(USER));
    }

    @Test
    void deletesUsersSoftOrHard() throws Exception {
        KeychainClient client = builder().build();
        client.createUsers(Set.of("soft", "hard"));

        // false asks for a soft delete and true for a hard one; after either one, hasUser reports
        // the user as gone.
        client.deleteUser("soft", false);
        client.deleteUser("hard", true);

        assertFalse(client.hasUser("soft"));
        assertFalse(client.hasUser("hard"));
    }

    @Test
    void countsLicensedUsers() throws Exception {
        KeychainClient client = builder().build();
        assertEquals(0, client.getUserCount());

        client.createUsers(Set.of("a", "b", "c"));

        // A batch of three users raises the count from 0 to 3.
        assertEquals(3, client.getUserCount());
    }

    @Test
    void readsAUsersDataControls() throws Exception {
        KeychainClient client = builder().build();
        client.createUser(USER);

        UserDataControlModel controls = client.getUserDataControl(USER);

        assertEquals(USER, controls.getUserId());
        // One control for each of the three categories; a new user starts granted everywhere, with
        // nothing restricted or suspended.
        assertEquals(3, controls.getDataControls().size());
        for (DataControlModel control : controls.getDataControls()) {
            assertTrue(control.getGranted());
            assertFalse(control.getRestricted());
            assertFalse(control.getSuspended());
        }
    }

    @Test
    void suspendsAndResumesACategory() throws Exception {
        KeychainClient client = builder().build();
        client.createUser(USER);

        // Category id 2 is MARKETING, so its title must show up among the suspended ones.
        UserDataControlModel suspended = client.setUserSuspension(USER, 2, true);
        assertTrue(suspendedTitles(suspended).contains("MARKETING"));

        UserDataControlModel resumed = client.setUserSuspension(USER, 2, false);
        // An empty set means no category stays suspended after resuming.
        assertTrue(suspendedTitles(resumed).isEmpty());
    }

    @Test
    void encryptsThroughTheService() throws Exception {
        KeychainClient client = builder().build();
        client.createUser(USER);
        KeychainEncryptor encryptor = client.getEncryptor();

        // Raw bytes go through the client itself, while typed values below go through the
        // encryptor's remote methods; each decrypt uses the same category as its encrypt.
        byte[] secret = client.encrypt(USER, "DEFAULT", "bytes".getBytes(StandardCharsets.UTF_8));
        assertEquals("bytes", new String(client.decrypt(USER, "DEFAULT", secret), StandardCharsets.UTF_8));

        byte[] number = encryptor.encryptFromRemoteService(USER, "MARKETING", 42L);
        assertEquals(42L, encryptor.decryptToLongFromRemoteService(USER, "MARKETING", number));
        byte[] text = encryptor.encryptFromRemoteService(USER, "MARKETING", "text");
        assertEquals("text", encryptor.decryptToStringFromRemoteService(USER, "MARKETING", text));
        byte[] tier = encryptor.encryptFromRemoteService(USER, "ANALYTICS", Tier.GOLD);
        assertEquals(Tier.GOLD, encryptor.decryptToEnumFromRemoteService(USER, "ANALYTICS", tier, Tier.class));
    }

    @Test
    void encryptsLocallyEveryTypeWithTheCachedKey() throws Exception {
        KeychainClient client = builder().build();
        client.createUser(USER);
        KeychainEncryptor e = client.getEncryptor();
        // The nano-of-second value 5 and a region zone make the final assertion require nanosecond
        // precision and the zone id to survive encryption.
        ZonedDateTime when = ZonedDateTime.of(2026, 12, 17, 9, 30, 0, 5, ZoneId.of("Europe/Helsinki"));

        byte[] bytes = e.encrypt(USER, "DEFAULT", new byte[] {1, 2, 3});
        // The key is fetched once: with the user gone from the service, the cached key still serves.
        client.deleteUser(USER, true);

        assertArrayEquals(new byte[] {1, 2, 3}, e.decryptToBytes(USER, "DEFAULT", bytes));
        // The accented character needs two UTF-8 bytes, so the text round trip is checked beyond
        // ASCII.
        assertEquals("héllo", e.decryptToString(USER, "DEFAULT", e.encrypt(USER, "DEFAULT", "héllo")));
        assertEquals((short) -7, e.decryptToShort(USER, "DEFAULT", e.encrypt(USER, "DEFAULT", (short) -7)));
        assertEquals(123456, e.decryptToInt(USER, "DEFAULT", e.encrypt(USER, "DEFAULT", 123456)));
        // Long.MIN_VALUE checks that the sign bit survives.
        assertEquals(Long.MIN_VALUE, e.decryptToLong(USER, "DEFAULT", e.encrypt(USER, "DEFAULT", Long.MIN_VALUE)));
        // 1.5f and -2.25 are exact in binary, so exact equality is a valid check.
        assertEquals(1.5f, e.decryptToFloat(USER, "DEFAULT", e.encrypt(USER, "DEFAULT", 1.5f)));
        assertEquals(-2.25, e.decryptToDouble(USER, "DEFAULT", e.encrypt(USER, "DEFAULT", -2.25)));
        assertTrue(e.decryptToBoolean(USER, "DEFAULT", e.encrypt(USER, "DEFAULT", true)));
        assertEquals(Tier.FREE, e.decryptToEnum(USER, "DEFAULT", e.encrypt(USER, "DEFAULT", Tier.FREE), Tier.class));
        assertEquals(when, e.decryptToDateTime(USER, "DEFAULT", e.encrypt(USER, "DEFAULT", when)));
    }

    @Test
    void expiredKeysAreFetchedAgain() throws Exception {
        // An expiry of 0 seconds means no cached key is reused, so every encryptor call fetches
        // the key again.
        KeychainClient client = builder().cacheExpireInSeconds(0).build();
        client.createUser(USER);
        byte[] secret = client.getEncryptor().encrypt(USER, "DEFAULT", "x");

        client.deleteUser(USER, true);

        // With the user hard-deleted, the fresh key fetch fails, and the test requires that to
        // surface as EncryptionException.
        assertThrows(EncryptionException.class, () -> client.getEncryptor().decryptToString(USER, "DEFAULT", secret));
    }

    @Test
    void deterministicEncryptionGivesEqualOutputForEqualInput() throws Exception {
        KeychainClient client = builder().isDeterministic(true).build();
        client.createUser(USER);
        KeychainEncryptor encryptor = client.getEncryptor();

        byte[] first = encryptor.encrypt(USER, "DEFAULT", "same");
        byte[] second = encryptor.encrypt(USER, "DEFAULT", "same");

        // Equal ciphertexts hold only in deterministic mode; the default mode would fail this
        // assertion.
        assertArrayEquals(first, second);
        assertEquals("same", encryptor.decryptToString(USER, "DEFAULT", second));
    }

    @Test
    void encryptsAndDecryptsAFile(@TempDir Path dir) throws Exception {
        KeychainClient client = builder().build();
        client.createUser(USER);
        // Files.writeString returns the path it wrote, so the file is created and named in one
        // step.
        Path plain = Files.writeString(dir.resolve("plain.txt"), "file content");
        Path secret = dir.resolve("secret.bin");
        Path back = dir.resolve("back.txt");

        client.getEncryptor().encryptFile(USER, "DEFAULT", plain.toString(), secret.toString());
        client.getEncryptor().decryptFile(USER, "DEFAULT", secret.toString(), back.toString());

        // ISO-8859-1 maps every byte to one char, so any ciphertext decodes without replacement
        // and the search checks the raw bytes for the plaintext.
        assertFalse(new String(Files.readAllBytes(secret), StandardCharsets.ISO_8859_1).contains("file content"));
        assertEquals("file content", Files.readString(back));
    }

    @Test
    void runsTheSameCallsAsynchronously() throws Exception {
        AsyncKeychainClient client = builder().buildAsync();

        // Each get waits at most 5 seconds, so a future that never completes fails with
        // TimeoutException instead of hanging the test.
        assertFalse(client.authenticateAsync().get(5, TimeUnit.SECONDS).getAccessToken().isEmpty());
        assertFalse(client.authenticateForUserAsync(USER).get(5, TimeUnit.SECONDS).getAccessToken().isEmpty());
        client.createUserAsync(USER).get(5, TimeUnit.SECONDS);
        assertEquals(3, client.getConsentCategoriesAsync().get(5, TimeUnit.SECONDS).size());
        // Exactly one user exists at this point, and the async count is compared as a long.
        assertEquals(1L, client.getUserCountAsync().get(5, TimeUnit.SECONDS));
        assertEquals(3, client.getUserDataControlAsync(USER).get(5, TimeUnit.SECONDS).getDataControls().size());
        // Category 3 is ANALYTICS, the third entry in the listing.
        assertEquals(Set.of("ANALYTICS"),
            suspendedTitles(client.setUserSuspensionAsync(USER, 3, true).get(5, TimeUnit.SECONDS)));

        byte[] secret = client.encryptAsync(USER, "DEFAULT", new byte[] {9}).get(5, TimeUnit.SECONDS);
        assertArrayEquals(new byte[] {9}, client.decryptAsync(USER, "DEFAULT", secret).get(5, TimeUnit.SECONDS));
        // Output from the async client's local encryptor must decrypt through the sync client's
        // encryptor for the same user and category.
        byte[] local = client.getEncryptor().encrypt(USER, "DEFAULT", 7);
        assertEquals(7, client.getSyncClient().getEncryptor().decryptToInt(USER, "DEFAULT", local));

        client.deleteUserAsync(USER, true).get(5, TimeUnit.SECONDS);
        // After the async hard delete, the sync view no longer has the user.
        assertFalse(client.getSyncClient().hasUser(USER));
    }

    @Test
    void anIdleAsyncClientLeavesNoThreadThatHoldsTheProgram() throws Exception {
        // A snapshot of the live threads, so only threads started by the async call are examined
        // below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        builder().buildAsync().getUserCountAsync().get(5, TimeUnit.SECONDS);

        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Polls every 100 ms until every thread that is new since the snapshot is either a daemon
        // or finished, because a leftover non-daemon thread would keep the JVM running after main
        // returns.
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> !thread.isDaemon() && !before.contains(thread))) {
            // Fails the test if such a thread is still alive after 10 seconds.
            assertTrue(System.nanoTime() < deadline);
            Thread.sleep(100);
        }
    }

    /**
     * Collects the titles of the suspended categories into a set; each Boolean from getSuspended
     * is unboxed by the filter.
     */
    static Set<String> suspendedTitles(UserDataControlModel controls) {
        return controls.getDataControls().stream()
            .filter(DataControlModel::getSuspended)
            .map(DataControlModel::getCategoryTitle)
            .collect(Collectors.toSet());
    }
}
