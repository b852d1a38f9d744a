/*
 * Drives DataActivity end to end under Robolectric. Each test stores rows through ExpenseDatabase,
 * opens the activity from Main's navigation drawer, clicks a preference row and answers the
 * dialogs that follow. It then checks the backup files on external storage, the database, the
 * default shared preferences or the Firebase backup node. assertSnackbar is the synchronisation
 * point, alternating real sleeps with main-looper idling until the expected outcome text shows.
 * The storage permission is either granted up front with grant, or given in answer to the
 * activity's own request with grantAfterRequest when a test checks that the task waits for it.
 */
package de.pelvotia.expenses.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import de.pelvotia.expenses.AppTest;
import de.pelvotia.expenses.Main;
import de.pelvotia.expenses.R;
import de.pelvotia.expenses.crypto.EncryptedEntityMapper;
import de.pelvotia.expenses.crypto.EncryptedExpense;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 13-15, 17 and 18: DataActivity opened from Main's drawer, its task run through DataTaskFragment. */
public class DataActivityTest extends AppTest {
    /**
     * The backup, restore and export tests all need this permission. They either grant it first or
     * grant it after the activity has asked.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The order matters: the e-mail check expects the attachment URIs in exactly this order, from
     * expenses through categories and favorites to settings.
     */
    private static final String[] FILES = {"expenses_backup.csv", "expenses_backup_categories.csv",
            "expenses_backup_favorites.csv", "expenses_backup_settings.csv"};
    /**
     * The key mixes upper and lower case, a digit and a symbol in ten characters. The key dialog
     * must rate it very strong, with the meter at 100.
     */
    private static final String KEY = "Abcdefgh1!";
    /**
     * Every expected attachment URI is this base followed by a file name from the expenses folder.
     */
    private static final String PROVIDER = "content://de.example.expenses.data.backupActivity.email.file.provider/expenses/";

    /** Mounts the storage; FileProvider keeps the storage path of an earlier test in a static cache. */
    @Before
    public void mountStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The field is private and static, hence the reflection and get(null). Clearing it makes
        // the provider rebuild its paths from this test's storage directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void backupWaitsForPermissionThenWritesFilesAndEmailsThem() throws Exception {
        add("Lunch", -12.5f, Calendar.getInstance());
        DataActivity a = open(R.id.menuMainBackup);
        // The stored value contains the separator character used by the settings file. The
        // equal-count check below only passes if this value does not add an extra column.
        prefs().edit().putString("LastVersion", "2.0;beta").commit();
        click(a, "Backup");
        // The permission has not been granted yet, so the click alone must write nothing.
        assertFalse(file(FILES[0]).exists());
        grantAfterRequest(a);
        assertSnackbar(a, R.string.OperationSuccess, R.string.Backup);
        assertTrue(read(file(FILES[0])).contains("'Lunch'"));
        assertTrue(read(file(FILES[3])).contains("currency;"));
        // restore pairs keys and values by position
        String[] settings = read(file(FILES[3])).split("\n");
        // The header row of keys and the row of values must split into the same number of fields.
        // For example, "currency;AutoShowSubCategory;" and "JPY;true;" both give two, because
        // split drops trailing empty strings.
        assertEquals(settings[0].split(";").length, settings[1].split(";").length);
        click(a, "BackupAndEmail");
        assertSnackbar(a, R.string.OperationSuccess, R.string.BackupAndEmail);
        Intent send = chooser(a, Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One attachment per backup file, checked in FILES order.
        assertEquals(4, uris.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(PROVIDER + FILES[i], uris.get(i).toString());
        }
    }

    @Test
    public void restoreReadsBackupFilesAndWithoutFilesKeepsTables() throws Exception {
        // Granted up front, because this test does not check the wait for the permission.
        grant();
        ExpenseDatabase db = add("Lunch", -12.5f, Calendar.getInstance());
        int categories = db.getAllCategories().size();
        DataActivity a = open(R.id.menuMainRestore);
        assertFalse(file(FILES[0]).exists());
        // With no backup files present, restore still reports success and leaves the existing
        // expense in place.
        confirm(a, "Restore");
        assertSnackbar(a, R.string.OperationSuccess, R.string.Restore);
        assertEquals("Lunch", db.getAllExpenses().get(0).details.note);
        // Fields are quoted with single quotes and separated by semicolons, with a header row
        // first. The id 5 in the row must become the restored expense's id.
        write(FILES[0], "_id;date;amount;catID;subCatID;note\n'5';'2020-03-15 00:00:00';'-7.5';'1';'100';'Cinema'\n");
        write(FILES[2], "id;category;subcategory;amount;note;used;timestamp\n'2';'1';'100';'3.25';'Bus';'4';'0'\n");
        // No categories file is written, so the category table must keep its earlier size. The
        // settings are paired by position: currency becomes JPY and AutoShowSubCategory becomes
        // true.
        write(FILES[3], "currency;AutoShowSubCategory;\nJPY;true;\n");
        confirm(a, "Restore");
        assertSnackbar(a, R.string.OperationSuccess, R.string.Restore);
        List<Expense> expenses = db.getAllExpenses();
        // Exactly one expense, so the restored file replaced "Lunch" instead of being added to it.
        assertEquals(1, expenses.size());
        assertEquals("Cinema", expenses.get(0).details.note);
        assertEquals(-7.5f, expenses.get(0).details.amount, 0f);
        assertEquals(5, expenses.get(0).id);
        assertEquals("Bus", db.getAllFavorites().get(0).details.note);
        assertEquals(4, db.getAllFavorites().get(0).useCount);
        assertEquals(categories, db.getAllCategories().size());
        assertEquals("JPY", prefs().getString("currency", null));
        assertTrue(prefs().getBoolean("AutoShowSubCategory", false));
    }

    @Test
    public void exportWritesTheChosenRangeAndRefusesFromAfterTo() throws Exception {
        grant();
        add("Now", 1f, Calendar.getInstance());
        // One expense is dated now and one far in the past, so the custom range and "this month"
        // each select exactly one of them.
        add("Old", 2f, new GregorianCalendar(2020, Calendar.MARCH, 15));
        DataActivity a = open(R.id.menuMainExport);
        AlertDialog d = dialog(a, "Export", R.id.export_range_custom);
        ((DatePicker) d.findViewById(R.id.export_range_from)).updateDate(2020, Calendar.MARCH, 1);
        ((DatePicker) d.findViewById(R.id.export_range_to)).updateDate(2020, Calendar.MARCH, 15);
        // The range runs from the first to the fifteenth of the old expense's month. Because "Old"
        // must be exported, an expense on the to-day itself has to count as inside the range.
        positive(d);
        assertSnackbar(a, R.string.OperationSuccess, R.string.Export);
        String csv = read(file("export.csv"));
        assertTrue(csv.contains("'Old'"));
        assertFalse(csv.contains("'Now'"));
        // Only the from date moves, to a day after the unchanged to date, which makes the range
        // invalid.
        d = dialog(a, "Export", R.id.export_range_custom);
        ((DatePicker) d.findViewById(R.id.export_range_from)).updateDate(2020, Calendar.APRIL, 1);
        positive(d);
        assertSnackbar(a, R.string.toast_invalid_period_specified);
        // The refused export must leave the earlier file exactly as it was.
        assertEquals(csv, read(file("export.csv")));
        // "This month" must select only the expense dated now.
        positive(dialog(a, "ExportAndEmail", R.id.export_range_this_month));
        assertSnackbar(a, R.string.OperationSuccess, R.string.ExportAndEmail);
        csv = read(file("export.csv"));
        assertTrue(csv.contains("'Now'"));
        assertFalse(csv.contains("'Old'"));
        assertEquals(PROVIDER + "export.csv", chooser(a, Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void cloudBackupAsksKeyAndStoresEncryptedData() throws Exception {
        // An empty favorite is saved as well, so the uploaded favorites node must exist.
        add("Lunch", -12.5f, Calendar.getInstance()).saveFavorite(new Favorite());
        DataActivity a = open(R.id.menuMainBackup);
        click(a, "BackupFirebase");
        // The first attempt has no signed-in user and must be refused before the key dialog opens.
        assertSnackbar(a, R.string.toast_not_logged_in);
        FirebaseAuth.getInstance().setCurrentUser(new FirebaseUser("u1", "Ann", null));
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline case.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(a, "BackupFirebase");
        assertSnackbar(a, R.string.toast_offline);
        shadowOf(cm).setActiveNetworkInfo(online);
        click(a, "BackupFirebase");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        TextView input = d.findViewById(R.id.securitykey_input);
        TextView quality = d.findViewById(R.id.securitykey_quality);
        ProgressBar meter = d.findViewById(R.id.securitykey_strength_progressbar);
        // Four characters leave OK disabled, the meter at 0 and the too-short text shown. One more
        // character enables OK.
        input.setText("abcd");
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(0, meter.getProgress());
        assertEquals(a.getString(R.string.password_strength_too_short), quality.getText().toString());
        input.setText("abcde");
        assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        enterKey(KEY);
        assertEquals(100, meter.getProgress());
        assertEquals(a.getString(R.string.password_strength_very_strong), quality.getText().toString());
        // Waits for the storage permission, then encrypts with the key entered
        grantAfterRequest(a);
        assertSnackbar(a, R.string.OperationSuccess, R.string.backupCloudTitle);
        DataSnapshot cloud = cloud();
        for (String node : new String[]{"salt", "hash", "categories", "expenses", "favorites", "preferences"}) {
            assertTrue(node, cloud.child(node).exists());
        }
        // The first expense is stored under index 0. For the -12.5 amount, neither the dollars
        // "12" nor the negative flag "true" may appear in clear text.
        EncryptedExpense e = cloud.child("expenses/0").getValue(EncryptedExpense.class);
        assertNotEquals("Lunch", e.getNote());
        assertNotEquals("12", e.getDollars());
        assertNotEquals("true", e.getNegative());
        // The salt is stored as a list of integers and converted back to bytes. The stored hash
        // must then equal the hash of the entered key with that salt.
        byte[] salt = EncryptedEntityMapper.toByte(cloud.child("salt").getValue(new GenericTypeIndicator<List<Integer>>() {
        }));
        assertEquals(EncryptedEntityMapper.hash(KEY, salt), cloud.child("hash").getValue(String.class));
    }

    @Test
    public void cloudRestoreRefusesWrongKeyAndRestoresAllTables() throws Exception {
        grant();
        FirebaseAuth.getInstance().setCurrentUser(new FirebaseUser("u1", "Ann", null));
        ExpenseDatabase db = add("Lunch", -12.05f, Calendar.getInstance());
        Favorite favorite = new Favorite();
        favorite.setNote("Bus");
        db.saveFavorite(favorite);
        String currency = prefs().getString("currency", null);
        DataActivity restore = open(R.id.menuMainRestore);
        cloudRestore(restore, KEY);
        // Before any backup exists, a cloud restore must report that no data was found.
        assertSnackbar(restore, R.string.toast_no_data_found);
        DataActivity backup = open(R.id.menuMainBackup);
        // This backup does not wait for the permission, because grant() was called at the start of
        // the test.
        click(backup, "BackupFirebase");
        enterKey(KEY);
        assertSnackbar(backup, R.string.OperationSuccess, R.string.backupCloudTitle);
        List<Expense> expenses = db.getAllExpenses();
        int categories = db.getAllCategories().size();
        // The tables are emptied through the database handle directly and the currency is changed,
        // so only a successful restore can bring them back.
        for (String table : new String[]{"expenses", "favorite", "categories"}) {
            db.db.delete(table, null, null);
        }
        prefs().edit().putString("currency", "JPY").commit();
        cloudRestore(restore, "wrong key");
        // A wrong key must be refused before anything is written: the tables stay empty and the
        // currency stays JPY.
        assertSnackbar(restore, R.string.toast_wrong_encryption_key);
        assertTrue(db.getAllExpenses().isEmpty() && db.getAllCategories().isEmpty());
        assertEquals("JPY", prefs().getString("currency", null));
        cloudRestore(restore, KEY);
        assertSnackbar(restore, R.string.OperationSuccess, R.string.restoreCloudTitle);
        // The expense list must equal the one read before the backup, so ids, notes and the -12.05
        // amount all survive the encrypted round trip.
        assertEquals(expenses, db.getAllExpenses());
        assertEquals("Bus", db.getAllFavorites().get(0).details.note);
        assertEquals(categories, db.getAllCategories().size());
        assertEquals(currency, prefs().getString("currency", null));
    }

    /**
     * Every expense goes into category 1 and subcategory 100, the same ids the restore CSV uses.
     * The shared database instance is returned so callers can read it back.
     */
    private static ExpenseDatabase add(String note, float amount, Calendar date) {
        ExpenseDatabase db = ExpenseDatabase.getInstance(context());
        Expense expense = new Expense(date.getTime());
        expense.setNote(note);
        expense.setAmount(amount);
        expense.setCategoryId(1);
        expense.setSubCategoryId(100);
        db.saveExpense(expense);
        return db;
    }

    /**
     * Selecting the drawer item makes Main start DataActivity. The intent it started is then used
     * to build the activity, so the menu item id decides which screen opens.
     */
    private static DataActivity open(int item) {
        Main main = startMain().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(item));
        DataActivity a = Robolectric.buildActivity(DataActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return a;
    }

    /**
     * Rows are matched by identity against the preference with this key. A key with no row clicks
     * nothing, and the test then fails at a later assertion.
     */
    private static void click(DataActivity a, String key) {
        ListView list = a.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == a.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /**
     * The radio id chooses the range option in the dialog that the click opened.
     */
    private static AlertDialog dialog(DataActivity a, String key, int radio) {
        click(a, key);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.findViewById(radio).performClick();
        return d;
    }

    private static void confirm(DataActivity a, String key) {
        click(a, key);
        positive(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void positive(AlertDialog d) {
        // A dialog that still refuses its input fails here instead of going unnoticed.
        assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void cloudRestore(DataActivity a, String key) {
        // Restore first asks for confirmation and only then opens the key dialog.
        confirm(a, "RestoreFirebase");
        enterKey(key);
    }

    private static void enterKey(String key) {
        // Always takes the latest dialog, so this must be called right after the step that opens
        // the key dialog.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.securitykey_input)).setText(key);
        positive(d);
    }

    private static void grantAfterRequest(DataActivity a) {
        // The activity must have asked for exactly the write permission. The grant is then
        // recorded in the shadow application and delivered by calling the activity's result
        // callback directly.
        assertArrayEquals(new String[]{WRITE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        grant();
        a.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
    }

    private static Intent chooser(DataActivity a, String action) {
        // The next started activity must be a chooser wrapping an intent of the given action. The
        // inner intent is returned.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, send.getAction());
        return send;
    }

    /** Waits for the task's outcome: a snackbar with the texts joined by spaces. */
    private static void assertSnackbar(DataActivity a, int... texts) throws InterruptedException {
        // For example, OperationSuccess and Backup give the success text, then one space, then the
        // backup text.
        StringBuilder text = new StringBuilder();
        for (int res : texts) {
            text.append(text.length() > 0 ? " " : "").append(a.getString(res));
        }
        Set<String> seen = new HashSet<>();
        // Allows up to 3000 rounds of 10 ms real sleep plus 50 ms of looper time, at least 30 s of
        // real time. Every text seen is kept, so a failure message lists what did appear.
        for (int i = 0; i < 3000 && !seen.contains(text.toString()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            snackbars(a.getWindow().getDecorView(), seen);
        }
        assertTrue(seen.toString(), seen.contains(text.toString()));
        // Lets the snackbar time out so that the next one is the only one shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /**
     * Collects the text of every view with the snackbar text id anywhere in the tree, whether
     * visible or not.
     */
    private static void snackbars(View view, Set<String> texts) {
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            snackbars(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Returns whatever the listener stored before addListenerForSingleValueEvent returned. If the
     * snapshot arrives later, the result is null.
     */
    private static DataSnapshot cloud() {
        final DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference("users/u1/backup").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return result[0];
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /**
     * All backup and export files sit in the expenses folder of the external storage directory.
     */
    private static File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), "expenses/" + name);
    }

    private static void write(String name, String text) throws Exception {
        // The folder may not exist yet, as in the restore test, where no backup was written
        // before.
        file(name).getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file(name))) {
            writer.write(text);
        }
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8, so text comparisons between reads are exact.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
