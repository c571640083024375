package co.talvinia.sdk.keychain.client;

import co.talvinia.keychain.restmodel.key.ConsentKeyModel;
import co.talvinia.keychain.restmodel.key.UserConsentKeyModel;
import co.talvinia.sdk.keychain.exception.KeyNotFoundException;
import co.talvinia.sdk.restapi.exception.RemoteServiceException;
import co.talvinia.security.crypto.AesGcmHandlerV1;
import co.talvinia.security.crypto.AesSivHandlerV1;
import co.talvinia.security.crypto.CipherHandler;
import co.talvinia.security.crypto.primitive.PrimitiveDecryptor;
import co.talvinia.security.crypto.primitive.PrimitiveEncryptor;
import co.talvinia.security.exception.EncryptionException;
import co.talvinia.security.key.Key;
import co.talvinia.security.key.KeySpec;
import co.talvinia.security.util.BytesConverter;

import java.io.File;
import java.io.FileInputStream;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Front end for per-user, per-category encryption. Methods without "FromRemoteService" fetch the
 * key from the Keychain Service on every call and run the cipher in this process. The
 * "FromRemoteService" methods send the data itself to the service and never hold a key.
 */
public class KeychainEncryptor {

    private final static Logger LOG = LoggerFactory.getLogger(KeychainEncryptor.class);

    private final KeychainClient keychainClient;
    private final PrimitiveEncryptor encryptor;
    private final PrimitiveDecryptor decryptor;
    private final CipherHandler cipherHandler;

    /**
     * The default is the non-deterministic mode, which uses the AES-GCM handler.
     */
    KeychainEncryptor(KeychainClient client) {
        this(client, false);
    }

    /**
     * The flag fixes the cipher for the whole instance: AES-SIV when deterministic, so equal input
     * under the same key gives equal output, and AES-GCM otherwise. Data encrypted locally must be
     * decrypted locally by an instance built with the same flag.
     */
    KeychainEncryptor(KeychainClient client, final boolean isDeterministic) {
        this.keychainClient = client;
        if (isDeterministic) {
            this.cipherHandler = new AesSivHandlerV1();
        } else {
            this.cipherHandler = new AesGcmHandlerV1();
        }
        // The encryptor and decryptor wrap the same handler, so typed values and raw bytes go
        // through one cipher.
        this.encryptor = new PrimitiveEncryptor(this.cipherHandler);
        this.decryptor = new PrimitiveDecryptor(this.cipherHandler);
    }

    /**
     * Takes plain bytes and encrypt using key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category ConsentKey category (or key alias).
     * @param plainText Plain bytes.
     * @return encrypted text
     * @throws EncryptionException
     */
    public byte[] encrypt(String userId, String category, byte[] plainText) throws EncryptionException {
        byte[] encrypted;
        try {
            Key key = getKey(userId, category);
            // Raw bytes go straight to the handler, while the typed overloads go through
            // PrimitiveEncryptor. Decrypt these with decryptToBytes, and decrypt typed values with
            // the decryptTo method of the same type.
            encrypted = this.cipherHandler.encrypt(plainText, key);
        }
        catch (Exception e) {
            // Every failure reaches the caller as EncryptionException carrying only the original
            // message, including KeyNotFoundException and I/O errors. The original type and stack
            // trace are dropped.
            throw new EncryptionException(e.getMessage());
        }
        return encrypted;
    }

    /**
     * Send plain bytes to Keychain Service for them to encrypt and return the encrypted text.
     * @param userId User identifier.
     * @param category ConsentKey category (or key alias).
     * @param plainText Plain bytes.
     * @return encrypted text
     * @throws EncryptionException
     */
    public byte[] encryptFromRemoteService(String userId, String category, byte[] plainText) throws EncryptionException {
        byte[] encrypted;
        try {
            // No key is fetched here; the plaintext itself is sent to the service. Only
            // RemoteServiceException is wrapped, and unchecked exceptions from the client pass
            // through unchanged.
            encrypted = keychainClient.encrypt(userId, category, plainText);
        }
        catch (RemoteServiceException re) {
            throw new EncryptionException(re.getMessage());
        }
        return encrypted;
    }

    /**
     * Takes plain string and encrypt using key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category ConsentKey category (or key alias).
     * @param plainText Plain string.
     * @return encrypted text
     * @throws EncryptionException
     */
    public byte[] encrypt(String userId, String category, String plainText) throws EncryptionException {
        byte[] encrypted;
        try {
            Key key = getKey(userId, category);
            encrypted = encryptor.encrypt(plainText, key);
        }
        catch (Exception e) {
            throw new EncryptionException(e.getMessage());
        }
        return encrypted;
    }

    /**
     * Send plain string to Keychain Service for them to encrypt and return the encrypted text.
     * @param userId User identifier.
     * @param category ConsentKey category (or key alias).
     * @param plainText Plain string.
     * @return encrypted text
     * @throws EncryptionException
     */
    public byte[] encryptFromRemoteService(String userId, String category, String plainText) throws EncryptionException {
        // BytesConverter turns the string into bytes before sending.
        // decryptToStringFromRemoteService applies the inverse conversion to the result.
        return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
    }

    /**
     * Takes plain short and encrypt using key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category ConsentKey category (or key alias).
     * @param plainText Plain short.
     * @return encrypted text
     * @throws EncryptionException
     */
    public byte[] encrypt(String userId, String category, short plainText) throws EncryptionException {
        byte[] encrypted;
        try {
            Key key = getKey(userId, category);
            encrypted = encryptor.encrypt(plainText, key);
        }
        catch (Exception ex) {
            throw new EncryptionException(ex.getMessage());
        }
        return encrypted;
    }

    /**
     * Send plain short to Keychain Service for them to encrypt and return the encrypted text.
     * @param userId User identifier.
     * @param category ConsentKey category (or key alias).
     * @param plainText Plain short.
     * @return encrypted text
     * @throws EncryptionException
     */
    public byte[] encryptFromRemoteService(String userId, String category, short plainText) throws EncryptionException {
        // This follows the same pattern as the string overload. The ...FromRemoteService decrypt
        // of the same type reverses this BytesConverter encoding.
        return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
    }

    /**
     * Takes plain text file and encrypt using key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category ConsentKey category (or key alias).
     * @param inputFileName original plain text file to be encrypted
     * @param outputFileName encrypted text file
     * @throws EncryptionException
     */
    public void encryptFile(String userId, String category, String inputFileName, String outputFileName) throws EncryptionException {
        try {
            // The key is looked up before the input file is opened. A missing key or an
            // unreachable service therefore fails without touching either file.
            Key key = getKey(userId, category);
            // A missing input file raises FileNotFoundException here, and the catch below turns it
            // into EncryptionException.
            cipherHandler.encryptStream(new FileInputStream(inputFileName), key, new File(outputFileName));
        }
        catch (Exception ex) {
            throw new EncryptionException(ex.getMessage());
        }
    }

    /**
     * Takes encrypted text file and decrypt using key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category ConsentKey category (or key alias).
     * @param inputEncryptFileName encrypted text file to be decrypted
     * @param outputPlainFileName decrypted plain text file
     * @throws EncryptionException
     */
    public void decryptFile(String userId, String category, String inputEncryptFileName, String outputPlainFileName) throws EncryptionException {
        try {
            Key key = getKey(userId, category);
            // The file must have been written by an instance built with the same deterministic
            // flag, because the handler is fixed at construction.
            cipherHandler.decryptStream(new FileInputStream(inputEncryptFileName), key, new File(outputPlainFileName));
        }
        catch (Exception ex) {
            throw new EncryptionException(ex.getMessage());
        }
    }

    /**
     * Takes plain int and encrypt using key retrieved from Keychain Service
     * @param userId User identifier.
     * @param category Category.
     * @param plainText Plain int.
     * @return encrypted bytes
     * @throws EncryptionException
     */
    public byte[] encrypt(String userId, String category, int plainText) throws EncryptionException {
        byte[] encrypted;
        try {
            Key key = getKey(userId, category);
            encrypted = encryptor.encrypt(plainText, key);
        }
        catch (Exception ex) {
            throw new EncryptionException(ex.getMessage());
        }
        return encrypted;
    }

    /**
     * Send plain int to Keychain Service for them to encrypt and return the encrypted text.
     * @param userId User identifier.
     * @param category Category.
     * @param plainText Plain int.
     * @return encrypted bytes
     * @throws EncryptionException
     */
    public byte[] encryptFromRemoteService(String userId, String category, int plainText) throws EncryptionException {
        return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
    }

    /**
     * Takes plain long and encrypt using key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category Category.
     * @param plainText Plain long.
     * @return encrypted bytes
     * @throws EncryptionException
     */
    public byte[] encrypt(String userId, String category, long plainText) throws EncryptionException {
        byte[] encrypted;
        try {
            Key key = getKey(userId, category);
            encrypted = encryptor.encrypt(plainText, key);
        }
        catch (Exception ex) {
            throw new EncryptionException(ex.getMessage());
        }
        return encrypted;
    }

    /**
     * Send plain long to Keychain Service for them to encrypt and return the encrypted text.
     * @param userId User identifier.
     * @param category Category.
     * @param plainText Plain long.
     * @return encrypted bytes
     * @throws EncryptionException
     */
    public byte[] encryptFromRemoteService(String userId, String category, long plainText) throws EncryptionException {
        return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
    }

    /**
     * Takes plain float and encrypt using key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category Category.
     * @param plainText Plain float.
     * @return encrypted bytes
     * @throws EncryptionException
     */
    public byte[] encrypt(String userId, String category, float plainText) throws EncryptionException {
        byte[] encrypted;
        try {
            Key key = getKey(userId, category);
            encrypted = encryptor.encrypt(plainText, key);
        }
        catch (Exception e) {
            throw new EncryptionException(e.getMessage());
        }
        return encrypted;
    }

    /**
     * Send plain float to Keychain Service for them to encrypt and return the encrypted text.
     * @param userId User identifier.
     * @param category Category.
     * @param plainText Plain float.
     * @return encrypted bytes
     * @throws EncryptionException
     */
    public byte[] encryptFromRemoteService(String userId, String category, float plainText) throws EncryptionException {
        return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
    }

    /**
     * Takes plain double and encrypt using key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category Category.
     * @param plainText Plain double.
     * @return encrypted bytes
     * @throws EncryptionException
     */
    public byte[] encrypt(String userId, String category, double plainText) throws EncryptionException {
        byte[] encrypted;
        try {
            Key key = getKey(userId, category);
            encrypted = encryptor.encrypt(plainText, key);
        }
        catch (Exception e) {
            throw new EncryptionException(e.getMessage());
        }
        return encrypted;
    }

    /**
     * Send plain double to Keychain Service for them to encrypt and return the encrypted text.
     * @param userId User identifier.
     * @param category Category.
     * @param plainText Plain double.
     * @return encrypted bytes
     * @throws EncryptionException
     */
    public byte[] encryptFromRemoteService(String userId, String category, double plainText) throws EncryptionException {
        return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
    }

    /**
     * Takes plain boolean and encrypt using key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category Category.
     * @param plainText Plain boolean.
     * @return encrypted bytes
     * @throws EncryptionException
     */
    public byte[] encrypt(String userId, String category, boolean plainText) throws EncryptionException {
        byte[] encrypted;
        try {
            Key key = getKey(userId, category);
            encrypted = encryptor.encrypt(plainText, key);
        }
        catch (Exception e) {
            throw new EncryptionException(e.getMessage());
        }
        return encrypted;
    }

    /**
     * Send plain boolean to Keychain Service for them to encrypt and return the encrypted text.
     * @param userId User identifier.
     * @param category Category.
     * @param plainText Plain boolean.
     * @return encrypted bytes
     * @throws EncryptionException
     */
    public byte[] encryptFromRemoteService(String userId, String category, boolean plainText) throws EncryptionException {
        return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
    }

    /**
     * Takes plain enum and encrypt using key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category Category.
     * @param plainText Plain enum.
     * @return encrypted bytes
     * @throws EncryptionException
     */
    public byte[] encrypt(String userId, String category, Enum plainText) throws EncryptionException {
        byte[] encrypted;
        try {
            Key key = getKey(userId, category);
            encrypted = encryptor.encrypt(plainText, key);
        }
        catch (Exception e) {
            throw new EncryptionException(e.getMessage());
        }
        return encrypted;
    }

    /**
     * Send plain enum to Keychain Service for them to encrypt and return the encrypted text.
     * @param userId User identifier.
     * @param category Category.
     * @param plainText Plain enum.
     * @return encrypted bytes
     * @throws EncryptionException
     */
    public byte[] encryptFromRemoteService(String userId, String category, Enum plainText) throws EncryptionException {
        return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
    }

    /**
     * Takes plain datetime and encrypt using key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category Category.
     * @param plainText Plain datetime.
     * @return encrypted bytes
     * @throws EncryptionException
     */
    public byte[] encrypt(String userId, String category, ZonedDateTime plainText) throws EncryptionException {
        byte[] encrypted;
        try {
            Key key = getKey(userId, category);
            encrypted = encryptor.encrypt(plainText, key);
        }
        catch (Exception e) {
            throw new EncryptionException(e.getMessage());
        }
        return encrypted;
    }

    /**
     * Send plain datetime to Keychain Service for them to encrypt and return the encrypted text.
     * @param userId User identifier.
     * @param category Category.
     * @param plainText Plain datetime.
     * @return encrypted bytes
     * @throws EncryptionException
     */
    public byte[] encryptFromRemoteService(String userId, String category, ZonedDateTime plainText) throws EncryptionException {
        return encryptFromRemoteService(userId, category, BytesConverter.toBytes(plainText));
    }

    /**
     * Takes an encrypted text and returns the decrypted text in bytes using Key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted to bytes, use this for binary data
     * @return decrypted binary data, use this for binary data
     * @throws EncryptionException
     */
    public byte[] decryptToBytes(String userId, String category, byte[] encryptedText) throws EncryptionException {
        byte[] decrypted;
        try {
            Key key = getKey(userId, category);
            // This is the counterpart of encrypt(byte[]): it uses the handler directly, without
            // PrimitiveDecryptor.
            decrypted = cipherHandler.decrypt(encryptedText, key);
        }
        catch (Exception e) {
            throw new EncryptionException(e.getMessage());
        }
        return decrypted;
    }

    /**
     * Takes an encrypted text and returns the decrypted text in String using Key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @return decrypted plain text
     * @throws EncryptionException
     */
    public String decryptToString(String userId, String category, byte[] encryptedText) throws EncryptionException {
        String decrypted;
        try {
            Key key = getKey(userId, category);
            // Pair each typed local decrypt with the local encrypt overload of the same type,
            // since both go through the primitive encryptor and decryptor.
            decrypted = decryptor.decryptToString(encryptedText, key);
        }
        catch (Exception e) {
            throw new EncryptionException(e.getMessage());
        }
        return decrypted;
    }

    /**
     * Takes an encrypted text and returns the decrypted integer using Key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @return decrypted integer
     * @throws EncryptionException
     */
    public int decryptToInt(String userId, String category, byte[] encryptedText) throws EncryptionException {
        int decrypted;
        try {
            Key key = getKey(userId, category);
            decrypted = decryptor.decryptToInt(encryptedText, key);
        }
        catch (Exception e) {
            throw new EncryptionException(e.getMessage());
        }
        return decrypted;
    }

    /**
     * Takes an encrypted text and returns the decrypted short using Key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @return decrypted short
     * @throws EncryptionException
     */
    public short decryptToShort(String userId, String category, byte[] encryptedText) throws EncryptionException {
        short decrypted;
        try {
            Key key = getKey(userId, category);
            decrypted = decryptor.decryptToShort(encryptedText, key);
        }
        catch (Exception e) {
            throw new EncryptionException(e.getMessage());
        }
        return decrypted;
    }

    /**
     * Takes an encrypted text and returns the decrypted long using Key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @return decrypted long
     * @throws EncryptionException
     */
    public long decryptToLong(String userId, String category, byte[] encryptedText) throws EncryptionException {
        long decrypted;
        try {
            Key key = getKey(userId, category);
            decrypted = decryptor.decryptToLong(encryptedText, key);
        }
        catch (Exception e) {
            throw new EncryptionException(e.getMessage());
        }
        return decrypted;
    }

    /**
     * Takes an encrypted text and returns the decrypted float using Key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @return decrypted float
     * @throws EncryptionException
     */
    public float decryptToFloat(String userId, String category, byte[] encryptedText) throws EncryptionException {
        float decrypted;
        try {
            Key key = getKey(userId, category);
            decrypted = decryptor.decryptToFloat(encryptedText, key);
        }
        catch (Exception e) {
            throw new EncryptionException(e.getMessage());
        }
        return decrypted;
    }

    /**
     * Takes an encrypted text and returns the decrypted double using Key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @return decrypted double
     * @throws EncryptionException
     */
    public double decryptToDouble(String userId, String category, byte[] encryptedText) throws EncryptionException {
        double decrypted;
        try {
            Key key = getKey(userId, category);
            decrypted = decryptor.decryptToDouble(encryptedText, key);
        }
        catch (Exception e) {
            throw new EncryptionException(e.getMessage());
        }
        return decrypted;
    }

    /**
     * Takes an encrypted text and returns the decrypted boolean using Key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @return decrypted boolean
     * @throws EncryptionException
     */
    public boolean decryptToBoolean(String userId, String category, byte[] encryptedText) throws EncryptionException {
        boolean decrypted;
        try {
            Key key = getKey(userId, category);
            decrypted = decryptor.decryptToBoolean(encryptedText, key);
        }
        catch (Exception e) {
            throw new EncryptionException(e.getMessage());
        }
        return decrypted;
    }

    /**
     * Takes an encrypted text and returns the decrypted enum using Key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @param clazz enum type
     * @return decrypted enum
     * @throws EncryptionException
     */
    public <T extends Enum<T>> T decryptToEnum(String userId, String category, byte[] encryptedText, Class<T> clazz) throws EncryptionException {
        T decrypted;
        try {
            Key key = getKey(userId, category);
            // clazz tells the decryptor which enum type to rebuild.
            decrypted = decryptor.decryptToEnum(encryptedText, key, clazz);
        }
        catch (Exception e) {
            throw new EncryptionException(e.getMessage());
        }
        return decrypted;
    }

    /**
     * Takes an encrypted text and returns the decrypted datetime using Key retrieved from Keychain Service.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @return decrypted datetime
     * @throws EncryptionException
     */
    public ZonedDateTime decryptToDateTime(String userId, String category, byte[] encryptedText) throws EncryptionException {
        ZonedDateTime decrypted;
        try {
            Key key = getKey(userId, category);
            decrypted = decryptor.decryptToDateTime(encryptedText, key);
        }
        catch (Exception e) {
            throw new EncryptionException(e.getMessage());
        }
        return decrypted;
    }

    /**
     * Send an encrypted text to Keychain Service and return the decrypted text in bytes.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted to bytes, use this for binary data
     * @return decrypted binary data, use this for binary data
     * @throws EncryptionException
     */
    public byte[] decryptToBytesFromRemoteService(String userId, String category, byte[] encryptedText) throws EncryptionException {
        byte[] decrypted;
        try {
            // Only RemoteServiceException is converted here. Whatever bytes the service returns
            // are handed to the typed converters below without any length check.
            decrypted = keychainClient.decrypt(userId, category, encryptedText);
        }
        catch (RemoteServiceException re) {
            throw new EncryptionException(re.getMessage());
        }
        return decrypted;
    }

    /**
     * Send an encrypted text to Keychain Service and return the decrypted text in string.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @return decrypted plain string text
     * @throws EncryptionException
     */
    public String decryptToStringFromRemoteService(String userId, String category, byte[] encryptedText) throws EncryptionException {
        // The BytesConverter call sits outside any try block. A conversion failure therefore
        // surfaces as its own exception rather than as EncryptionException.
        return BytesConverter.toString(decryptToBytesFromRemoteService(userId, category, encryptedText));
    }

    /**
     * Send an encrypted text to Keychain Service and return the decrypted integer.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @return decrypted plain integer
     * @throws EncryptionException
     */
    public int decryptToIntFromRemoteService(String userId, String category, byte[] encryptedText) throws EncryptionException {
        // This reverses the BytesConverter.toBytes(int) applied by encryptFromRemoteService for
        // int.
        return BytesConverter.toInteger(decryptToBytesFromRemoteService(userId, category, encryptedText));
    }

    /**
     * Send an encrypted text to Keychain Service and return the decrypted short.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @return decrypted plain short
     * @throws EncryptionException
     */
    public short decryptToShortFromRemoteService(String userId, String category, byte[] encryptedText) throws EncryptionException {
        return BytesConverter.toShort(decryptToBytesFromRemoteService(userId, category, encryptedText));
    }

    /**
     * Send an encrypted text to Keychain Service and return the decrypted long.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @return decrypted plain long
     * @throws EncryptionException
     */
    public long decryptToLongFromRemoteService(String userId, String category, byte[] encryptedText) throws EncryptionException {
        return BytesConverter.toLong(decryptToBytesFromRemoteService(userId, category, encryptedText));
    }

    /**
     * Send an encrypted text to Keychain Service and return the decrypted float.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @return decrypted plain float
     * @throws EncryptionException
     */
    public float decryptToFloatFromRemoteService(String userId, String category, byte[] encryptedText) throws EncryptionException {
        return BytesConverter.toFloat(decryptToBytesFromRemoteService(userId, category, encryptedText));
    }

    /**
     * Send an encrypted text to Keychain Service and return the decrypted double.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @return decrypted plain double
     * @throws EncryptionException
     */
    public double decryptToDoubleFromRemoteService(String userId, String category, byte[] encryptedText) throws EncryptionException {
        return BytesConverter.toDouble(decryptToBytesFromRemoteService(userId, category, encryptedText));
    }

    /**
     * Send an encrypted text to Keychain Service and return the decrypted boolean.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @return decrypted plain boolean
     * @throws EncryptionException
     */
    public boolean decryptToBooleanFromRemoteService(String userId, String category, byte[] encryptedText) throws EncryptionException {
        return BytesConverter.toBoolean(decryptToBytesFromRemoteService(userId, category, encryptedText));
    }

    /**
     * Send an encrypted text to Keychain Service and return the decrypted enum.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @param clazz enum type
     * @return decrypted plain enum
     * @throws EncryptionException
     */
    public <T extends Enum<T>> T decryptToEnumFromRemoteService(String userId, String category, byte[] encryptedText, Class<T> clazz) throws EncryptionException {
        return BytesConverter.toEnum(decryptToBytesFromRemoteService(userId, category, encryptedText), clazz);
    }

    /**
     * Send an encrypted text to Keychain Service and return the decrypted datetime.
     * @param userId User identifier.
     * @param category Category.
     * @param encryptedText encrypted text to be decrypted
     * @return decrypted plain datetime
     * @throws EncryptionException
     */
    public ZonedDateTime decryptToDateTimeFromRemoteService(String userId, String category, byte[] encryptedText) throws EncryptionException {
        return BytesConverter.toZonedDateTime(decryptToBytesFromRemoteService(userId, category, encryptedText));
    }

    /**
     * This fetches all consent keys of the user from the service on every call, and nothing is
     * cached here. Each local encrypt or decrypt therefore costs one remote round trip.
     */
    private Key getKey(String userId, String category) throws RemoteServiceException, KeyNotFoundException {
        UserConsentKeyModel userConsentKey = keychainClient.getUserConsentKey(userId);

        // The match on category is exact and case-sensitive. A null category matches nothing and
        // ends in KeyNotFoundException, while a key model whose own category is null throws
        // NullPointerException. If several keys share the category, findAny may return any of
        // them.
        Optional<ConsentKeyModel> keyModel = userConsentKey.getKeys().stream()
                .filter(consentKeyModel -> consentKeyModel.getCategory().equals(category))
                .findAny();

        if (!keyModel.isPresent()) {
            // The user id and category are logged before throwing. Callers of the public methods
            // receive this as EncryptionException with the same message.
            LOG.error("Key not found for user {} on category {}", userId, category);
            throw new KeyNotFoundException("Encryption key not found for user " + userId + " on category " + category);
        }

        // byteValue() keeps only the low 8 bits of the key generation: 5 stays 5, 128 becomes
        // -128, and 300 becomes 44.
        KeySpec keySpec = new KeySpec(category, keyModel.get().getKeyGeneration().byteValue());
        return Key.from(keySpec, keyModel.get().getKey());
    }

}
