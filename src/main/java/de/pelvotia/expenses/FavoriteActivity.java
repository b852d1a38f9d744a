/*
 * Lists saved favorites so the user can pick, edit or delete them, and sends the choice back to
 * the activity that started this one. Favorites are loaded from ExpenseDatabase, sorted by the
 * order stored in default shared preferences, and shown through FavoriteAdapter wrapped in a
 * second adapter. Tapping the sort button cycles to the next order and saves it. A long press
 * starts a multi-selection kept in the adapter, which changes what short taps do and which header
 * buttons are enabled. Picking a favorite updates its usage counters before the result is
 * returned, and those counters drive the most-used and last-used orders.
 */
package de.pelvotia.expenses;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import de.pelvotia.expenses.data.ExpenseDatabase;
import de.pelvotia.expenses.data.Favorite;
import de.pelvotia.expenses.data.SortOrder;
import de.pelvotia.expenses.tools.AppHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavoriteActivity extends AppCompatActivity {

    private ExpenseDatabase database;
    private ImageView sortButton;
    private ImageView newButton;
    private ImageView deleteButton;
    private ListView favoriteList;
    FavoriteAdapter favoriteAdapter;
    com.a.a.a.c_2 animatedAdapter;
    /**
     * Index into SortOrder.values(), stored in preferences; it has to stay below the number of
     * orders.
     */
    private int sortIndex = 0;

    private void sortList(final List<Favorite> result) {
        switch (currentSortOrder()) {
            case ALPHABETICALLY:
                sortAlphabetically(result);
                break;
            case MOST_USED:
                sortByMostUsed(result);
                break;
            case LAST_USED:
                sortByLastUsed(result);
                break;
        }
    }

    private void sortByMostUsed(final List<Favorite> result) {
        // Collections.sort is stable, so sorting by name first leaves favorites with equal counts
        // in alphabetical order.
        sortAlphabetically(result);
        Collections.sort(result, new Comparator<Favorite>() {
            @Override
            public int compare(Favorite lhs, Favorite rhs) {
                // Sorts in descending order: counts 5 and 2 give 2 - 5 = -3, so the favorite used
                // 5 times comes first.
                return rhs.useCount - lhs.useCount;
            }
        });
    }

    private void sortByLastUsed(final List<Favorite> result) {
        sortAlphabetically(result);
        Collections.sort(result, new Comparator<Favorite>() {
            @Override
            public int compare(Favorite lhs, Favorite rhs) {
                // Newest first; ties keep the alphabetical order from the first pass.
                return Long.valueOf(rhs.lastUsed).compareTo(lhs.lastUsed);
            }
        });
    }

    /**
     * Compares the same formatted label (category with its sub-category) that FavoriteAdapter
     * shows, so the order matches the screen. Needs database to be set.
     */
    private void sortAlphabetically(final List<Favorite> result) {
        Collections.sort(result, new Comparator<Favorite>() {
            @Override
            public int compare(Favorite lhs, Favorite rhs) {
                // Each comparison rebuilds both labels with two database lookups per side.
                String name = database.getCategoryName(lhs.details.categoryId);
                String subCategoryName = database.getCategoryName(lhs.details.subCategoryId);
                name = AppHelper.formatGroupLabel(FavoriteActivity.this, name, subCategoryName);

                String rhsName = database.getCategoryName(rhs.details.categoryId);
                String rhsSubCategoryName = database.getCategoryName(rhs.details.subCategoryId);
                rhsName = AppHelper.formatGroupLabel(FavoriteActivity.this, rhsName, rhsSubCategoryName);
                // String.compareTo orders by character code, so labels starting upper-case sort
                // before lower-case ones.
                return name.compareTo(rhsName);
            }
        });
    }

    private List<Favorite> loadFavorites() {
        // Reads the current favorites from the database and sorts them by the current order.
        List<Favorite> result = database.queryFavorites(null, null);
        sortList(result);
        return result;
    }

    private void refreshList() {
        // Reloads from the database so that deletions and a new sort order show up; the selection
        // list is not touched here.
        favoriteAdapter.clear();
        for (Favorite fav : loadFavorites()) {
            favoriteAdapter.add(fav);
        }
        favoriteAdapter.notifyDataSetChanged();
    }

    /**
     * New and Delete are enabled in opposite cases: New only when nothing is selected, Delete only
     * when at least one favorite is, so exactly one of them is enabled.
     */
    final void updateButtons() {
        // new button
        updateNewButton();

        // delete button
        updateDeleteButton();
    }

    private void updateDeleteButton() {
        int selectedCount = Collections.unmodifiableList(favoriteAdapter.selectedItems).size();
        boolean deleteAllowed = (selectedCount > 0);
        deleteButton.setEnabled(deleteAllowed);
        deleteButton.setImageResource(deleteAllowed ? R.drawable.ic_delete : R.drawable.ic_delete_disabled);
    }

    private void updateNewButton() {
        int selectedCount = Collections.unmodifiableList(favoriteAdapter.selectedItems).size();
        boolean newAllowed = (selectedCount == 0);
        newButton.setEnabled(newAllowed);
        newButton.setImageResource(newAllowed ? R.drawable.ic_plus : R.drawable.ic_plus_disabled);
    }

    private void updateSortIcon() {
        SortOrder order = currentSortOrder();
        sortButton.setImageResource(order.getIconRes());
        sortButton.setTag(order);
    }

    private SortOrder currentSortOrder() {
        // A stored index outside the enum's range throws ArrayIndexOutOfBoundsException here.
        return SortOrder.values()[sortIndex];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView; the left icon is set only
        // after the content exists.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.favorites);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_star);
        // Must be set before loadFavorites runs below, since sorting reads category names from it.
        database = ExpenseDatabase.getInstance(this);

        // header actions
        sortButton = findViewById(R.id.favorite_sort);
        newButton = findViewById(R.id.favorite_new);
        deleteButton = findViewById(R.id.favorite_delete);
        favoriteList = findViewById(R.id.favorite_list);
        AppHelper.addTouchFeedback(sortButton);
        AppHelper.addTouchFeedback(newButton);
        AppHelper.addTouchFeedback(deleteButton);

        // sort
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 marks a missing preference. The first start writes 0, so later starts and
        // onSortFavorite find a stored value.
        sortIndex = AppHelper.getIntPreference(preferences, getString(R.string.preferences_sort_key), -1);
        if (sortIndex == -1) {
            // no sort order stored yet
            sortIndex = 0;
            preferences.edit().putInt(getString(R.string.preferences_sort_key), sortIndex).apply();
        }

        favoriteList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        favoriteList.setClickable(true);
        favoriteList.setEmptyView(findViewById(android.R.id.empty));
        favoriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (Collections.unmodifiableList(favoriteAdapter.selectedItems).size() > 0) {
                    // selection active => toggle selection and enable/disable buttons
                    if(Collections.unmodifiableList(favoriteAdapter.selectedItems).size() == 0) {
                        animatedAdapter.a();
                    }
                    // toggleSelection does not redraw by itself, so the list is notified here
                    // before the buttons are updated.
                    favoriteAdapter.toggleSelection(position);
                    favoriteAdapter.notifyDataSetChanged();
                    updateButtons();
                } else {
                    //no selection active => emit selected item
                    finishWithSelection(Main.ActivityMode.FAVORITE, position);
                }
            }
        });
        favoriteList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // toggle selection + enable/disable buttons
                if(Collections.unmodifiableList(favoriteAdapter.selectedItems).size() == 0) {
                    animatedAdapter.a();
                }
                favoriteAdapter.toggleSelection(position);
                favoriteAdapter.notifyDataSetChanged();
                updateButtons();
                // Returning true consumes the long press, so the click listener does not also run
                // for it.
                return true;
            }
        });


        // Created after loadFavorites because the adapter is built from that sorted list; it is
        // wrapped before being set on the list view.
        favoriteAdapter = new FavoriteAdapter(this, loadFavorites());
        animatedAdapter = new com.a.a.a.c_2(favoriteAdapter);
        animatedAdapter.a = 75;
        favoriteList.setAdapter(animatedAdapter);

        // restore selection
        if(savedInstanceState != null) {
            // Positions from onSaveInstanceState are applied to the freshly loaded list, so they
            // pick the same favorites only if the list order has not changed.
            int[] positions = savedInstanceState.getIntArray(SAVE_INSTANCE_SELECTION);
            assert positions != null;
            for (int position : positions) {
                favoriteAdapter.toggleSelection(position);
            }
        }
    }

    /**
     * selectedItem -1 means no favorite was chosen, so no id is sent and no counters change.
     */
    final void finishWithSelection(int currentActivity, int selectedItem) {
        // The launching intent is reused as the result, so any extras it already carried are
        // returned too.
        Intent result = getIntent();
        if(selectedItem != -1) {
            Favorite chosen = favoriteAdapter.getItem(selectedItem);
            assert chosen != null;
            result.putExtra("detail.ctivity.extra.id", chosen.id);

            // Only the FAVORITE and SHOW_DETAIL modes update the counters; SHOW_CALENDAR and other
            // modes return the id without them.
            if (currentActivity == Main.ActivityMode.FAVORITE || currentActivity == Main.ActivityMode.SHOW_DETAIL) {
                // favorite chosen => increment its use count and update its last usage
                chosen.incrementUseCount();
                chosen.updateLastUsed();
                // Saved immediately, so the most-used and last-used orders see the new values on
                // the next load.
                database.updateFavorite(chosen);
            }
        }

        // The mode is returned as the ActivityMode value minus one.
        result.putExtra("detail.activity.extra.mode", currentActivity - 1);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start so the buttons and sort icon match the selection and order restored
        // in onCreate.
        updateButtons();
        updateSortIcon();
    }

    public void onNewFavorite(View view) {
        if(newButton.isEnabled()) {
            animatedAdapter.a();
            // -1 returns only the mode, with no favorite id.
            finishWithSelection(Main.ActivityMode.SHOW_LIST, -1);
        }
    }

    public void onDeleteFavorite(View view) {
        if(deleteButton.isEnabled()) {
            animatedAdapter.a();
            for (Favorite fav : Collections.unmodifiableList(favoriteAdapter.selectedItems)) {
                int favoriteId = fav.id;
                // Deletes straight from the favorite table by id. Any result other than exactly
                // one deleted row throws and stops the loop, and favorites deleted earlier in the
                // loop stay gone.
                if (database.db.delete("favorite", "id=?", new String[]{String.valueOf(favoriteId)}) != 1) {
                    throw new IllegalStateException("Error while deleting favorite ".concat(String.valueOf(favoriteId)));
                }
            }
            // Cleared before refreshList so that no deleted favorite stays selected.
            favoriteAdapter.selectedItems.clear();
            refreshList();
            updateButtons();
        }
    }

    public void onSortFavorite(View sourceView) {
        animatedAdapter.a();
        sortIndex++;
        // Cycles through the orders: with three orders, index 2 becomes 3 % 3 = 0.
        sortIndex = sortIndex % SortOrder.values().length;
        // Saved at once so onCreate restores this order next time.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.preferences_sort_key), sortIndex).apply();
        updateSortIcon();
        refreshList();
    }

    public void onExit(View view) {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    private static final String SAVE_INSTANCE_SELECTION = "SAVE_INSTANCE_SELECTION";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        int[] positions = new int[favoriteAdapter.selectedItems.size()];
        int i = 0;
        for (Favorite fav : favoriteAdapter.selectedItems) {
            // Favorites are saved by their position in the adapter's current list; onCreate maps
            // them back by toggling the same positions.
            positions[i++] = favoriteAdapter.getPosition(fav);
        }
        outState.putIntArray(SAVE_INSTANCE_SELECTION, positions);
        super.onSaveInstanceState(outState);
    }

    public void onFavoriteOverflow(View sourceView) {
    }
}
