/*
 * Turns the app's plain Category, Expense, Favorite and KeyValue objects into their Encrypted
 * counterparts and back, one field at a time. Each field is first turned into a string: numbers
 * via String.valueOf, the sign as "true"/"false" and dates as epoch milliseconds. That string goes
 * through the private encrypt, and the reverse convert methods decrypt each field and parse it
 * back. Both directions use the single SymmetricEncryption built in the constructor, so decrypt
 * reads the same key material and cipher settings that encrypt wrote with. Static helpers make
 * salts, hash text with a salt and convert between byte arrays and integer lists.
 */
package de.pelvotia.expenses.crypto;

import android.util.Base64;

import de.pelvotia.expenses.data.Category;
import de.pelvotia.expenses.data.Expense;
import de.pelvotia.expenses.data.Favorite;
import de.pelvotia.expenses.data.KeyValue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import lib.crypto.encryption.SymmetricEncryption;

public class EncryptedEntityMapper {
    /**
     * Supplies the key, algorithm, parameter spec, random source and Base64 mode that every
     * encrypt and decrypt call reads.
     */
    private final SymmetricEncryption encryption;
    public EncryptedEntityMapper(String key, byte[] salt, String rawKey) {
        encryption = SymmetricEncryption.create(key, rawKey, salt);
    }

    public EncryptedCategory convert(Category category) {
        EncryptedCategory result = new EncryptedCategory();
        // Ids are encrypted as decimal text, so convert(EncryptedCategory) must parse them back
        // with Integer.parseInt.
        result.setId(encrypt(String.valueOf(category.id)));
        result.setParent(encrypt(String.valueOf(category.parentId)));
        result.setName(encrypt(category.name));
        result.setIcon(encrypt(category.icon));
        return result;
    }

    public EncryptedExpense convert(Expense expense) {
        EncryptedExpense result = new EncryptedExpense();
        result.setId(encrypt(String.valueOf(expense.id)));
        result.setTime(encrypt(String.valueOf(expense.date.getTime())));
        result.setCategory(encrypt(String.valueOf(expense.details.categoryId)));
        result.setSubcategory(encrypt(String.valueOf(expense.details.subCategoryId)));
        result.setNote(encrypt(expense.details.note));
        // Only the sign is kept here; the amount itself is stored as an absolute value below.
        result.setNegative(encrypt(String.valueOf(expense.details.amount < 0)));
        // The absolute amount is split into whole units and five decimal places
        BigDecimal bf = new BigDecimal(expense.details.amount).abs().setScale(5, RoundingMode.HALF_UP);
        long dollars = bf.longValue();
        // Worked example: 3.05f becomes 3.0499999523... as a BigDecimal, and HALF_UP to five
        // places gives 3.05000. So dollars is 3, and pennies is 0.05000 moved five places right,
        // which is 5000.
        long pennies = bf.subtract(new BigDecimal(dollars)).movePointRight(5).longValue();
        result.setDollars(encrypt(String.valueOf(dollars)));
        result.setPennies(encrypt(String.valueOf(pennies)));
        return result;
    }

    public EncryptedFavorite convert(Favorite favorite) {
        EncryptedFavorite result = new EncryptedFavorite();
        result.setId(encrypt(String.valueOf(favorite.id)));
        result.setUsed(encrypt(String.valueOf(favorite.useCount)));
        result.setCategory(encrypt(String.valueOf(favorite.details.categoryId)));
        result.setSubcategory(encrypt(String.valueOf(favorite.details.subCategoryId)));
        result.setNote(encrypt(favorite.details.note));
        // lastUsed is stored as its own decimal text and read back with Long.parseLong.
        result.setTime(encrypt(String.valueOf(favorite.lastUsed)));
        result.setNegative(encrypt(String.valueOf(favorite.details.amount < 0)));
        // The absolute amount is split into whole units and five decimal places
        BigDecimal bf = new BigDecimal(favorite.details.amount).abs().setScale(5, RoundingMode.HALF_UP);
        // Same split as for expenses: -12.5f stores negative "true", dollars 12 and pennies 50000.
        long dollars = bf.longValue();
        long pennies = bf.subtract(new BigDecimal(dollars)).movePointRight(5).longValue();
        result.setDollars(encrypt(String.valueOf(dollars)));
        result.setPennies(encrypt(String.valueOf(pennies)));
        return result;
    }

    public EncryptedSetting convert(KeyValue kv) {
        EncryptedSetting result = new EncryptedSetting();
        // A null key or value passes through encrypt as null.
        result.setKey(encrypt(kv.key));
        result.setValue(encrypt(kv.value));
        return result;
    }

    public Category convert(EncryptedCategory e) {
        Category result = new Category();
        // Integer.parseInt throws NumberFormatException if the decrypted text is not a decimal
        // int, including when the stored field is null.
        result.id = Integer.parseInt(decrypt(e.getId()));
        result.parentId = Integer.parseInt(decrypt(e.getParent()));
        result.name = decrypt(e.getName());
        result.icon = decrypt(e.getIcon());
        return result;
    }

    public Expense convert(EncryptedExpense e) {
        Expense expense = new Expense();
        expense.id = Integer.parseInt(decrypt(e.getId()));
        expense.setCategoryId(Integer.parseInt(decrypt(e.getCategory())));
        expense.setSubCategoryId(Integer.parseInt(decrypt(e.getSubcategory())));
        expense.setNote(decrypt(e.getNote()));
        expense.date = new Date(Long.parseLong(decrypt(e.getTime())));
        StringBuilder sb = new StringBuilder();
        // Boolean.parseBoolean is true only for "true", ignoring case, so any other decrypted
        // value, or null, yields a positive amount.
        if(Boolean.parseBoolean(decrypt(e.getNegative()))) {
            sb.append("-");
        }
        sb.append(decrypt(e.getDollars()));
        sb.append(".");
        String pennies = decrypt(e.getPennies());
        // The decimal places are stored without leading zeros, restore all five digits
        while (pennies != null && pennies.length() < 5) {
            pennies = "0" + pennies;
        }
        sb.append(pennies);
        // Rebuilds e.g. "-12" + "." + "50000" into -12.5. Float.valueOf rounds the five decimal
        // digits to the nearest float, so the stored digits are not always reproduced exactly.
        expense.setAmount(Float.valueOf(sb.toString()));
        return expense;
    }

    public Favorite convert(EncryptedFavorite e) {
        Favorite favorite = new Favorite();
        favorite.id = Integer.parseInt(decrypt(e.getId()));
        favorite.useCount = Integer.parseInt(decrypt(e.getUsed()));
        favorite.setCategoryId(Integer.parseInt(decrypt(e.getCategory())));
        favorite.setSubCategoryId(Integer.parseInt(decrypt(e.getSubcategory())));
        favorite.setNote(decrypt(e.getNote()));
        // Reverses the String.valueOf(long) written by convert(Favorite).
        favorite.lastUsed = Long.parseLong(decrypt(e.getTime()));
        StringBuilder sb = new StringBuilder();
        if(Boolean.parseBoolean(decrypt(e.getNegative()))) {
            sb.append("-");
        }
        sb.append(decrypt(e.getDollars()));
        sb.append(".");
        String pennies = decrypt(e.getPennies());
        // The decimal places are stored without leading zeros, restore all five digits
        while (pennies != null && pennies.length() < 5) {
            pennies = "0" + pennies;
        }
        sb.append(pennies);
        favorite.setAmount(Float.valueOf(sb.toString()));
        return favorite;
    }

    public KeyValue convert(EncryptedSetting e) {
        KeyValue keyValue = new KeyValue();
        // A null key or value comes back from decrypt as null.
        keyValue.key = decrypt(e.getKey());
        keyValue.value = decrypt(e.getValue());
        return keyValue;
    }

    // Throws if encryption fails, so no plain text is stored as if encrypted
    private String encrypt(String data) {
        // A null input skips the cipher and is returned as null, so optional fields round-trip as
        // null.
        String crypted = data;
        try {
            if (data != null) {
                // The SecretKey and Cipher are rebuilt on every call from the shared config, and
                // nothing is cached between fields.
                SecretKey secretKey = encryption.getSecretKey(encryption.prepareKey(encryption.config.key));
                byte[] dataBytes = data.getBytes(encryption.config.charsetName);
                Cipher cipher = Cipher.getInstance(encryption.config.algorithm);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, encryption.config.parameterSpec, encryption.config.secureRandom);
                // Cipher output is binary, so it is Base64-encoded to fit the String fields of the
                // Encrypted classes.
                crypted = Base64.encodeToString(cipher.doFinal(dataBytes), encryption.config.base64Mode);
            }
        } catch(Exception ex) {
            // Any failure is reported to Crashlytics and rethrown unchecked, so callers need no
            // throws clause.
            com.crashlytics.android.Crashlytics.logException(ex);
            throw new IllegalStateException(ex);
        }
        return crypted;
    }

    // Throws if decryption fails, e.g. with a wrong key or a damaged value
    private String decrypt(String data) {
        String crypted = data;
        try {
            if (data != null) {
                // Reverses encrypt: the Base64 is decoded first, then the same key and cipher
                // settings are used in DECRYPT_MODE.
                byte[] dataBytes = Base64.decode(data, encryption.config.base64Mode);
                SecretKey secretKey = encryption.getSecretKey(encryption.prepareKey(encryption.config.key));
                Cipher cipher = Cipher.getInstance(encryption.config.algorithm);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, encryption.config.parameterSpec, encryption.config.secureRandom);
                crypted = new String(cipher.doFinal(dataBytes));
            }
        } catch(Exception ex) {
            com.crashlytics.android.Crashlytics.logException(ex);
            throw new IllegalStateException(ex);
        }
        return crypted;
    }

    /**
     * Returns length bytes from a SHA1PRNG SecureRandom, and a length of 0 gives an empty array.
     * getInstance throws NoSuchAlgorithmException if no provider offers SHA1PRNG.
     */
    public static byte[] generateSalt(int length) throws NoSuchAlgorithmException {
        byte[] salt = new byte[length];
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.nextBytes(salt);

        return salt;
    }

    /**
     * Feeds the salt and then the text's bytes into SHA-256 and returns the 32-byte digest as 64
     * lowercase hex characters.
     */
    public static String hash(String text, byte[] salt) throws NoSuchAlgorithmException {
        StringBuilder stringBuilder = new StringBuilder();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(salt);
        byte[] bytes = digest.digest(text.getBytes());
        for (byte aByte : bytes) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps the leading zero. For
            // example, byte 0x0a becomes 266, then "10a", then "0a".
            stringBuilder.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
        }

        return stringBuilder.toString();
    }

    /**
     * null maps to null and an empty list to an empty array. The cast keeps only the low eight
     * bits of each value, so 200 becomes -56 and 256 becomes 0.
     */
    public static byte[] toByte(List<Integer> integers) {
        if(integers == null) {
            return null;
        } else if(integers.isEmpty()) {
            return new byte[0];
        }
        byte[] bytes = new byte[integers.size()];
        for(int i = 0; i < integers.size(); i++)
        {
            bytes[i] = (byte) (int) integers.get(i);
        }
        return bytes;
    }

    /**
     * Inverse of toByte for values in -128..127: each byte is sign-extended, so 0xC8 comes back as
     * -56, not 200.
     */
    public static Integer[] toInteger(byte[] bytes) {
        if(bytes == null) {
            return null;
        } else if(bytes.length == 0) {
            return new Integer[0];
        }
        Integer[] integers = new Integer[bytes.length];
        for(int i = 0; i < bytes.length; i++)
        {
            integers[i] = (int) bytes[i];
        }
        return integers;
    }
}
