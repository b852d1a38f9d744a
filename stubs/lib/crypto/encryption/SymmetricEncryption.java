// Stand-in for the symmetric encryption library: AES/CBC with a key derived (javax.crypto) from
// the security key, a raw key and the salt, and an IV taken from the salt, so data encrypted with
// the same three decrypts in any later run.
package lib.crypto.encryption;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SymmetricEncryption {
    public static final class Config {
        public String key;
        public String charsetName = "UTF-8";
        public String algorithm = "AES/CBC/PKCS5Padding";
        public AlgorithmParameterSpec parameterSpec;
        public SecureRandom secureRandom = new SecureRandom();
        public int base64Mode = Base64.NO_WRAP;
    }

    public final Config config = new Config();
    private final String rawKey;
    private final byte[] salt;

    private SymmetricEncryption(String key, String rawKey, byte[] salt) {
        config.key = key;
        config.parameterSpec = new IvParameterSpec(Arrays.copyOf(salt, 16));
        this.rawKey = rawKey;
        this.salt = salt.clone();
    }

    public static SymmetricEncryption create(String key, String rawKey, byte[] salt) {
        return new SymmetricEncryption(key, rawKey, salt);
    }

    /** The key material: key and raw key in the configured charset. */
    public byte[] prepareKey(String key) throws UnsupportedEncodingException {
        return (key + rawKey).getBytes(config.charsetName);
    }

    /** The AES-256 key: SHA-256 of the prepared key followed by the salt. */
    public SecretKey getSecretKey(byte[] preparedKey) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(preparedKey);
        return new SecretKeySpec(digest.digest(salt), "AES");
    }
}
