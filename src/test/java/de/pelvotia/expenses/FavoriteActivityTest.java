package de.pelvotia.expenses;

import static de.pelvotia.expenses.Main.ActivityMode.SHOW_CALENDAR;
import static de.pelvotia.expenses.Main.ActivityMode.SHOW_DETAIL;
import static de.pelvotia.expenses.Main.ActivityMode.SHOW_LIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.pelvotia.expenses.data.Expense;
import de.pelvotia.expenses.data.ExpenseDatabase;
import de.pelvotia.expenses.data.Favorite;
import de.pelvotia.expenses.data.SortOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class FavoriteActivityTest extends AppTest {

    private Main main;

    private static ExpenseDatabase db() {
        return ExpenseDatabase.getInstance(context());
    }

    private static Favorite fav(int category, int sub, String note, int used, long lastUsed) {
        Favorite f = new Favorite();
        f.setCategoryId(category);
        f.setSubCategoryId(sub);
        f.setNote(note);
        f.setAmount(-4.5f);
        f.useCount = used;
        f.lastUsed = lastUsed;
        db().saveFavorite(f);
        return f;
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps Main's star and builds the FavoriteActivity it started. */
    private FavoriteActivity star() {
        main.findViewById(R.id.main_favorite).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        return build(FavoriteActivity.class, request);
    }

    /** Hands the finished screen's result back to Main; returns the intent Main starts next, if any. */
    private Intent answer(Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        idle();
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    private static View row(FavoriteActivity fa, int position) {
        ListView list = fa.findViewById(R.id.favorite_list);
        return list.getAdapter().getView(position, null, list);
    }

    private static void click(View row, int id) {
        row.findViewById(id).performClick();
    }

    private static List<String> names(FavoriteActivity fa) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ((ListView) fa.findViewById(R.id.favorite_list)).getCount(); i++) {
            names.add(((TextView) row(fa, i).findViewById(R.id.favorite_tile_name)).getText().toString());
        }
        return names;
    }

    /** Saves DetailActivity as started by Main, hands its result back; returns what Main starts next. */
    private Intent detail(Intent request, int mode, String amount) {
        assertEquals(DetailActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(mode - 1, request.getIntExtra("detail.activity.extra.mode", -1));
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, request).setup();
        // The edited favorite is kept through a recreation, e.g. a rotation
        DetailActivity detail = (mode == SHOW_CALENDAR ? controller.recreate() : controller).get();
        if (amount != null) {
            ((EditText) detail.findViewById(R.id.detail_amount)).setText(amount);
        }
        detail.onSaveButtonClick(null);
        return answer(detail);
    }

    private static Expense lastExpense(int count) {
        List<Expense> expenses = db().getAllExpenses();
        assertEquals(count, expenses.size());
        return expenses.get(count - 1);
    }

    @Test
    public void favoritesAddExpensesAndAreEditedMadeAndDeleted() {
        Favorite bus = fav(3, -1, "Bus", 2, 1000);
        Favorite rent = fav(2, 201, "Rent", 0, 0);
        main = startMain().get();

        // tap the row: Main saves the expense and lists it, the favorite counts as used
        FavoriteActivity fa = star();
        assertEquals(Arrays.asList("Household - Rent", "Transport"), names(fa));
        ((ListView) fa.findViewById(R.id.favorite_list)).performItemClick(row(fa, 1), 1, 1);
        assertNull(answer(fa));
        Expense expense = lastExpense(1);
        assertEquals("Bus", expense.details.note);
        assertEquals(-4.5f, expense.details.amount, 0.001f);
        assertEquals(1, ((ListView) main.findViewById(R.id.main_list)).getAdapter().getCount());
        Favorite used = db().getFavoriteOrNew(bus.id);
        assertEquals(3, used.useCount);
        assertTrue(used.lastUsed > 1000);

        // select button does the same
        fa = star();
        click(row(fa, 1), R.id.favorite_tile_select);
        assertNull(answer(fa));
        assertEquals("Bus", lastExpense(2).details.note);
        assertEquals(4, db().getFavoriteOrNew(bus.id).useCount);

        // select and edit: DetailActivity SHOW_DETAIL saves an expense from the favorite
        fa = star();
        click(row(fa, 0), R.id.favorite_tile_edit_select);
        Intent request = answer(fa);
        assertEquals(rent.id, request.getIntExtra("detail.ctivity.extra.id", -1));
        assertNull(detail(request, SHOW_DETAIL, null));
        assertEquals("Rent", lastExpense(3).details.note);
        assertEquals(1, db().getFavoriteOrNew(rent.id).useCount);

        // edit the favorite: SHOW_CALENDAR updates it, then Main reopens the favorites
        fa = star();
        click(row(fa, 0), R.id.favorite_tile_edit);
        Intent reopened = detail(answer(fa), SHOW_CALENDAR, "7");
        Favorite edited = db().getFavoriteOrNew(rent.id);
        assertEquals(-7f, edited.details.amount, 0.001f);
        assertEquals(1, edited.useCount);
        lastExpense(3);

        // New: SHOW_LIST makes a favorite
        fa = build(FavoriteActivity.class, reopened);
        fa.findViewById(R.id.favorite_new).performClick();
        fa = build(FavoriteActivity.class, detail(answer(fa), SHOW_LIST, "3"));
        assertEquals(-3f, db().getAllFavorites().get(2).details.amount, 0.001f);

        // long-press selects; New and the row buttons are then ignored; Delete removes the selection
        ListView list = fa.findViewById(R.id.favorite_list);
        list.getOnItemLongClickListener().onItemLongClick(list, row(fa, 2), 2, 2);
        assertEquals(Arrays.asList("", "Household - Rent", "Transport"), names(fa));
        fa.findViewById(R.id.favorite_new).performClick();
        assertFalse(row(fa, 0).findViewById(R.id.favorite_tile_select).isEnabled());
        assertFalse(fa.isFinishing());
        fa.findViewById(R.id.favorite_delete).performClick();
        assertEquals(Arrays.asList("", "Household - Rent"), names(fa));
        assertEquals(2, db().getAllFavorites().size());
        assertFalse(fa.findViewById(R.id.favorite_delete).isEnabled());
        lastExpense(3);
    }

    @Test
    public void sortOrdersCycleAndTheChoiceIsKept() {
        fav(3, -1, "Bus", 5, 2000);
        fav(1, 102, "Lunch", 3, 1000);
        fav(2, 201, "Rent", 3, 3000);
        fav(4, 402, "Gym", 3, 3000);
        FavoriteActivity fa = build(FavoriteActivity.class, new Intent(context(), FavoriteActivity.class));
        View sort = fa.findViewById(R.id.favorite_sort);
        List<String> alphabetical = Arrays.asList("Food - Restaurant", "Household - Rent", "Leisure - Sports", "Transport");
        assertEquals(alphabetical, names(fa));
        sort.performClick();
        assertEquals(SortOrder.MOST_USED, sort.getTag());
        assertEquals(Arrays.asList("Transport", "Food - Restaurant", "Household - Rent", "Leisure - Sports"), names(fa));
        sort.performClick();
        assertEquals(Arrays.asList("Household - Rent", "Leisure - Sports", "Transport", "Food - Restaurant"), names(fa));
        sort.performClick();
        assertEquals(alphabetical, names(fa));
        sort.performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context())
                .getInt(context().getString(R.string.preferences_sort_key), -1));

        fa = build(FavoriteActivity.class, new Intent(context(), FavoriteActivity.class));
        assertEquals(SortOrder.MOST_USED, fa.findViewById(R.id.favorite_sort).getTag());
        assertEquals(Arrays.asList("Transport", "Food - Restaurant", "Household - Rent", "Leisure - Sports"), names(fa));
    }
}
