/*
 * Stores expenses, a two-level category tree and saved favorite entries in one SQLite database,
 * and moves them to and from semicolon-separated files on external storage. getInstance builds one
 * shared object: opening the database runs onCreate or the fall-through onUpgrade steps, then the
 * currency formatter and an in-memory cache of category names are loaded. Sub-category ids are
 * derived from their parent as parent*100 plus a position, and a stored sub-category of -1 is
 * rewritten to parent*100. Query helpers return SQL fragments or cursors, while saveExpense and
 * saveCategory insert when the id is -1 and update otherwise. A backup import empties and refills
 * each table, applies saved settings and then calls reload to rebuild the cache and migrate
 * favorites.
 */
package de.pelvotia.expenses.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

import de.pelvotia.expenses.Main;
import de.pelvotia.expenses.R;
import de.pelvotia.expenses.tools.AppHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Encapsulates access to the expenses SQLite database (categories, expenses, favorites) and exposes queries, backup/export, and cached helpers for categories and currency.
 */
public final class ExpenseDatabase extends SQLiteOpenHelper {
    /**
     * Created on the first getInstance call and returned unchanged afterwards, whatever context
     * later callers pass.
     */
    private static ExpenseDatabase instance;
    /**
     * Assigned only after getWritableDatabase returns, so code reached from onCreate or onUpgrade
     * has to use the database passed in as a parameter.
     */
    public final SQLiteDatabase db;

    /**
     * Read by loadCurrency, the upgrade steps, the legacy favorite migration and the settings
     * backup.
     */
    private final SharedPreferences prefs;
    private final Resources res;
    private final NumberFormat currencyFormat;

    /**
     * Start day of the spending period used by buildDateClause in day mode; it is 0 until a caller
     * assigns it.
     */
    public int periodStartDay;

    /**
     * Format of the stored date column; Locale.US keeps the digits and separators fixed, so stored
     * text parses back and sorts in date order.
     */
    public final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Short date in the device locale, used only for the human-readable export rows.
     */
    private final DateFormat dateFormatDisplay = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    /**
     * Kept in step with currencyFormat by setCurrency.
     */
    public Currency currency;
    /**
     * Maps a category id to "name#icon"; filled by loadCategoryCache and kept current by
     * addCategory and saveCategory.
     */
    public Hashtable<Integer, String> categoryNames;

    /**
     * Passes schema version 6; a database at a lower version goes through onUpgrade from its old
     * version.
     */
    private ExpenseDatabase(Context context) {
        super(context, "expenses.db", null, 6);
        currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        res = context.getResources();
        // getWritableDatabase may call onCreate, which reads res, or onUpgrade, which reads prefs,
        // so both fields must be assigned before this line.
        db = getWritableDatabase();
    }

    /**
     * Returns -1 when the cursor has no such column, the same value the code uses for an unset id.
     */
    private static int getIntColumn(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return columnIndex == -1 ? -1 : cursor.getInt(columnIndex);
    }
    /**
     * Writes the new row id back into the favorite, so a later updateFavorite finds the row; a
     * failed insert throws instead of returning -1.
     */
    private static int insertFavorite(SQLiteDatabase db, Favorite favorite) {
        int id = (int) db.insert("favorite", null, favoriteValues(favorite));
        if(id == -1) {
            throw new IllegalStateException("Error while inserting " + favorite + ". rowId was -1.");
        }
        favorite.id = id;
        return id;
    }
    /**
     * Shared by expenses and favorites, which name their id columns differently. An unset category
     * (-1) is stored as 0, and an unset sub-category becomes the parent's default row: category 5
     * with sub-category -1 gives 5 and 500.
     */
    private static ContentValues buildExpenseValues(EntryValues details, String categoryColumn, String subCatColumn) {
        ContentValues values = new ContentValues();
        values.put(categoryColumn, nullIdToZero(details.categoryId));
        values.put(subCatColumn, resolveSubCategoryId(details.categoryId, details.subCategoryId));
        values.put("amount", details.amount);
        values.put("note", details.note);
        return values;
    }
    /**
     * Unlike categoryValues, the id is written explicitly, so the row keeps the caller's id
     * instead of an autoincrement one.
     */
    private static ContentValues buildCategoryValuesWithId(Category category, int id) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.putAll(categoryValues(category));
        return values;
    }

    /**
     * The currency and category cache are loaded only here and in reload, so they reflect the
     * database at creation time plus the changes made through this class.
     */
    public static ExpenseDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ExpenseDatabase(context);
            instance.loadCurrency();
            instance.loadCategoryCache();
        }

        return instance;
    }

    /**
     * Rows of one exact category and sub-category pair, newest first.
     */
    public static String buildExpenseQuery(int categoryId, int subCategoryId) {
        return "SELECT * from expenses WHERE (catID = '" + String.valueOf(categoryId) + "') AND (subCatID = '" + String.valueOf(subCategoryId) + "') ORDER BY date desc";
    }

    /**
     * Values are kept as name + "#" + icon. getCategoryName reads back the part before the
     * first '#'.
     */
    private void putCategoryName(int id, String name, String icon) {
        categoryNames.put(id, name + "#" + icon);
    }

    /**
     * Header is the column names joined by ';'. Each value is wrapped in single quotes with inner
     * quotes doubled, and any ';' inside it becomes ',', so importCsv can split on ';' and
     * putCsvValue can strip the quotes again.
     */
    private static void writeCursorAsCsv(Cursor cursor, FileWriter writer) throws IOException {
        String s = "";
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            s += cursor.getColumnName(i);
            if (i < cursor.getColumnCount() - 1)
                s += ";";
        }

        // Each pass writes the line built in the pass before, starting with the header, and stops
        // when there is no next row; a table with no rows still gets its header line.
        while (true) {
            writer.append(s).append("\n");

            if (!cursor.moveToNext())
                break;

            s = "";

            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String obj = cursor.getString(i);
                // A NULL column is written as an empty quoted value, so it comes back as an empty
                // string rather than NULL on import.
                if (obj == null)
                    obj = "";

                s += DatabaseUtils.sqlEscapeString(obj.replace(';', ','));
                if (i < cursor.getColumnCount() - 1)
                    s += ";";
            }
        }
    }

    /**
     * Rewrites sub-category -1 to the parent's default sub-category row in both favorite and
     * expense rows; rows without -1 are untouched, so repeating it changes nothing.
     */
    private static void migrateSubCategoryIds(SQLiteDatabase db) {
        Cursor cursor = db.query("favorite", new String[] { "id", "category", "subcategory" }, "subcategory=?", new String[] { "-1" }, null, null, null);
        while(cursor.moveToNext()) {
            int id = cursor.getInt(0);
            ContentValues values = new ContentValues();
            // Column 1 is the parent category; category 7 gives sub-category 700.
            values.put("subcategory", cursor.getInt(1) * 100);
            db.update("favorite", values, "id=?", new String[] { String.valueOf(id) });
        }
        cursor.close();

        cursor = db.query("expenses", new String[] { "_id", "catID", "subCatID" }, "subCatID=?", new String[] { "-1" }, null, null, null);
        while(cursor.moveToNext()) {
            int id = cursor.getInt(0);
            ContentValues values = new ContentValues();
            values.put("subCatID", cursor.getInt(1) * 100);
            db.update("expenses", values, "_id=?", new String[] { String.valueOf(id) });
        }
        cursor.close();
    }

    /**
     * A missing backup file is skipped and leaves that table as it is.
     */
    private void importTable(File dir, String fileName, String tableName) throws IOException {
        File file = new File(dir, fileName);
        if (!file.exists())
            return;

        FileReader fileReader = new FileReader(file);
        try {
            importCsv(tableName, fileReader);
        } finally {
            fileReader.close();
        }
    }

    /**
     * Replaces the whole content of tableName with the rows of a file written by writeCursorAsCsv.
     * The first line names the columns; each later record is split on ';' and inserted.
     */
    private void importCsv(String tableName, FileReader fileReader) throws IOException {
        // The table is emptied before the header is read or checked.
        db.execSQL("DELETE FROM " + tableName);

        // A zero-row query yields the table's column names without reading data, to check the file
        // header against.
        Cursor columnCursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
        String[] tableColumns = columnCursor.getColumnNames();
        columnCursor.close();

        BufferedReader bufferedReader = new BufferedReader(fileReader);
        // Header names are checked without regard to case, so a header written as "_ID" still
        // matches "_id".
        String[] columnNames = bufferedReader.readLine().trim().split(";");
        for (int i = 0; i < columnNames.length; i++) {
            columnNames[i] = columnNames[i].trim();
            if (!containsColumn(tableColumns, columnNames[i])) {
                throw new SQLException("Unknown column " + columnNames[i] + " in " + tableName);
            }
        }

        while (true) {
            String line = bufferedReader.readLine();
            if (line == null) {
                break;
            }

            // Set when the file ends inside a quoted value; the unfinished record is dropped and
            // reading stops.
            boolean skipLine = false;

            // Quoted values double their inner quotes, so an odd count means the last value is
            // still open.
            int q = countQuotes(line);

            // a quoted value may span several lines; read on until the quotes are balanced
            while (q % 2 != 0) {
                String l = bufferedReader.readLine();
                if (l == null) {
                    skipLine = true;
                    break;
                }
                line = line + "\n" + l;
                q = countQuotes(line);
            }

            if (skipLine) {
                break;
            }

            // The -1 limit keeps trailing empty fields, so a record ending in an empty value still
            // has as many fields as the header.
            String[] fields = line.trim().split(";", -1);
            if (fields.length != columnNames.length) {
                throw new SQLException("Column count mismatch while importing " + tableName);
            }
            ContentValues values = new ContentValues();
            for (int i = 0; i < fields.length; i++) {
                putCsvValue(values, columnNames[i], fields[i].trim());
            }
            // With the table emptied first, a conflict can only come from two records with the
            // same key, and the later one wins.
            if (db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                throw new SQLException("Error while importing into " + tableName);
            }
        }
    }

    /**
     * Case-insensitive, matching how SQLite compares column names.
     */
    private static boolean containsColumn(String[] columns, String name) {
        for (String column : columns) {
            if (column.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Undoes the quoting of writeCursorAsCsv: 'it''s' becomes it's. An unquoted NULL becomes a
     * real NULL, and any other unquoted text is stored as it is.
     */
    private static void putCsvValue(ContentValues values, String column, String field) {
        if (field.length() >= 2 && field.charAt(0) == '\'' && field.charAt(field.length() - 1) == '\'') {
            values.put(column, field.substring(1, field.length() - 1).replace("''", "'"));
        } else if ("NULL".equalsIgnoreCase(field)) {
            values.putNull(column);
        } else {
            values.put(column, field);
        }
    }

    /**
     * A missing column gives 0, as no amount.
     */
    private static float getFloatColumn(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return columnIndex == -1 ? 0 : cursor.getFloat(columnIndex);
    }
    /**
     * Maps "no sub-category" to the parent's default sub-category id: category 3 with -1 gives
     * 300; any other id is kept.
     */
    private static int resolveSubCategoryId(int categoryId, int subLocalId) {
        return subLocalId == -1 ? categoryId * 100 : subLocalId;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE categories (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, \"parentID\" INTEGER,\"name\" VARCHAR,\"icon\" TEXT)");
        db.execSQL("CREATE TABLE expenses (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"date\" DATETIME NOT NULL  DEFAULT CURRENT_DATE, \"amount\" FLOAT NOT NULL , \"catID\" INTEGER, \"subCatID\" INTEGER, \"note\" TEXT)");
        db.execSQL("CREATE TABLE favorite (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "category INTEGER NOT NULL," +
                "subcategory INTEGER NOT NULL," +
                "amount REAL NOT NULL," +
                "note TEXT NOT NULL," +
                "used INTEGER NOT NULL," +
                "timestamp INTEGER NOT NULL);");

        db.delete("categories", null, null);
        int categoryIndex;
        int subCategoryIndex;

        InputStream input = res.openRawResource(R.raw.categories);
        BufferedReader br = new BufferedReader(new InputStreamReader(input));
        categoryIndex = 0;
        // Row 0 is a top-level category with an empty name and NULL icon.
        db.execSQL("INSERT INTO categories VALUES(" + String.valueOf(categoryIndex) + ", '-1','',NULL);");
        categoryIndex++;

        try {
            String line;
            while ((line = br.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line, ";");
                String category = st.nextToken();
                // Top-level ids count up from 1 in file order, and parentID -1 marks a top-level
                // row.
                db.execSQL("INSERT INTO categories VALUES(" + String.valueOf(categoryIndex) + ", '-1','" + beforeColon(category) + "','" + afterColon(category) + "');");
                subCategoryIndex = 0;
                // Each category gets a default sub-category row with id category*100 and an empty
                // name; resolveSubCategoryId and migrateSubCategoryIds point unset sub-categories
                // at it.
                db.execSQL("INSERT INTO categories VALUES(" + String.valueOf(categoryIndex * 100 + subCategoryIndex) + ", " + String.valueOf(categoryIndex) + ",'','');");
                subCategoryIndex = 1;
                while (st.hasMoreTokens()) {
                    String subcat = st.nextToken();
                    // Tokens of one character or fewer are skipped without taking an id; the
                    // second category's named sub-categories get 201, 202 and so on.
                    if (subcat.length() > 1) {
                        db.execSQL("INSERT INTO categories VALUES(" + String.valueOf(categoryIndex * 100 + subCategoryIndex) + ", " + String.valueOf(categoryIndex) + ",'" + beforeColon(subcat) + "','" + afterColon(subcat) + "');");
                        subCategoryIndex++;
                    }
                }
                categoryIndex++;
            }
            br.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 0:
            case 1:
                // Flips the sign of every stored amount.
                db.execSQL("UPDATE expenses set amount=-amount");
            case 2:
                db.execSQL("CREATE TABLE favorite (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "category INTEGER NOT NULL," +
                        "subcategory INTEGER NOT NULL," +
                        "amount REAL NOT NULL," +
                        "note TEXT NOT NULL," +
                        "used INTEGER NOT NULL," +
                        "timestamp INTEGER NOT NULL);");

                // Runs while the helper's db field is still unassigned, so the database being
                // upgraded is passed in.
                importFavoritesFromPreferences(db);
                // Cleared only after the three preference favorites have been copied into the new
                // table.
                clearFavoritePreferences();
            case 3:
                migrateSubCategoryIds(db);
            case 4:
                try {
                    // A value already stored as a boolean makes getString throw, and the catch
                    // keeps it; a string value is replaced by its boolean form.
                    String autoShowSubCategory = prefs.getString("AutoShowSubCategory", "false");
                    prefs.edit().putBoolean("AutoShowSubCategory", Boolean.parseBoolean(autoShowSubCategory)).apply();
                } catch (Exception e) {
                    // leave the preference unchanged
                }
            case 5:
                SharedPreferences.Editor editor = prefs.edit();
                // Export range keys stored as text are rewritten as ints; a value that is not a
                // number throws out of onUpgrade.
                for(Map.Entry entry : prefs.getAll().entrySet()){
                    String key = (String)entry.getKey();

                    if(key.startsWith("de.example.expenses.export.range.key") && entry.getValue() instanceof String) {
                        editor.putInt(key, Integer.parseInt((String)entry.getValue()));
                    }
                }
                editor.apply();
            default:
                break;
        }
    }
    /**
     * No id is included, so an insert gets the next autoincrement id.
     */
    private static ContentValues categoryValues(Category category) {
        ContentValues values = new ContentValues();
        values.put("parentID", category.parentId);
        values.put("name", category.name);
        values.put("icon", category.icon);
        return values;
    }

    /**
     * A missing column gives an empty string.
     */
    private static String getStringColumn(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return columnIndex == -1 ? "" : cursor.getString(columnIndex);
    }
    /**
     * Text before the first ':'; with no ':' or one at position 0, the whole value. "Rent:home"
     * gives "Rent".
     */
    private static String beforeColon(String value) {
        return value.indexOf(':') > 0 ? value.substring(0, value.indexOf(':')) : value;
    }
    /**
     * Counts single quotes, the only quote character writeCursorAsCsv produces.
     */
    private static int countQuotes(String line) {
        int count = 0;
        for(int i = 0; i < line.length(); i++) {
            if(line.charAt(i) == '\'') {
                count++;
            }
        }
        return count;
    }
    /**
     * Year, month and day as "year-MM-dd", matching the date part of stored values; Calendar
     * months start at 0, so month index 2 is written as "03".
     */
    private static String formatDate(Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        return String.valueOf(year) + "-" + AppHelper.padTwoDigits(month) + "-" + AppHelper.padTwoDigits(day);
    }

    /**
     * A missing column yields the current time; text that does not match dateFormat throws a
     * RuntimeException.
     */
    private Date getDateColumn(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if(columnIndex == -1) {
            return new Date();
        }
        else {
            try {
                return dateFormat.parse(cursor.getString(columnIndex));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Half-open range from the first day of the year to the first day of the next. Only the date
     * part of the two calendars is used, so their time of day does not matter.
     */
    public static String yearRangeClause(int year) {
        Calendar start = Calendar.getInstance();
        start.set(year, 0, 1);

        Calendar end = Calendar.getInstance();
        end.set(year + 1, 0, 1);

        return "(date >= date('" + formatDate(start) + "')) AND (date < date('" + formatDate(end) + "'))";
    }

    /**
     * Totals per sub-category of one category with catID filled as '-1', so the rows have the same
     * three columns as sumByCategoryQuery's; smallest total first.
     */
    public static String sumBySubCategoryQuery(int categoryId) {
        return "SELECT sum(amount) as amount, '-1' as catID, subCatID from expenses WHERE (catID = '" + String.valueOf(categoryId) + "') GROUP BY subCatID ORDER BY amount";
    }
    /**
     * Stores an unset category as the empty-named row 0 seeded in onCreate.
     */
    private static int nullIdToZero(int id) {
        return id == -1 ? 0 : id;
    }

    /**
     * Totals per category with subCatID filled as '-1', ordered by total, smallest first.
     */
    public static String sumByCategoryQuery() {
        return "SELECT sum(amount) as amount, catID, '-1' as subCatID from expenses GROUP BY catID ORDER BY amount";
    }

    /**
     * Takes the first match; no match makes get(0) throw IndexOutOfBoundsException.
     */
    private Favorite getFavorite(String where, String... whereArgs) {
        return queryFavorites(where, whereArgs).get(0);
    }
    /**
     * Text after the first ':', or empty when there is none; "Rent:home" gives "home".
     */
    private static String afterColon(String value) {
        return value.indexOf(':') > 0 ? value.substring(value.indexOf(':') + 1) : "";
    }

    /**
     * Removes the three preference favorite slots; FavNote keys are removed here too, although
     * applyPreference stores them as plain strings.
     */
    private void clearFavoritePreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("FavCat1").remove("FavSubCat1").remove("FavAmount1").remove("FavNote1");
        editor.remove("FavCat2").remove("FavSubCat2").remove("FavAmount2").remove("FavNote2");
        editor.remove("FavCat3").remove("FavSubCat3").remove("FavAmount3").remove("FavNote3");
        editor.apply();
    }

    /**
     * Replaces the whole map, so rows deleted from the table, for example by a backup import, drop
     * out of the cache.
     */
    private void loadCategoryCache() {
        Cursor cursor = db.rawQuery("SELECT _id, name, icon FROM categories", null);
        categoryNames = new Hashtable<>(cursor.getCount());

        while (cursor.moveToNext()) {
            putCategoryName(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
        }
        cursor.close();
    }
    /**
     * The aggregate query always returns one row, so the total comes from that row.
     */
    public float getYearTotal(Calendar calendar) {

        String whereClause = yearRangeClause(calendar.get(Calendar.YEAR));
        Cursor cursor = db.rawQuery("SELECT sum(amount) from expenses WHERE " + whereClause, null);
        float sum = 0;

        if (cursor.moveToNext()) {
            sum = cursor.getFloat(0);
        }
        cursor.close();

        return sum;
    }
    /**
     * Day view totals the current spending period from buildDateClause; every other view totals
     * the calendar month.
     */
    public float getPeriodTotal(Calendar calendar, Main.ViewState viewState) {
        String whereClause = buildDateClause(calendar, viewState == Main.ViewState.DAY);
        Cursor cursor = db.rawQuery("SELECT sum(amount) from expenses WHERE " + whereClause, null);
        float sum = 0;

        if (cursor.moveToNext()) {
            sum = cursor.getFloat(0);
        }
        cursor.close();

        return sum;
    }
    /**
     * Returns the new row id on insert, or -1 if the insert fails; the id is only returned and not
     * written into the expense.
     */
    public int saveExpense(Expense expense) {
        ContentValues values = expenseValues(expense);
        int rowId;
        if (expense.id == -1) {
            rowId = (int) db.insert("expenses", null, values);
        } else {
            db.update("expenses", values, "_ID = " + String.valueOf(expense.id), null);
            rowId = expense.id;
        }
        return rowId;
    }
    public Cursor query(String sql) {
        return db.rawQuery(sql, null);
    }
    /**
     * An id of -1, or an id with no row, gives a new expense dated defaultDate.
     */
    public Expense getExpenseOrNew(int expenseId, Date defaultDate) {
        if (expenseId == -1) {
            return new Expense(defaultDate);
        }

        Cursor cursor = db.rawQuery("SELECT * FROM expenses WHERE _ID = '" + String.valueOf(expenseId) + "'", null);
        Expense expense = cursor.moveToNext() ? readExpense(cursor) : new Expense(defaultDate);
        cursor.close();
        return expense;
    }

    /**
     * Each column is looked up by name, so cursors from the aggregate queries, which lack some
     * columns, still work and take the fallback values.
     */
    public Expense readExpense(Cursor cursor) {
        Expense e = new Expense();
        e.id = getIntColumn(cursor, "_id");
        e.setAmount(getFloatColumn(cursor, "amount"));
        e.setCategoryId(getIntColumn(cursor, "catID"));
        e.setSubCategoryId(getIntColumn(cursor, "subCatID"));
        e.setNote(getStringColumn(cursor, "note"));
        e.date = getDateColumn(cursor, "date");
        return e;
    }

    /**
     * Uses the currency and fraction digits last set by setCurrency.
     */
    public String formatAmount(float amount) {
        return currencyFormat.format(amount);
    }

    /**
     * Builds a WHERE fragment for one spending period in day mode or one calendar month otherwise.
     * Both branches compare only the date part, so stored times do not matter.
     */
    public String buildDateClause(Calendar calendar, boolean dayMode) {
        if (dayMode) {
            Calendar actualStartDate;
            Calendar actualEndDate;
            int calendarDay = calendar.get(Calendar.DAY_OF_MONTH);
            // If the day of month has reached the period's start day (clamped by AppHelper to the
            // month), the period runs from this month's start day to next month's; otherwise it
            // runs from last month's start day to this month's.
            if (calendarDay >= AppHelper.clampDayOfMonth(periodStartDay, calendar)) {
                actualStartDate = AppHelper.getDayOfMonthDate(periodStartDay, calendar);
                actualEndDate = AppHelper.getDayInNextMonth(periodStartDay, calendar);
            } else {
                actualStartDate = AppHelper.getDayInPreviousMonth(periodStartDay, calendar);
                actualEndDate = AppHelper.getDayOfMonthDate(periodStartDay, calendar);
            }
            return "(date >= date('" + formatDate(actualStartDate) + "')) AND (date < date('" + formatDate(actualEndDate) + "'))";
        } else {
            // Month mode pads the month to two digits to match strftime output: month index 9
            // gives '10', index 2 gives '03'.
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);
            return "(strftime('%m', date) = '" + (month < 10 ? "0" + String.valueOf(month): String.valueOf(month)) + "') AND (strftime('%Y', date) = '" + String.valueOf(year) + "')";
        }
    }
    /**
     * Returns rows whose catID or whose subCatID equals the given id, in table order.
     */
    public List<Expense> getExpensesByCategory(int categoryId) {
        List<Expense> expenses = new ArrayList<>();
        String categoryIdString = String.valueOf(categoryId);

        Cursor cursor = db.rawQuery("SELECT * FROM expenses WHERE catID = '" + categoryIdString +"' OR subCatID = '" + categoryIdString +"'", null);

        while (cursor.moveToNext()) {
            expenses.add(readExpense(cursor));
        }
        cursor.close();

        return expenses;
    }
    /**
     * sql and strings are the selection and its arguments; null selects all rows. Columns are read
     * by position, in the table's declared order: id, category, subcategory, amount, note, used,
     * timestamp.
     */
    public List<Favorite> queryFavorites(String sql, String[] strings) {
        List<Favorite> favorites = new LinkedList<>();
        Cursor cursor = db.query("favorite", null, sql, strings, null, null, null);

        while (cursor.moveToNext()) {
            Favorite favorite = new Favorite();
            favorite.id = cursor.getInt(0);
            favorite.setCategoryId(cursor.getInt(1));
            favorite.setSubCategoryId(cursor.getInt(2));
            favorite.setAmount(cursor.getFloat(3));
            favorite.setNote(cursor.getString(4));
            favorite.useCount = cursor.getInt(5);
            favorite.lastUsed = cursor.getLong(6);
            favorites.add(favorite);
        }
        cursor.close();

        return favorites;
    }
    /**
     * Uses the currency code stored in preferences; "-1" means none is stored, and then a currency
     * is picked from the locale and stored, so later calls read it back.
     */
    public void loadCurrency() {
        // set default currency
        String defaultValue = "-1";
        String currencyCode = prefs.getString("currency", defaultValue);
        Currency cur;
        if (!defaultValue.equals(currencyCode)) {
            // An unknown stored code makes Currency.getInstance throw, and that is not caught
            // here.
            cur = Currency.getInstance(currencyCode);
        } else {
            try {
                // language fix for UK-locale
                Locale hackedLoc = Locale.getDefault();
                // The United Kingdom has the ISO country code GB, so a locale reporting "UK" is
                // switched to GB before looking up its currency.
                if ("UK".equals(hackedLoc.getCountry())) {
                    hackedLoc = new Locale(hackedLoc.getLanguage(), "GB");
                }
                // set currency to current locale
                cur = Currency.getInstance(hackedLoc);
            } catch (Exception ex) {
                // fall back to USD on error
                cur = Currency.getInstance("USD");
                Crashlytics.logException(ex);
            }
            // save default currency
            prefs.edit().putString("currency", cur.getCurrencyCode()).apply();
        }
        setCurrency(cur);
    }
    /**
     * Inserts with the category's own id and updates the name cache even if the insert fails.
     */
    public void addCategory(Category category) {
        ContentValues values = buildCategoryValuesWithId(category, category.id);

        db.insert("categories", null, values);
        putCategoryName(category.id, category.name, category.icon);
    }
    /**
     * Exactly one row must change; a favorite with no matching id throws.
     */
    public void updateFavorite(Favorite favorite) {
        ContentValues values = favoriteValues(favorite);

        int affectedRows = db.update("favorite", values, "id=?", new String[]{String.valueOf(favorite.id)});
        if(affectedRows != 1) {
            throw new IllegalStateException("Error while updating " + favorite);
        }
    }
    /** Applies a single imported preference key with correct type (bool/int/float/string). */
    public void applyPreference(String key, String value) {

        SharedPreferences.Editor editor = prefs.edit();
        // Keys starting with "drt" are ignored, mirroring exportBackup and getPreferenceEntries,
        // which leave them out.
        if(!key.startsWith("drt")) {
            switch (key) {
            case "FavCat1":
            case "FavCat2":
            case "FavCat3":
            case "FavSubCat1":
            case "FavSubCat2":
            case "FavSubCat3":
                // The legacy favorite slots and export range keys are ints, FavAmount keys floats
                // and AutoShowSubCategory a boolean; every other key, FavNote included, is stored
                // as text. A value that does not parse throws.
                editor.putInt(key, Integer.parseInt(value));
                break;
            case "FavAmount1":
            case "FavAmount2":
            case "FavAmount3":
                editor.putFloat(key, Float.parseFloat(value));
                break;
            case "AutoShowSubCategory":
                editor.putBoolean(key, Boolean.parseBoolean(value));
                break;
            default:
                if (key.startsWith("de.example.expenses.export.range.key")) {
                    editor.putInt(key, Integer.parseInt(value));
                } else {
                    editor.putString(key, value);
                }
            }
            editor.apply();
        }
    }

    /**
     * Minimum and maximum fraction digits both follow the currency, so USD always shows two
     * decimals (1.5 as 1.50) and JPY none.
     */
    public void setCurrency(Currency currency) {
        this.currency = currency;
        currencyFormat.setCurrency(currency);
        currencyFormat.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        currencyFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());
    }
    /**
     * Writes expenses from the day of from to the day of to, both included, newest first, to
     * export.csv, replacing any earlier export. Returns false without writing when external
     * storage is removed.
     */
    public boolean exportExpensesRange(Calendar from, Calendar to) throws IOException {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            return false;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "/expenses");
        dir.mkdirs();
        File file = new File(dir, "export.csv");
        FileWriter writer = new FileWriter(file, false);

        // Stored dates carry a time ("yyyy-MM-dd 00:00:00" sorts after date(to)), so the day after to ends the range.
        String query = "(date >= date('" + formatDate(from) + "')) AND (date < date('" + formatDate(to) + "', '+1 day'))";
        Cursor cursor = db.rawQuery("SELECT * FROM expenses WHERE " + query + " ORDER by date desc", null);

        // Looked up once because every row is read by these positions.
        int col1 = cursor.getColumnIndex("catID");
        int col2 = cursor.getColumnIndex("subCatID");
        int col3 = cursor.getColumnIndex("amount");
        int col4 = cursor.getColumnIndex("note");

        writer.append("Date;Category;Subcategory;Amount;Note\n");

        while (cursor.moveToNext()) {
            Date date = getDateColumn(cursor, "date");
            // Rows are meant for reading, not re-import: localized date, category and sub-category
            // names from the cache, and the amount formatted in the current currency.
            writer.append(dateFormatDisplay.format(date)).append(";");
            // An id missing from the cache writes an empty name, and a default sub-category row
            // has an empty name too.
            writer.append(getCategoryName(cursor.getInt(col1))).append(";");
            writer.append(getCategoryName(cursor.getInt(col2))).append(";");
            writer.append(formatAmount(cursor.getFloat(col3))).append(";");
            // The note is wrapped in single quotes with inner quotes doubled, and any ';' becomes
            // ',' so the row keeps five fields.
            writer.append(DatabaseUtils.sqlEscapeString(cursor.getString(col4)).replace(';', ',')).append("\n");
        }

        writer.flush();
        writer.close();
        cursor.close();
        return true;
    }

    /**
     * On insert the new id, or -1 if the insert fails, is written back into the category; the
     * cache entry is refreshed in both branches.
     */
    public int saveCategory(Category category) {
        int rowId;
        ContentValues values = categoryValues(category);
        if (category.id == -1) {
            rowId = (int) db.insert("categories", null, values);

            category.id = rowId;
        } else {
            db.update("categories", values, "_ID = " + String.valueOf(category.id), null);
            rowId = category.id;
        }

        putCategoryName(category.id, category.name, category.icon);
        return rowId;
    }
    /**
     * Always inserts, even for a favorite that already has an id.
     */
    public int saveFavorite(Favorite favorite) {
        return insertFavorite(db, favorite);
    }
    /**
     * Favorite rows keep the use count and last-used time besides the shared expense fields.
     */
    public static ContentValues favoriteValues(Favorite favorite) {
        ContentValues values = new ContentValues();
        values.put("used", favorite.useCount);
        values.put("timestamp", favorite.lastUsed);
        values.putAll(buildExpenseValues(favorite.details, "category", "subcategory"));
        return values;
    }

    /**
     * The date is cut to the start of its day, so all expenses of one day store the same date text
     * and compare equal in the date-range clauses.
     */
    public ContentValues expenseValues(Expense expense) {
        ContentValues values = new ContentValues();
        Calendar cal = AppHelper.toStartOfDay(expense.date);
        values.put("date", dateFormat.format(cal.getTime()));
        values.putAll(buildExpenseValues(expense.details, "catID", "subCatID"));
        return values;
    }
    /**
     * Returns the text before the first '#' of the cached entry, or an empty string for an id not
     * in the cache.
     */
    public String getCategoryName(int categoryId) {
        String categoryData = categoryNames.get(categoryId);
        return categoryData == null ? "" : categoryData.substring(0, categoryData.indexOf('#'));
    }
    /**
     * Restores the three table files and the settings file written by exportBackup; a file that is
     * absent leaves its data as it is. Returns false when external storage is removed.
     */
    public boolean importBackup() throws IOException {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            return false;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "/expenses");
        dir.mkdirs();

        importTable(dir, "expenses_backup.csv", "expenses");
        importTable(dir, "expenses_backup_categories.csv", "categories");
        importTable(dir, "expenses_backup_favorites.csv", "favorite");

        File settings = new File(dir, "expenses_backup_settings.csv");
        if(settings.exists()) {
            FileReader fileReader = new FileReader(settings);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            try {
                String keysLine = bufferedReader.readLine();
                String valuesLine = bufferedReader.readLine();
                // split drops the trailing empty item left by the ';' after the last entry, so
                // position i on both lines is the same setting.
                String[] keys = keysLine.split(";");
                String[] values = valuesLine.split(";");

                for(int i = 0; i < values.length; i++) {
                    applyPreference(keys[i], values[i]);
                }
            } finally {
                bufferedReader.close();
            }
        }

        // Rebuilds the category cache from the imported rows and moves any restored legacy
        // favorite settings into the favorite table.
        reload();

        return true;
    }

    /**
     * Same file and row format as exportExpensesRange, limited to the calendar month of calendar.
     */
    public boolean exportMonth(Calendar calendar) throws IOException {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            return false;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "/expenses");
        dir.mkdirs();
        File file = new File(dir, "export.csv");
        FileWriter writer = new FileWriter(file, false);

        String query = buildDateClause(calendar, false);
        Cursor cursor = db.rawQuery("SELECT * FROM expenses WHERE " + query + " ORDER by date desc", null);

        int col1 = cursor.getColumnIndex("catID");
        int col2 = cursor.getColumnIndex("subCatID");
        int col3 = cursor.getColumnIndex("amount");
        int col4 = cursor.getColumnIndex("note");

        writer.append("Date;Category;Subcategory;Amount;Note\n");

        while (cursor.moveToNext()) {
            Date date = getDateColumn(cursor, "date");
            writer.append(dateFormatDisplay.format(date)).append(";");
            writer.append(getCategoryName(cursor.getInt(col1))).append(";");
            writer.append(getCategoryName(cursor.getInt(col2))).append(";");
            writer.append(formatAmount(cursor.getFloat(col3))).append(";");
            writer.append(DatabaseUtils.sqlEscapeString(cursor.getString(col4)).replace(';', ',')).append("\n");
        }

        writer.flush();
        writer.close();
        cursor.close();
        return true;
    }

    /**
     * Writes each table with writeCursorAsCsv and then the settings file, overwriting earlier
     * backups; importBackup reads the same four file names. Returns false when external storage is
     * removed.
     */
    public boolean exportBackup() throws IOException {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            return false;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "/expenses");
        dir.mkdirs();

        exportTable(dir, "expenses_backup.csv", "expenses");
        exportTable(dir, "expenses_backup_categories.csv", "categories");
        exportTable(dir, "expenses_backup_favorites.csv", "favorite");

        // The settings file has two lines, keys then values, each item followed by ';'. Both lines
        // come from one pass over the same map, so position i in each line belongs together. A ';'
        // in a value is turned into ',', as in the table files.
        File settings = new File(dir, "expenses_backup_settings.csv");
        FileWriter writer = new FileWriter(settings, false);

        Map<String,?> keys = prefs.getAll();

        StringBuilder keysB = new StringBuilder();
        StringBuilder valuesB = new StringBuilder();

        for(Iterator<String> it = keys.keySet().iterator(); it.hasNext();) {
            String key = it.next();
            if(!key.startsWith("drt")) {
                keysB.append(key).append(";");
                valuesB.append(String.valueOf(keys.get(key)).replace(';', ',')).append(";");
            }
        }

        writer.append(keysB.toString()).append("\n");
        writer.append(valuesB.toString()).append("\n");

        writer.flush();
        writer.close();

        return true;
    }

    /**
     * Same file and row format as exportExpensesRange, limited to the calendar year of calendar.
     */
    public boolean exportYear(Calendar calendar) throws IOException {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            return false;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "/expenses");
        dir.mkdirs();
        File file = new File(dir, "export.csv");
        FileWriter writer = new FileWriter(file, false);

        String query = yearRangeClause(calendar.get(Calendar.YEAR));
        Cursor cursor = db.rawQuery("SELECT * FROM expenses WHERE " + query + " ORDER by date desc", null);

        int col1 = cursor.getColumnIndex("catID");
        int col2 = cursor.getColumnIndex("subCatID");
        int col3 = cursor.getColumnIndex("amount");
        int col4 = cursor.getColumnIndex("note");

        writer.append("Date;Category;Subcategory;Amount;Note\n");

        while (cursor.moveToNext()) {
            Date date = getDateColumn(cursor, "date");
            writer.append(dateFormatDisplay.format(date)).append(";");
            writer.append(getCategoryName(cursor.getInt(col1))).append(";");
            writer.append(getCategoryName(cursor.getInt(col2))).append(";");
            writer.append(formatAmount(cursor.getFloat(col3))).append(";");
            writer.append(DatabaseUtils.sqlEscapeString(cursor.getString(col4)).replace(';', ',')).append("\n");
        }

        writer.flush();
        writer.close();
        cursor.close();
        return true;
    }
    /**
     * Children of one category sorted by name; the default sub-category row has an empty name and
     * so comes first.
     */
    public Category[] getSubCategories(int categoryId) {
        Cursor cursor = db.rawQuery("SELECT _id, parentID, name, icon FROM categories WHERE parentID = " + String.valueOf(categoryId) + " ORDER BY name", null);
        Category[] categories = new Category[cursor.getCount()];
        int index = 0;

        while (cursor.moveToNext()) {
            categories[index] = readCategory(cursor);
            index++;
        }
        cursor.close();

        return categories;
    }

    /**
     * Columns are read by name, so the select list may come in any order.
     */
    private static Category readCategory(Cursor cursor) {
        Category category = new Category();
        category.id = cursor.getInt(cursor.getColumnIndex("_id"));
        category.name = cursor.getString(cursor.getColumnIndex("name"));
        category.icon = cursor.getString(cursor.getColumnIndex("icon"));
        category.parentId = cursor.getInt(cursor.getColumnIndex("parentID"));
        return category;
    }

    /**
     * -1 gives a new unsaved favorite; an id with no row throws from getFavorite.
     */
    public Favorite getFavoriteOrNew(int favoriteId) {
        return favoriteId == -1 ? new Favorite() : getFavorite("id=?", String.valueOf(favoriteId));
    }

    /**
     * Same file and row format as exportExpensesRange, covering every expense.
     */
    public boolean exportAll() throws IOException {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            return false;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "/expenses");
        dir.mkdirs();
        File file = new File(dir, "export.csv");
        FileWriter writer = new FileWriter(file, false);

        Cursor cursor = db.rawQuery("SELECT * FROM expenses ORDER by date desc", null);

        int col1 = cursor.getColumnIndex("catID");
        int col2 = cursor.getColumnIndex("subCatID");
        int col3 = cursor.getColumnIndex("amount");
        int col4 = cursor.getColumnIndex("note");

        writer.append("Date;Category;Subcategory;Amount;Note\n");

        while (cursor.moveToNext()) {
            Date date = getDateColumn(cursor, "date");
            writer.append(dateFormatDisplay.format(date)).append(";");
            writer.append(getCategoryName(cursor.getInt(col1))).append(";");
            writer.append(getCategoryName(cursor.getInt(col2))).append(";");
            writer.append(formatAmount(cursor.getFloat(col3))).append(";");
            writer.append(DatabaseUtils.sqlEscapeString(cursor.getString(col4)).replace(';', ',')).append("\n");
        }

        writer.flush();
        writer.close();
        cursor.close();
        return true;
    }

    public List<Favorite> getAllFavorites() {
        return queryFavorites(null, null);
    }
    /**
     * At most three favorites, most used first.
     */
    public List<Favorite> getTopFavorites() {
        List<Favorite> favorites = new LinkedList<>();
        Cursor cursor = db.query(true, "favorite", null, null, null, null, null, "used desc", "3");

        while (cursor.moveToNext()) {
            Favorite favorite = new Favorite();
            favorite.id = cursor.getInt(0);
            favorite.setCategoryId(cursor.getInt(1));
            favorite.setSubCategoryId(cursor.getInt(2));
            favorite.setAmount(cursor.getFloat(3));
            favorite.setNote(cursor.getString(4));
            favorite.useCount = cursor.getInt(5);
            favorite.lastUsed = cursor.getLong(6);
            favorites.add(favorite);
        }
        cursor.close();

        return favorites;
    }

    /**
     * The aggregate always returns one row; an empty table gives NULL, which is returned as the
     * current time.
     */
    public Date getMinDate() {
        Cursor cursor = db.rawQuery("SELECT min(date) FROM expenses", new String[]{});
        Date date = null;

        while (cursor.moveToNext()) {
            // An empty table gives NULL, read as the current time.
            date = cursor.isNull(0) ? new Date() : getDateColumn(cursor, "min(date)");
        }
        cursor.close();

        return date;
    }

    public Date getMaxDate() {
        Cursor cursor = db.rawQuery("SELECT max(date) FROM expenses", new String[]{});
        Date date = null;

        while (cursor.moveToNext()) {
            // An empty table gives NULL, returned as the current time.
            date = cursor.isNull(0) ? new Date() : getDateColumn(cursor, "max(date)");
        }
        cursor.close();

        return date;
    }

    /**
     * Columns are read by position in the table's declared order: _id, parentID, name, icon.
     */
    public List<Category> getAllCategories() {
        List<Category> categories = new ArrayList<>();
        Cursor cursor = db.query("categories", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            Category category = new Category();
            category.id = cursor.getInt(0);
            category.parentId = cursor.getInt(1);
            category.name = cursor.getString(2);
            category.icon = cursor.getString(3);

            categories.add(category);
        }
        cursor.close();

        return categories;
    }

    /**
     * Each value is turned into text with toString; keys starting with "drt" are left out.
     */
    public List<KeyValue> getPreferenceEntries() {
        List<KeyValue> entries = new ArrayList<>();

        Map<String, ?> map = prefs.getAll();
        for(String key: map.keySet()) {
            if(!key.startsWith("drt")) {
                KeyValue entry = new KeyValue();
                entry.key = key;
                entry.value = map.get(key).toString();
                entries.add(entry);
            }
        }

        return entries;
    }

    public List<Expense> getAllExpenses() {
        List<Expense> expenses = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM expenses", null);

        while (cursor.moveToNext()) {
            Expense expense = readExpense(cursor);
            expenses.add(expense);
        }
        cursor.close();

        return expenses;
    }

    /**
     * Run after a backup import. The cache is rebuilt first, the legacy favorite settings are
     * copied into the table before they are cleared, and then any sub-category of -1 is rewritten;
     * once the settings are cleared, a second call inserts no favorites.
     */
    public void reload() {
        loadCategoryCache();
        importFavoritesFromPreferences(db);
        migrateSubCategoryIds(db);
        clearFavoritePreferences();
    }

    /** Migrates legacy SharedPreferences favorites (FavCat1..3 etc.) to insert rows into the favorite table. */
    private void importFavoritesFromPreferences(SQLiteDatabase db) {
        // Each of the three slots is copied only when its FavCat value is set; a missing
        // sub-category defaults to 1. The db parameter is used because this also runs from
        // onUpgrade, before the db field is assigned.
        int cat1 = AppHelper.getIntPreference(prefs, "FavCat1", -1);
        if (cat1 != -1) {
            Favorite favorite1 = new Favorite();
            favorite1.setCategoryId(cat1);
            favorite1.setSubCategoryId(AppHelper.getIntPreference(prefs, "FavSubCat1", 1));
            favorite1.setAmount(AppHelper.getFloatPreference(prefs, "FavAmount1"));
            favorite1.setNote(prefs.getString("FavNote1", ""));
            insertFavorite(db, favorite1);
        }

        int cat2 = AppHelper.getIntPreference(prefs, "FavCat2", -1);
        if (cat2 != -1) {
            Favorite favorite2 = new Favorite();
            favorite2.setCategoryId(cat2);
            favorite2.setSubCategoryId(AppHelper.getIntPreference(prefs, "FavSubCat2", 1));
            favorite2.setAmount(AppHelper.getFloatPreference(prefs, "FavAmount2"));
            favorite2.setNote(prefs.getString("FavNote2", ""));
            insertFavorite(db, favorite2);
        }

        int cat3 = AppHelper.getIntPreference(prefs, "FavCat3", -1);
        if (cat3 != -1) {
            Favorite favorite3 = new Favorite();
            favorite3.setCategoryId(cat3);
            favorite3.setSubCategoryId(AppHelper.getIntPreference(prefs, "FavSubCat3", 1));
            favorite3.setAmount(AppHelper.getFloatPreference(prefs, "FavAmount3"));
            favorite3.setNote(prefs.getString("FavNote3", ""));
            insertFavorite(db, favorite3);
        }
    }

    /**
     * Overwrites fileName with every row of the table in the format importCsv reads back.
     */
    private void exportTable(File dir, String fileName, String table) throws IOException {
        File file = new File(dir, fileName);
        FileWriter writer = new FileWriter(file, false);

        Cursor cursor = db.rawQuery("SELECT * FROM " + table, null);
        writeCursorAsCsv(cursor, writer);

        writer.flush();
        writer.close();
        cursor.close();
    }
}
