package co.talvinia.sdk.keychain.client;

import co.talvinia.cerberus.restmodel.account.AuthResponseModel;
import co.talvinia.keychain.restmodel.category.ConsentCategoryModel;
import co.talvinia.keychain.restmodel.user.UserDataControlModel;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Asynchronous keychain client class
 */
public class AsyncKeychainClient {

    /**
     * Getter for the keychain synchronous client
     * @return Keychain synchronous client
     */
    public KeychainClient getSyncClient() {
        // The same client instance is also used by the encryptor and by every async call here, so
        // calls made through it share its state.
        return this.keychainClient;
    }

    private final Executor executor;
    private final KeychainClient keychainClient;
    private final KeychainEncryptor keychainEncryptor;

    /**
     * Construct a new Async Keychain Client
     * @param keychainClient Keychain Client
     * @param threadPoolSize Thread pool number
     */
    public AsyncKeychainClient(final KeychainClient keychainClient, final int threadPoolSize) {
        // One pool serves every async call on this client, so at most threadPoolSize calls run at
        // once and the rest wait in the queue. A thread idle for a second ends, so a discarded
        // client holds neither threads nor the program's exit. The pool throws
        // IllegalArgumentException unless threadPoolSize is at least 1.
        final ThreadPoolExecutor pool = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 1L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());
        pool.allowCoreThreadTimeOut(true);
        this.executor = pool;
        this.keychainClient = keychainClient;
        // The encryptor is the synchronous client's own, so it keeps the builder's deterministic
        // setting and its calls do not run on this pool.
        this.keychainEncryptor = this.keychainClient.getEncryptor();
    }

    /**
     * Asynchronous keychain encryptor getter
     * @return Keychain Encryptor
     */
    public KeychainEncryptor getEncryptor() {
        return this.keychainEncryptor;
    }

    /**
     * Asynchronously authenticate the wrapped Keychain Client
     * @return A promise to AuthResponseModel
     */
    public CompletableFuture<AuthResponseModel> authenticateAsync() {
        // Checked exceptions cannot escape a Supplier, so they are wrapped in CompletionException.
        // The future then completes exceptionally with the original exception as its cause: join()
        // rethrows the CompletionException, and get() throws an ExecutionException with the same
        // cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return this.keychainClient.authenticate();
            }
            catch (Exception e) {
                throw new CompletionException(e);
            }
        }, this.executor);
    }

    /**
     * Asynchronously authenticate the wrapped Keychain Client for a specific userID
     * @param userID User ID
     * @return A promise to AuthResponseModel
     */
    public CompletableFuture<AuthResponseModel> authenticateForUserAsync(final String userID) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return this.keychainClient.authenticateForUser(userID);
            }
            catch (Exception e) {
                throw new CompletionException(e);
            }
        }, this.executor);
    }

    /**
     * Asynchornously call getCategories from the wrapped Keychain Client
     * @return A promise to a list of ConsentCategoryModel
     */
    public CompletableFuture<List<ConsentCategoryModel>> getConsentCategoriesAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return this.keychainClient.getCategories();
            }
            catch (Exception e) {
                throw new CompletionException(e);
            }
        }, this.executor);
    }

    /**
     * Asynchronously return the user count
     * @return A promise to a Long
     */
    public CompletableFuture<Long> getUserCountAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return this.keychainClient.getUserCount();
            }
            catch (Exception e) {
                throw new CompletionException(e);
            }
        }, this.executor);
    }

    /**
     * Asynchronously create a new user
     * @param userID User ID
     * @return A promise to Void
     */
    public CompletableFuture<Void> createUserAsync(final String userID) {
        // runAsync completes with null on success. A failure surfaces only through the returned
        // future, so callers must check it to learn that creation failed.
        return CompletableFuture.runAsync(() -> {
            try {
                this.keychainClient.createUser(userID);
            }
            catch (Exception e) {
                throw new CompletionException(e);
            }
        }, this.executor);
    }

    /**
     * Asynchronously delete user
     * @param userID          User ID
     * @param performHardDelete True: hard delete, else soft delete
     * @return A promise to Void
     */
    public CompletableFuture<Void> deleteUserAsync(final String userID, final boolean performHardDelete) {
        // The flag is passed through unchanged; the synchronous client picks the hard or soft
        // delete endpoint.
        return CompletableFuture.runAsync(() -> {
            try {
                this.keychainClient.deleteUser(userID, performHardDelete);
            }
            catch (Exception e) {
                throw new CompletionException(e);
            }
        }, this.executor);
    }

    /**
     * Asynchronously get user data control
     * @param userID User ID
     * @return A promise to UserDataControlModel
     */
    public CompletableFuture<UserDataControlModel> getUserDataControlAsync(final String userID) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return this.keychainClient.getUserDataControl(userID);
            }
            catch (Exception e) {
                throw new CompletionException(e);
            }
        }, this.executor);
    }

    /**
     * Asynchronously set user suspension
     * @param userID     User ID
     * @param categoryId Consent Category ID
     * @param suspended  Whether a category is suspended or not
     * @return A promise to UserDataControlModel
     */
    public CompletableFuture<UserDataControlModel> setUserSuspensionAsync(final String userID, final Integer categoryId,
                                                                          final boolean suspended) {
        return CompletableFuture.supplyAsync(() -> {
            try{
                return this.keychainClient.setUserSuspension(userID, categoryId, suspended);
            }
            catch (Exception e) {
                throw new CompletionException(e);
            }
        }, this.executor);
    }

    /**
     * Asynchronously encrypt sensitive data using Keychain user key
     * @param userID    User ID
     * @param category  ConsentCategory key, e.g. DEFAULT
     * @param plainText Plain text data that needs to be encrypted
     * @return A promise to byte array
     */
    public CompletableFuture<byte[]> encryptAsync(final String userID, final String category,
                                                  final byte[] plainText) {
        // The array reference is handed to the worker thread as is, so the caller must not modify
        // plainText until the future completes.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return this.keychainClient.encrypt(userID, category, plainText);
            }
            catch (Exception e) {
                throw new CompletionException(e);
            }
        }, this.executor);
    }

    /**
     * Asynchronously decrypt sensitive data using Keychain user key
     * @param userID       User ID
     * @param category     ConsentCategory key, e.g. DEFAULT
     * @param cryptedText  Cipher text to be decrypted
     * @return A promise to a byte array
     */
    public CompletableFuture<byte[]> decryptAsync(final String userID, final String category,
                                                  final byte[] cryptedText) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Same rule as encryptAsync: leave cryptedText untouched until the future
                // completes.
                return this.keychainClient.decrypt(userID, category, cryptedText);
            }
            catch (Exception e) {
                throw new CompletionException(e);
            }
        }, this.executor);
    }
}
