/*
 * Robolectric tests of ExpenseDatabase's schema upgrade, CSV backup and period totals. The upgrade
 * tests write an old database file with oldDatabase and seed default SharedPreferences before
 * ExpenseDatabase is opened, then check both the migrated rows and the rewritten preference keys.
 * The other tests start from an empty database, add rows with saveExpense (through add) and read
 * them back with getAllExpenses, query, getPeriodTotal and the min/max dates. Backup tests mark
 * external storage as mounted, since exportBackup and importBackup exchange a CSV file there.
 */
package de.pelvotia.expenses.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;

import de.pelvotia.expenses.AppTest;
import de.pelvotia.expenses.Main;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class ExpenseDatabaseTest extends AppTest {

    /**
     * Prefix of the export range preference keys; the upgrade tests check that string values
     * stored under it come back as ints.
     */
    private static final String RANGE = "de.example.expenses.export.range.key.";
    /**
     * Schema of the expenses table in old database files, shared by both upgrade tests through
     * oldDatabase.
     */
    private static final String EXPENSES = "CREATE TABLE expenses (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + "date DATETIME NOT NULL DEFAULT CURRENT_DATE, amount FLOAT NOT NULL, catID INTEGER, subCatID INTEGER, note TEXT)";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** An old database file: expenses and categories tables (plus the given extra SQL), at the version. */
    private static void oldDatabase(int version, String... sql) {
        File file = context().getDatabasePath("expenses.db");
        // The databases folder may not exist yet, and openOrCreateDatabase would fail without it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, parentID INTEGER, name VARCHAR, icon TEXT)");
        old.execSQL(EXPENSES);
        for (String s : sql) {
            old.execSQL(s);
        }
        // The version written here decides which upgrade steps ExpenseDatabase runs when it next
        // opens the file.
        old.setVersion(version);
        // Closed so that ExpenseDatabase opens the file itself and runs its upgrade.
        old.close();
    }

    @Test
    public void upgradeFromVersion1MigratesRowsAndLegacyFavorites() {
        oldDatabase(1, "INSERT INTO expenses VALUES(1, '2020-01-05 00:00:00', 10, 2, -1, 'Bus')",
                "INSERT INTO expenses VALUES(2, '2020-01-06 00:00:00', 7.5, 3, 301, 'Tea')");
        // Favorite slot 1 uses typed int/float values and slot 3 uses strings, so both stored
        // forms must migrate; slot 2 is absent and yields no favorite, which gives the size of 2.
        prefs().edit().putInt("FavCat1", 4).putInt("FavSubCat1", -1).putFloat("FavAmount1", -4.5f).putString("FavNote1", "Bread")
                .putString("FavCat3", "5").putString("FavSubCat3", "502").putString("FavAmount3", "-2.5").putString("FavNote3", "Milk")
                .putString("AutoShowSubCategory", "true").putString(RANGE + "mode", "2").putInt(RANGE + "from.year", 2019).commit();

        startMain();
        ExpenseDatabase db = ExpenseDatabase.getInstance(context());

        List<Expense> expenses = db.getAllExpenses();
        // Version 1 amounts were positive and come back negated (10 to -10, 7.5 to -7.5); a
        // subcategory of -1 becomes 200 for category 2, just as favorite category 4 gets 400,
        // while 301 is kept.
        assertEquals(-10f, expenses.get(0).details.amount, 0);
        assertEquals(200, expenses.get(0).details.subCategoryId);
        assertEquals(-7.5f, expenses.get(1).details.amount, 0);
        assertEquals(301, expenses.get(1).details.subCategoryId);
        List<Favorite> favorites = db.getAllFavorites();
        assertEquals(2, favorites.size());
        assertFavorite(favorites.get(0), 4, 400, -4.5f, "Bread");
        assertFavorite(favorites.get(1), 5, 502, -2.5f, "Milk");
        // Every legacy "Fav..." key must be gone once the favorites are rows.
        for (String key : prefs().getAll().keySet()) {
            assertFalse(key, key.startsWith("Fav"));
        }
        // The string "true" must now read as a boolean and the string "2" as an int, or these
        // typed getters would throw.
        assertTrue(prefs().getBoolean("AutoShowSubCategory", false));
        assertEquals(2, prefs().getInt(RANGE + "mode", 0));
        // already an int: left as it is
        assertEquals(2019, prefs().getInt(RANGE + "from.year", 0));
    }

    @Test
    public void upgradeFromVersion5OnlyConvertsExportRangeKeys() {
        // A version-5 file already has the favorite table and negative amounts, so only the
        // preference conversion may apply.
        oldDatabase(5, "CREATE TABLE favorite (id INTEGER PRIMARY KEY AUTOINCREMENT, category INTEGER NOT NULL, subcategory INTEGER NOT NULL, "
                + "amount REAL NOT NULL, note TEXT NOT NULL, used INTEGER NOT NULL, timestamp INTEGER NOT NULL)",
                "INSERT INTO expenses VALUES(1, '2020-01-05 00:00:00', -10, 2, 200, 'Bus')");
        prefs().edit().putString(RANGE + "to.month", "11").commit();

        ExpenseDatabase db = ExpenseDatabase.getInstance(context());

        // Still -10: the version-1 sign flip must not run again on a version-5 file.
        assertEquals(-10f, db.getAllExpenses().get(0).details.amount, 0);
        assertEquals(11, prefs().getInt(RANGE + "to.month", 0));
    }

    private static void assertFavorite(Favorite favorite, int category, int subCategory, float amount, String note) {
        assertEquals(category, favorite.details.categoryId);
        assertEquals(subCategory, favorite.details.subCategoryId);
        assertEquals(amount, favorite.details.amount, 0);
        assertEquals(note, favorite.details.note);
    }

    @Test
    public void backupRoundTripKeepsQuotedNotesAndTypedSettings() throws Exception {
        // Without a mounted state, exportBackup and importBackup cannot reach external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ExpenseDatabase db = ExpenseDatabase.getInstance(context());
        Expense expense = new Expense(date("2021-03-16"));
        expense.setAmount(-3f);
        expense.setCategoryId(2);
        expense.setSubCategoryId(201);
        // Apostrophes, double quotes, a ';' and newlines test how the CSV quotes a note.
        expense.setNote("Bob's; \"tea\"\nsecond line\n'third'");
        db.saveExpense(expense);
        add(db, "2021-03-17", -12.5f);
        prefs().edit().putBoolean("AutoShowSubCategory", false).putInt(RANGE + "mode", 3).putString("budget", "100").commit();

        assertTrue(db.exportBackup());
        // The table and the preferences are wiped, so everything asserted below must have come
        // from the backup file.
        db.db.execSQL("DELETE FROM expenses");
        prefs().edit().clear().commit();
        assertTrue(db.importBackup());

        List<Expense> expenses = db.getAllExpenses();
        assertEquals(2, expenses.size());
        Expense restored = expenses.get(0);
        // ';' is written as ',' so that it only ever separates fields
        assertEquals("Bob's, \"tea\"\nsecond line\n'third'", restored.details.note);
        assertEquals(-3f, restored.details.amount, 0);
        assertEquals(201, restored.details.subCategoryId);
        assertEquals(date("2021-03-16"), restored.date);
        // Each setting is restored with its original type: a boolean, an int and a string.
        assertFalse(prefs().getBoolean("AutoShowSubCategory", true));
        assertEquals(3, prefs().getInt(RANGE + "mode", 0));
        assertEquals("100", prefs().getString("budget", null));
    }

    @Test
    public void importRejectsUnknownColumnsAndWrongFieldCounts() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ExpenseDatabase db = ExpenseDatabase.getInstance(context());
        // The expenses table's columns in order; each data row must supply one field per name.
        String header = "_id;date;amount;catID;subCatID;note\n";

        // Values are single-quoted, while an unquoted NULL must be stored as SQL NULL, not as the
        // text "NULL".
        writeBackup(header + "'1';'2021-03-15 00:00:00';'-2';'1';'100';NULL\n");
        assertTrue(db.importBackup());
        Cursor cursor = db.query("SELECT note FROM expenses");
        assertTrue(cursor.moveToNext());
        assertTrue(cursor.isNull(0));
        cursor.close();

        // "price" is not an expenses column, so the import must throw.
        assertImportFails(db, "_id;date;amount;price\n'1';'2021-03-15 00:00:00';'-2';'3'\n");
        // Five fields for six columns must also throw.
        assertImportFails(db, header + "'1';'2021-03-15 00:00:00';'-2';'1';'100'\n");
    }

    private static void assertImportFails(ExpenseDatabase db, String csv) throws Exception {
        writeBackup(csv);
        try {
            db.importBackup();
            // Reached only when the import accepted the bad CSV; the CSV becomes the failure
            // message.
            fail(csv);
        } catch (SQLException expected) {
            // rejected
        }
    }

    private static void writeBackup(String csv) throws Exception {
        // The same expenses/expenses_backup.csv that importBackup reads, since the import at the
        // start of the last test sees what is written here.
        File dir = new File(Environment.getExternalStorageDirectory(), "expenses");
        dir.mkdirs();
        FileWriter writer = new FileWriter(new File(dir, "expenses_backup.csv"));
        writer.write(csv);
        writer.close();
    }

    @Test
    public void periodClausesFollowStartDayAndMonthEnds() throws Exception {
        ExpenseDatabase db = ExpenseDatabase.getInstance(context());
        // Fifteen days around the 14th/15th and month ends; day i gets the amount 1 << i, so every
        // total is a bit set naming exactly which days fell in the period.
        String[] days = { "2020-12-14", "2020-12-15", "2021-01-14", "2021-01-15", "2021-02-14", "2021-02-15", "2021-02-28",
                "2021-03-14", "2021-03-15", "2021-03-31", "2021-04-14", "2021-04-29", "2021-04-30", "2021-05-30", "2021-05-31" };
        for (int i = 0; i < days.length; i++) {
            // 1 << i stays exact as a float up to i = 14 (16384), so the sums compare with a delta
            // of 0.
            add(db, days[i], 1 << i);
        }

        // With start day 15, 2021-01-10 lies in the period 2020-12-15 to 2021-01-14 (days 1 and 2,
        // so 2 + 4), and 2021-03-14 in 2021-02-15 to 03-14 (days 5 to 7).
        db.periodStartDay = 15;
        assertEquals(2 + 4, total(db, "2021-01-10", Main.ViewState.DAY), 0);
        assertEquals(32 + 64 + 128, total(db, "2021-03-14", Main.ViewState.DAY), 0);
        assertEquals(256 + 512 + 1024, total(db, "2021-03-15", Main.ViewState.DAY), 0);
        // Start day 31 falls back to a shorter month's last day: 2021-02-28 opens a period running
        // to 03-30, so days 6 to 8 count and 03-31 does not; 04-29 lies in 03-31 to 04-29; 04-30
        // starts a new period that stops before 05-31.
        db.periodStartDay = 31;
        assertEquals(64 + 128 + 256, total(db, "2021-02-28", Main.ViewState.DAY), 0);
        assertEquals(512 + 1024 + 2048, total(db, "2021-04-29", Main.ViewState.DAY), 0);
        assertEquals(4096 + 8192, total(db, "2021-04-30", Main.ViewState.DAY), 0);
        // MONTH takes the calendar month here: March's 14th, 15th and 31st (days 7 to 9), not the
        // start-day period that DAY uses.
        assertEquals(128 + 256 + 512, total(db, "2021-03-01", Main.ViewState.MONTH), 0);

        // the first and last expense dates, which Main's "all" budget counts months between
        assertEquals(date("2020-12-14"), db.getMinDate());
        assertEquals(date("2021-05-31"), db.getMaxDate());
    }

    private static float total(ExpenseDatabase db, String day, Main.ViewState viewState) throws Exception {
        // Both the Calendar and date() use the default time zone, so the calendar lands at
        // midnight of the given day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date(day));
        return db.getPeriodTotal(calendar, viewState);
    }

    private static Expense add(ExpenseDatabase db, String day, float amount) throws Exception {
        Expense expense = new Expense(date(day));
        expense.setAmount(amount);
        db.saveExpense(expense);
        return expense;
    }

    private static java.util.Date date(String day) throws Exception {
        // Locale.US keeps the digits parseable whatever the default locale; the result is midnight
        // in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day);
    }
}
