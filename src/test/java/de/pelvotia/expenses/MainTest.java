package de.pelvotia.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import de.pelvotia.expenses.data.EntryValues;
import de.pelvotia.expenses.data.Expense;
import de.pelvotia.expenses.data.ExpenseDatabase;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends AppTest {

    private Main main;

    private static Calendar day(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return c;
    }

    /** A day in the current year but another month. */
    private static Calendar otherMonth() {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH) == 0 ? 1 : 0, 1);
        return c;
    }

    private static void save(int category, int sub, float amount, Calendar date) {
        Expense e = new Expense(date.getTime());
        e.setCategoryId(category);
        e.setSubCategoryId(sub);
        e.setAmount(amount);
        e.setNote("note");
        ExpenseDatabase.getInstance(context()).saveExpense(e);
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The listed rows as "category/sub-category=amount ". */
    private String rows() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < main.listView.getCount(); i++) {
            EntryValues v = ((Expense) main.listView.getItemAtPosition(i)).details;
            s.append(v.categoryId).append('/').append(v.subCategoryId).append('=').append(v.amount).append(' ');
        }
        return s.toString();
    }

    private int position(String row) {
        String[] r = rows().split(" ");
        int i = 0;
        while (!r[i].startsWith(row)) {
            i++;
        }
        return i;
    }

    private void tap(int position) {
        main.listView.performItemClick(null, position, 0);
        settle();
    }

    private void longPress(int position) {
        main.listView.getOnItemLongClickListener().onItemLongClick(main.listView, null, position, 0);
        idle();
    }

    private void action(int id) {
        main.actionMode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private float dbSum() {
        float sum = 0;
        for (Expense e : main.database.getAllExpenses()) {
            sum += e.details.amount;
        }
        return sum;
    }

    @Test
    public void startShowsTodaysDayViewBarsDrawerAndLoadedBanner() throws Exception {
        save(1, 101, -12.5f, day(Calendar.DAY_OF_MONTH, 0));
        save(1, 101, -99, day(Calendar.YEAR, -1));
        main = startMain().get();
        assertEquals(Main.ViewState.DAY, main.viewState);
        assertEquals("1/101=-12.5 ", rows());
        assertTrue(text(R.id.main_amount_sum).contains("12.50"));
        assertTrue(text(R.id.main_amount_progress).contains("12.50"));
        assertTrue(text(R.id.main_period_progress_text).contains("12.50"));
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), text(R.id.main_toggle_view));
        for (int id : new int[] {R.id.MainTooglePeriodImageView, R.id.main_money_progress, R.id.main_amount_period_progress,
                R.id.main_period_progress_text, R.id.main_swipe_left, R.id.main_swipe_right, R.id.adView}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        assertTrue(main.navigationView.getMenu().size() > 0);
        assertEquals(main.getString(R.string.login), ((TextView) main.navigationView.getHeaderView(0)
                .findViewById(R.id.drawerHeaderAccountName)).getText().toString());
        Field request = AdView.class.getDeclaredField("request");
        request.setAccessible(true);
        assertNotNull(request.get(main.findViewById(R.id.adView)));
    }

    @Test
    public void browseStepsDaysMonthsYearsPickerJumpsBackReturnsToTodayThenLeaves() {
        Calendar leapDay = Calendar.getInstance();
        leapDay.set(2020, Calendar.FEBRUARY, 29);
        save(2, 201, -3, leapDay);
        main = startMain().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_date));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2020, Calendar.FEBRUARY, 29);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(leapDay.getTime()), text(R.id.main_date_display));
        assertEquals("2/201=-3.0 ", rows());
        click(R.id.main_swipe_left);
        assertEquals("February 28, 2020", text(R.id.main_date_display));
        assertEquals("", rows());
        click(R.id.MainTooglePeriodImageView);
        click(R.id.main_swipe_right);
        assertEquals("March 2020", text(R.id.main_date_display));
        click(R.id.MainTooglePeriodImageView);
        click(R.id.main_swipe_left);
        assertEquals("2019", text(R.id.main_date_display));
        main.onBackPressed();
        settle();
        assertEquals(Main.ViewState.DAY, main.viewState);
        assertEquals("March 28, 2019", text(R.id.main_date_display));
        main.onBackPressed();
        settle();
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), text(R.id.main_toggle_view));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void toggleCyclesPeriodsAndTapsDrillDownToEntriesAndBackClimbsUp() {
        save(1, 101, -10, day(Calendar.DAY_OF_MONTH, 0));
        save(1, 102, -7, day(Calendar.DAY_OF_MONTH, 0));
        save(2, 201, -100, day(Calendar.DAY_OF_MONTH, 0));
        save(1, 102, -50, otherMonth());
        save(1, 101, -1000, day(Calendar.YEAR, -1));
        main = startMain().get();
        assertEquals("1/101=-10.0 1/102=-7.0 2/201=-100.0 ", rows());
        click(R.id.MainTooglePeriodImageView);
        assertEquals(Main.ViewState.MONTH, main.viewState);
        assertEquals("2/-1=-100.0 1/-1=-17.0 ", rows());
        click(R.id.MainTooglePeriodImageView);
        assertEquals("2/-1=-100.0 1/-1=-67.0 ", rows());
        click(R.id.MainTooglePeriodImageView);
        assertEquals(Main.ViewState.ALL, main.viewState);
        assertEquals("1/-1=-1067.0 2/-1=-100.0 ", rows());
        assertTrue(text(R.id.main_amount_sum).contains("1,167.00"));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_swipe_left).getVisibility());
        tap(0);
        assertEquals(Main.ViewState.ALL_CATEGORY, main.viewState);
        assertEquals("1/101=-1010.0 1/102=-57.0 ", rows());
        tap(0);
        assertEquals(Main.ViewState.ALL_SUBCATEGORY, main.viewState);
        assertEquals("1/101=-10.0 1/101=-1000.0 ", rows());
        main.onBackPressed();
        settle();
        assertEquals("1/101=-1010.0 1/102=-57.0 ", rows());
        main.onBackPressed();
        settle();
        assertEquals(Main.ViewState.ALL, main.viewState);
        main.onBackPressed();
        settle();
        assertEquals(Main.ViewState.DAY, main.viewState);
        assertEquals("1/101=-10.0 1/102=-7.0 2/201=-100.0 ", rows());
    }

    @Test
    public void longPressSelectsTapsToggleSelectAllDeleteAndUndoRestores() {
        save(1, 101, -10, day(Calendar.DAY_OF_MONTH, 0));
        save(1, 102, -7, day(Calendar.DAY_OF_MONTH, 0));
        save(2, 201, -100, day(Calendar.DAY_OF_MONTH, 0));
        main = startMain().get();
        longPress(0);
        assertEquals("1 selected", main.actionMode.getTitle().toString());
        assertTrue(main.actionMode.getSubtitle().toString().contains("10.00"));
        tap(1);
        assertEquals("2 selected", main.actionMode.getTitle().toString());
        assertTrue(main.actionMode.getSubtitle().toString().contains("17.00"));
        tap(0);
        tap(1);
        assertNull(main.actionMode);
        longPress(2);
        action(R.id.main_menu_contextual_select_all);
        assertEquals("3 selected", main.actionMode.getTitle().toString());
        assertTrue(main.actionMode.getSubtitle().toString().contains("117.00"));
        action(R.id.main_menu_contextual_delete);
        assertNull(main.actionMode);
        assertEquals("", rows());
        assertEquals(0, main.database.getAllExpenses().size());
        View decor = main.getWindow().getDecorView();
        assertEquals("3 entries deleted", ((TextView) decor.findViewById(android.support.design.R.id.snackbar_text))
                .getText().toString());
        decor.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals("1/101=-10.0 1/102=-7.0 2/201=-100.0 ", rows());
        assertEquals(-117, dbSum(), 0);
    }

    @Test
    public void saveAsFavoriteFromActionModeStoresFavoriteAndFliesToStar() {
        save(1, 102, -7, day(Calendar.DAY_OF_MONTH, 0));
        main = startMain().get();
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        int children = content.getChildCount();
        longPress(0);
        main.actionMode.getMenu().performIdentifierAction(R.id.main_menu_contextual_save_as_favorite, 0);
        AnimationSet flight = (AnimationSet) content.getChildAt(children).getAnimation();
        Animation move = flight.getAnimations().get(1);
        move.initialize(0, 0, 0, 0);
        move.setStartTime(0);
        Transformation end = new Transformation();
        move.getTransformation(1, end);
        float[] matrix = new float[9];
        end.getMatrix().getValues(matrix);
        View star = main.findViewById(R.id.main_favorite);
        int[] starAt = new int[2];
        int[] contentAt = new int[2];
        star.getLocationInWindow(starAt);
        content.getLocationInWindow(contentAt);
        assertEquals(starAt[0] - contentAt[0] + star.getWidth() / 2, matrix[Matrix.MTRANS_X], 0);
        assertEquals(starAt[1] - contentAt[1] + star.getHeight() / 2, matrix[Matrix.MTRANS_Y], 0);
        idle();
        assertEquals(children, content.getChildCount());
        assertNull(main.actionMode);
        assertEquals(1, main.database.getAllFavorites().size());
        EntryValues favorite = main.database.getAllFavorites().get(0).details;
        assertEquals("1/102=-7.0 note", favorite.categoryId + "/" + favorite.subCategoryId + "=" + favorite.amount + " " + favorite.note);
    }

    /** Starts Main on fresh data, toggles the period, taps tapRow if given, deletes the selected rows; returns the sum left. */
    private float deleteSumRows(int toggles, String tapRow, String... selected) {
        ExpenseDatabase.getInstance(context()).db.delete("expenses", null, null);
        save(1, 101, -1, day(Calendar.DAY_OF_MONTH, 0));
        save(1, 102, -2, day(Calendar.DAY_OF_MONTH, 0));
        save(2, 201, -4, day(Calendar.DAY_OF_MONTH, 0));
        save(1, 101, -8, otherMonth());
        save(1, 101, -16, day(Calendar.YEAR, -1));
        save(3, 301, -32, day(Calendar.DAY_OF_MONTH, 0));
        main = startMain().get();
        for (int i = 0; i < toggles; i++) {
            click(R.id.MainTooglePeriodImageView);
        }
        if (tapRow != null) {
            tap(position(tapRow));
        }
        longPress(position(selected[0]));
        for (int i = 1; i < selected.length; i++) {
            tap(position(selected[i]));
        }
        action(R.id.main_menu_contextual_delete);
        return dbSum();
    }

    @Test
    public void deletingSumRowsDeletesExactlyTheExpensesTheySum() {
        assertEquals(-56, deleteSumRows(1, null, "1/-1=", "2/-1="), 0);
        assertEquals(-52, deleteSumRows(2, null, "1/-1="), 0);
        assertEquals(-36, deleteSumRows(3, null, "1/-1="), 0);
        assertEquals(-62, deleteSumRows(1, "1/-1=", "1/101="), 0);
        assertEquals(-52, deleteSumRows(2, "1/-1=", "1/101=", "1/102="), 0);
        assertEquals(-38, deleteSumRows(3, "1/-1=", "1/101="), 0);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG")); // formats numbers in Arabic-Indic digits
        try {
            assertEquals(-56, deleteSumRows(1, null, "1/-1=", "2/-1="), 0);
            assertEquals(-62, deleteSumRows(1, "1/-1=", "1/101="), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
