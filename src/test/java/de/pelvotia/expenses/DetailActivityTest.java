/*
 * Drives DetailActivity through Main as a user would. A click on Main starts it for result; the
 * helpers build it from the captured intent, act on its views, popups and menus, and then hand its
 * result back. The tests then check rows of the expenses, favorite and categories tables and what
 * Main shows. They rely on the seeded categories of a fresh database: Food 1 with Groceries 101
 * and Restaurant 102, and Household 2 with Rent 201.
 */
package de.pelvotia.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.pelvotia.expenses.data.Category;
import de.pelvotia.expenses.data.Expense;
import de.pelvotia.expenses.data.ExpenseDatabase;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DetailActivityTest extends AppTest {

    /** Builds the activity the given one started for result, as Android would. */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // getNextStartedActivityForResult takes the oldest pending request off the list, so the
        // next call sees the one after. The class check fails at once if a different screen was
        // started.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), request.getComponent().getClassName());
        // Building from the captured intent gives the new activity the action and extras it would
        // get on a device.
        return Robolectric.buildActivity(cls, request).setup().get();
    }

    /** Hands the finished activity's result back to the one that started it. */
    private static void back(Activity from, Activity to) {
        // The original request intent is passed so receiveResult can match it to the request that
        // to started.
        Intent request = from.getIntent();
        // Fails when the activity did not finish, for example when a save was refused.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** Amount, sign, category, sub-category and note as DetailActivity shows them. */
    private static String fields(Activity a) {
        // Joins the five texts with "|". So "3.00|-|Household|Rent|Flat" reads as amount, sign,
        // category, sub-category and note, and empty fields leave adjacent bars.
        return text(a, R.id.detail_amount).getText() + "|" + text(a, R.id.detail_sign).getText() + "|"
                + text(a, R.id.detail_category).getText() + "|" + text(a, R.id.detail_subcategory).getText() + "|"
                + text(a, R.id.detail_note).getText();
    }

    private static View equalsButton(Activity a) {
        // The equals button is found by position: the third child of the amount field's parent.
        return ((ViewGroup) a.findViewById(R.id.detail_amount).getParent()).getChildAt(2);
    }

    private static void press(Activity a, int... ids) {
        for (int id : ids) {
            click(a, id);
        }
    }

    private static TextView text(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Each click is followed by idle, so work the click posted has run before the next step.
        idle();
    }

    private static String snackbar(Activity a) {
        // Idles first so that a snackbar posted by the last action is attached; null means no
        // snackbar is shown.
        idle();
        TextView t = (TextView) a.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    private static String query(String sql) {
        Cursor c = ExpenseDatabase.getInstance(context()).query(sql);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Columns are joined with "|" and each row ends with ";". Two rows of two columns
                // read "a|b;c|d;", no rows read "", and a NULL cell prints as "null".
                b.append(i == 0 ? "" : "|").append(c.getString(i));
            }
            b.append(';');
        }
        c.close();
        return b.toString();
    }

    /** Opens the category popup with the given button. */
    private static ListView popup(Activity a, int button) {
        click(a, button);
        // The popup is taken as the latest dialog, so it must be the one this click opened.
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.category_list);
    }

    /** Adds a category through the popup's add button and its name dialog, whose OK waits for a name. */
    private static void addCategory(ListView list, String name) {
        ((View) list.getParent()).findViewById(R.id.category_add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // OK starts disabled while the name is empty, which is checked before typing.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((TextView) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Long-presses the named entry and taps its context menu item (0 Edit, 1 Delete). */
    private static void contextMenu(ListView list, String name, int item) {
        // getChildAt needs the row to be laid out and visible, which is why the categories test
        // sets a screen height of 1000dp.
        View row = list.getChildAt(position(list, name));
        // The long press must be handled; it opens a dialog whose list holds the Edit and Delete
        // items.
        assertTrue(row.performLongClick());
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((Category) list.getItemAtPosition(i)).name)) {
                return i;
            }
        }
        // The missing name becomes the failure message.
        throw new AssertionError(name);
    }

    private static void pick(ListView list, String name) {
        int i = position(list, name);
        // The row view is passed as null, so only the position and the id reach the list's item
        // click listener.
        list.performItemClick(null, i, list.getItemIdAtPosition(i));
        idle();
    }

    private static ListView mainList(Main main) {
        return (ListView) main.findViewById(R.id.main_list);
    }

    @Test
    public void addExpense() {
        Main main = startMain().get();
        click(main, R.id.main_add_expense);
        DetailActivity detail = open(main, DetailActivity.class);
        // The sign starts as "-", and each click toggles it, so two clicks bring it back.
        click(detail, R.id.detail_sign);
        assertEquals("+", text(detail, R.id.detail_sign).getText().toString());
        click(detail, R.id.detail_sign);
        assertEquals("-", text(detail, R.id.detail_sign).getText().toString());
        TextView amount = text(detail, R.id.detail_amount);
        amount.setText("1.2");
        // "1.2" with ".3" appended would become "1.2.3", so the amount field refuses the edit and
        // keeps "1.2".
        amount.getEditableText().append(".3");
        assertEquals("1.2", amount.getText().toString());
        amount.setText("");
        // With an empty amount, the equals button shows "Invalid value" and resets the field to
        // "0" instead of opening the calculator.
        equalsButton(detail).performClick();
        assertEquals("Invalid value", snackbar(detail));
        assertEquals("0", amount.getText().toString());
        // A comma works as the decimal point, and since the sign is minus the stored amount is
        // -12.5.
        amount.setText("12,5");
        pick(popup(detail, R.id.detail_category), "Food");
        pick(popup(detail, R.id.detail_subcategory), "Restaurant");
        assertEquals("Food", text(detail, R.id.detail_category).getText().toString());
        assertEquals("Restaurant", text(detail, R.id.detail_subcategory).getText().toString());
        text(detail, R.id.detail_note).setText("Lunch");
        Calendar day = Calendar.getInstance();
        // The day is moved back one, so the expense is dated yesterday and stored at midnight, as
        // the date column shows.
        day.add(Calendar.DAY_OF_MONTH, -1);
        click(detail, R.id.detail_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        detail.onSaveButtonClick(null);
        back(detail, main);
        // %tF gives yyyy-MM-dd, matching the stored text of the form "yyyy-MM-dd 00:00:00".
        String date = String.format("%tF 00:00:00", day);
        assertEquals(date + "|-12.5|1|102|Lunch;", query("SELECT date, amount, catID, subCatID, note FROM expenses"));
        // Main's list does not hold the expense dated yesterday at first; after main_swipe_left it
        // holds one row.
        assertEquals(0, mainList(main).getCount());
        click(main, R.id.main_swipe_left);
        assertEquals(1, mainList(main).getCount());
        // getView builds the row directly, without a layout pass, to read the "name - subName"
        // label and the note.
        View row = mainList(main).getAdapter().getView(0, null, mainList(main));
        assertEquals("Food - Restaurant", ((TextView) row.findViewById(R.id.expense_tile_name)).getText().toString());
        assertEquals("Lunch", ((TextView) row.findViewById(R.id.expense_tile_note)).getText().toString());
    }

    @Test
    public void editExpense() {
        Expense stored = new Expense(Calendar.getInstance().getTime());
        stored.setAmount(-3f);
        stored.setCategoryId(2);
        stored.setSubCategoryId(201);
        stored.setNote("Flat");
        // The expense is saved before Main starts, so Main's first list already holds it at
        // position 0.
        ExpenseDatabase.getInstance(context()).saveExpense(stored);
        Main main = startMain().get();
        ListView list = mainList(main);
        list.performItemClick(null, 0, 0);
        DetailActivity detail = open(main, DetailActivity.class);
        // -3 shows as "3.00", with the sign "-" kept in its own field.
        assertEquals("3.00|-|Household|Rent|Flat", fields(detail));
        text(detail, R.id.detail_amount).setText("9");
        // Back leaves without saving: the typed 9 is dropped and the row still holds -3.
        detail.onBackPressed();
        back(detail, main);
        assertEquals("-3|2|201|Flat;", query("SELECT amount, catID, subCatID, note FROM expenses"));
        list.performItemClick(null, 0, 0);
        detail = open(main, DetailActivity.class);
        text(detail, R.id.detail_amount).setText("7,25");
        // The toggle turns the sign to "+", so "7,25" is stored as 7.25.
        click(detail, R.id.detail_sign);
        detail.onSaveButtonClick(null);
        back(detail, main);
        assertEquals("7.25|2|201|Flat;", query("SELECT amount, catID, subCatID, note FROM expenses"));
        assertEquals(1, list.getCount());
        // Main's sum text ends with the formatted new amount, so the total follows the edit.
        assertTrue(text(main, R.id.main_amount_sum).getText().toString().endsWith(ExpenseDatabase.getInstance(context()).formatAmount(7.25f)));
    }

    @Test
    public void calculator() {
        Main main = startMain().get();
        click(main, R.id.main_add_expense);
        DetailActivity detail = open(main, DetailActivity.class);
        // The sign is switched to "+" here, and the amount returned by the calculator keeps it.
        click(detail, R.id.detail_sign);
        text(detail, R.id.detail_amount).setText("2");
        // A valid amount makes the equals button open NumberInputDialog, which starts with "2.0".
        equalsButton(detail).performClick();
        NumberInputDialog calc = open(detail, NumberInputDialog.class);
        TextView display = text(calc, R.id.calculator_display);
        assertEquals("2.0", display.getText().toString());
        press(calc, R.id.calculator_plus, R.id.calculator_calc);
        assertEquals("Cannot calculate this expression", snackbar(calc));
        // An expression ending in an operator is refused and left on the display.
        assertEquals("2.0+", display.getText().toString());
        press(calc, R.id.calculator_delete, R.id.calculator_multiply, R.id.calculator_1, R.id.calculator_separator,
                R.id.calculator_5, R.id.calculator_calc);
        // Delete removed the trailing "+", so "2.0*1.5" gives 3.0.
        assertEquals("3.0", display.getText().toString());
        press(calc, R.id.calculator_divide, R.id.calculator_0, R.id.calculator_calc);
        // Division by zero shows "Infinity" with the "Invalid value" snackbar, and OK then keeps
        // the dialog open.
        assertEquals("Infinity|Invalid value", display.getText() + "|" + snackbar(calc));
        press(calc, R.id.dialog_ok);
        assertFalse(calc.isFinishing());
        press(calc, R.id.calculator_delete);
        // A single delete clears "Infinity" as a whole.
        assertEquals("", display.getText().toString());
        display.setText("1,5*");
        // Typed text may use a comma: 1,5*2/4-0 gives 0.75, and OK returns it to DetailActivity.
        press(calc, R.id.calculator_2, R.id.calculator_divide, R.id.calculator_4, R.id.calculator_minus, R.id.calculator_0, R.id.dialog_ok);
        back(calc, detail);
        // The first six characters of fields are the amount and the sign.
        assertEquals("0.75|+", fields(detail).substring(0, 6));
        detail.onSaveButtonClick(null);
        back(detail, main);
        assertEquals("0.75;", query("SELECT amount FROM expenses"));
    }

    @Test
    @Config(qualifiers = "h1000dp") // all top-level categories get a row to long-press
    public void categories() {
        Main main = startMain().get();
        click(main, R.id.main_add_expense);
        DetailActivity detail = open(main, DetailActivity.class);
        ListView list = popup(detail, R.id.detail_category);
        // On a fresh install a picked category goes on to its sub-categories in the same popup.
        pick(list, "Transport");
        pick(list, "Taxi");
        assertEquals("Transport|Taxi", text(detail, R.id.detail_category).getText() + "|"
                + text(detail, R.id.detail_subcategory).getText());
        list = popup(detail, R.id.detail_category);
        // The new top-level category is selected at once.
        addCategory(list, "Pets");
        assertEquals("Pets", text(detail, R.id.detail_category).getText().toString());
        // Picking "Pets" switches the same list to its sub-categories, which is why the context
        // menu below finds "Vet" in it.
        pick(list, "Pets");
        addCategory(popup(detail, R.id.detail_subcategory), "Vet");
        // The new ids are read from the table because the test cannot know them in advance.
        String pets = query("SELECT _id FROM categories WHERE name = 'Pets' AND parentID = -1").replace(";", "");
        String vet = query("SELECT _id FROM categories WHERE name = 'Vet' AND parentID = " + pets).replace(";", "");
        contextMenu(list, "Vet", 0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        TextView input = (TextView) shadowOf(rename).getView();
        input.setText("");
        // An empty name disables OK in the rename dialog as well.
        assertFalse(rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        input.setText("Dog");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0.00|-|Pets|Dog|", fields(detail));
        text(detail, R.id.detail_amount).setText("5");
        // The expense is also saved as a favorite, so the deletes below can be checked on both
        // tables.
        shadowOf(detail).clickMenuItem(R.id.detail_menu_favorite);
        detail.onSaveButtonClick(null);
        back(detail, main);
        click(main, R.id.main_add_expense);
        detail = open(main, DetailActivity.class);
        pick(popup(detail, R.id.detail_category), "Pets");
        contextMenu(popup(detail, R.id.detail_subcategory), "Dog", 1);
        // Deleting a sub-category moves its expenses and favorites to the category id followed by
        // "00"; with Pets as 5 that is 500. The Vet row is removed.
        String moved = pets + "|" + pets + "00;";
        assertEquals(moved, query("SELECT catID, subCatID FROM expenses"));
        assertEquals(moved, query("SELECT category, subcategory FROM favorite"));
        assertEquals("", query("SELECT * FROM categories WHERE _id = " + vet));
        assertEquals("Deleted: Dog", snackbar(detail));
        // The snackbar's Undo restores the row named Dog under Pets and points the expense and the
        // favorite back to it.
        detail.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        String before = pets + "|" + vet + ";";
        assertEquals(before, query("SELECT catID, subCatID FROM expenses"));
        assertEquals(before, query("SELECT category, subcategory FROM favorite"));
        assertEquals(pets + "|Dog;", query("SELECT parentID, name FROM categories WHERE _id = " + vet));
        // Deleting the top-level category sets both ids of its expenses and favorites to 0 and
        // removes it together with its sub-categories.
        contextMenu(popup(detail, R.id.detail_category), "Pets", 1);
        assertEquals("0|0;", query("SELECT catID, subCatID FROM expenses"));
        assertEquals("0|0;", query("SELECT category, subcategory FROM favorite"));
        assertEquals("", query("SELECT * FROM categories WHERE _id = " + pets + " OR parentID = " + pets));
    }

    @Test
    public void saveFavorite() {
        Main main = startMain().get();
        click(main, R.id.main_add_expense);
        DetailActivity detail = open(main, DetailActivity.class);
        text(detail, R.id.detail_amount).setText("4");
        pick(popup(detail, R.id.detail_category), "Food");
        pick(popup(detail, R.id.detail_subcategory), "Groceries");
        text(detail, R.id.detail_note).setText("Milk");
        // clickMenuItem returns true when the activity handled the item.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.detail_menu_favorite));
        assertEquals("Saved as favorite", snackbar(detail));
        // The favorite takes the current fields, with the amount at -4 from the default minus sign
        // and used at 0, and no expense row is written.
        assertEquals("1|101|-4|Milk|0;", query("SELECT category, subcategory, amount, note, used FROM favorite"));
        assertEquals("", query("SELECT * FROM expenses"));
    }

    @Test
    public void dataExchange() {
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.MARCH, 3, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        // The SET action carries a whole expense in its extras. resolveActivity finds the activity
        // that handles it, and setClassName makes the intent explicit for Robolectric.
        Intent set = new Intent("example.expenses.SET").putExtra("note", "Film").putExtra("date", day.getTimeInMillis())
                .putExtra("amount", 8.5f).putExtra("category", "Leisure").putExtra("subcategory", "Popcorn");
        set.setClassName(context(), context().getPackageManager().resolveActivity(set, 0).activityInfo.name);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, set).setup().get();
        // A positive 8.5 shows as "8.50" with "+".
        assertEquals("8.50|+|Leisure|Popcorn|Film", fields(detail));
        // The unknown sub-category name is created under the named category, here parent 4.
        assertEquals("4|Popcorn;", query("SELECT parentID, name FROM categories WHERE name = 'Popcorn'"));
        detail.onSaveButtonClick(null);
        // Saving a SET request returns RESULT_OK with the same values, the date given in
        // milliseconds.
        Intent result = shadowOf(detail).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("Film|8.5|Leisure|Popcorn|" + day.getTimeInMillis(), result.getStringExtra("note") + "|"
                + result.getFloatExtra("amount", 0) + "|" + result.getStringExtra("category") + "|"
                + result.getStringExtra("subcategory") + "|" + result.getLongExtra("date", 0));

        Main main = startMain().get();
        click(main, R.id.main_add_expense);
        detail = open(main, DetailActivity.class);
        text(detail, R.id.detail_amount).setText("2");
        text(detail, R.id.detail_note).setText("Bus");
        shadowOf(detail).clickMenuItem(R.id.detail_menu_data_exchange_import_expense);
        // The import item started the GET action for result, carrying "expenses" as app, the
        // amount with its sign (-2.0) and the note.
        Intent get = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals("example.expenses.GET|expenses|-2.0|Bus", get.getAction() + "|" + get.getStringExtra("app") + "|"
                + get.getFloatExtra("amount", 0) + "|" + get.getStringExtra("note"));
        Intent reply = new Intent().putExtra("amount", -20f).putExtra("category", "Transport")
                .putExtra("subcategory", "Taxi").putExtra("note", "Ride");
        // A cancelled reply leaves the fields alone even though it carries extras; only RESULT_OK
        // applies them.
        shadowOf(detail).receiveResult(get, Activity.RESULT_CANCELED, reply);
        assertEquals("2.00|-|||Bus", fields(detail));
        shadowOf(detail).receiveResult(get, Activity.RESULT_OK, reply);
        // -20 arrives as the amount 20.00 with the sign "-".
        assertEquals("20.00|-|Transport|Taxi|Ride", fields(detail));
        shadowOf(detail).clickMenuItem(R.id.detail_menu_data_exchange_supported_apps);
        // The supported apps item opens an alert dialog with this fixed message.
        assertEquals("These apps can exchange expenses with this app:",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
