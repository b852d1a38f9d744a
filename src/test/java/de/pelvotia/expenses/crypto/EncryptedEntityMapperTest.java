/*
 * Checks the cloud backup's entity mapper in both directions. An expense, a favorite and a setting
 * are each converted to their encrypted forms and back, and the key hash is compared over equal
 * and altered inputs. One mapper built from a fixed key, salt and user id does all the
 * conversions, so encryption and decryption share those three inputs. The second test then builds
 * mappers that each differ in exactly one of them and must fail to decrypt.
 */
package de.pelvotia.expenses.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import de.pelvotia.expenses.data.Expense;
import de.pelvotia.expenses.data.Favorite;
import de.pelvotia.expenses.data.KeyValue;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cloud backup's mapping as DataTaskFragment uses it: one mapper per key, salt and user. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedEntityMapperTest {
    /**
     * The salt includes negative values, zero and both ends of the signed byte range, so the trip
     * through the integer list must keep every sign intact.
     */
    private static final byte[] SALT = {-128, -1, 0, 1, 7, 42, 127, -77, 5, 6, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    private final EncryptedEntityMapper mapper = new EncryptedEntityMapper("secret key", SALT, "u1");

    @Test
    public void amountsSplitIntoDollarsAndPenniesRoundTripExactly() {
        // The amounts cover both signs, a value below one cent, a value with a zero whole part and
        // one with six integer digits. Each must come back from its dollars-and-pennies form with
        // zero tolerance.
        for (float amount : new float[]{-12.05f, 0.99f, 100f, -0.00001f, 123456.78f}) {
            Expense expense = new Expense(new Date(1577934000000L));
            expense.id = 7;
            expense.setAmount(amount);
            expense.setCategoryId(3);
            expense.setSubCategoryId(301);
            expense.setNote("Lunch");
            EncryptedExpense encrypted = mapper.convert(expense);
            // Checks only that the whole-number part is not stored in clear text. For -12.05f, the
            // dollars field must not read "12".
            assertNotEquals(String.valueOf((long) Math.abs(amount)), encrypted.getDollars());
            assertNotEquals("Lunch", encrypted.getNote());
            Expense back = mapper.convert(encrypted);
            assertEquals(amount, back.details.amount, 0f);
            assertEquals(expense, back);
            assertEquals(7, back.id);

            Favorite favorite = new Favorite(expense.details);
            favorite.id = 4;
            favorite.useCount = 2;
            favorite.lastUsed = 99L;
            // The favorite makes the same round trip, and useCount and lastUsed must come back
            // alongside the details.
            Favorite favBack = mapper.convert(mapper.convert(favorite));
            assertEquals(amount, favBack.details.amount, 0f);
            assertEquals(favorite.details, favBack.details);
            assertEquals(2, favBack.useCount);
            assertEquals(99L, favBack.lastUsed);
        }
    }

    @Test
    public void keyCheckAndDecryptionNeedTheSameKeySaltAndUser() throws Exception {
        String hash = EncryptedEntityMapper.hash("secret key", SALT);
        assertEquals(hash, EncryptedEntityMapper.hash("secret key", SALT.clone()));
        // The salt travels through the cloud as a list of integers
        assertEquals(hash, EncryptedEntityMapper.hash("secret key",
                EncryptedEntityMapper.toByte(Arrays.asList(EncryptedEntityMapper.toInteger(SALT)))));
        byte[] otherSalt = SALT.clone();
        otherSalt[0] = 1;
        // A change of one key character, or of the first salt byte alone, must each give a
        // different hash.
        assertNotEquals(hash, EncryptedEntityMapper.hash("secret kez", SALT));
        assertNotEquals(hash, EncryptedEntityMapper.hash("secret key", otherSalt));

        KeyValue setting = new KeyValue();
        setting.key = "currency";
        setting.value = "EUR";
        EncryptedSetting encrypted = mapper.convert(setting);
        assertNotEquals("EUR", encrypted.getValue());
        assertEquals("EUR", mapper.convert(encrypted).value);
        // Each of these mappers differs from the encrypting one in exactly key, salt or user id,
        // so each of the three inputs alone must be enough to break decryption.
        for (EncryptedEntityMapper other : new EncryptedEntityMapper[]{new EncryptedEntityMapper("secret kez", SALT, "u1"),
                new EncryptedEntityMapper("secret key", otherSalt, "u1"), new EncryptedEntityMapper("secret key", SALT, "u2")}) {
            // A value that does not decrypt is refused, not handed on as the cipher text
            assertThrows(IllegalStateException.class, () -> other.convert(encrypted));
        }
    }
}
