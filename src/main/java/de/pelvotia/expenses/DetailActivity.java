/*
 * Edits one expense, or one favorite template, on a single screen. onCreate picks the record from
 * the launch mode or the saved state, then fills the amount, note, date and category views;
 * onSaveButtonClick writes the record back through ExpenseDatabase. The amount view holds the
 * value without its sign, and the negative flag holds the sign. readAmountInput and
 * syncExpenseFields copy the view state into expense, so they must run before anything reads
 * expense.details. Categories are chosen in a two-level popup whose current level is stored in
 * categoryPopup.categoryLevel, and the screen trades entries with other apps through intents
 * carrying app, amount, date, note, category and subcategory extras.
 */
package de.pelvotia.expenses;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.pelvotia.expenses.data.Category;
import de.pelvotia.expenses.data.EntryValues;
import de.pelvotia.expenses.data.Expense;
import de.pelvotia.expenses.data.ExpenseDatabase;
import de.pelvotia.expenses.data.Favorite;
import de.pelvotia.expenses.tools.AppHelper;
import de.pelvotia.expenses.tools.DecimalInputFilter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static de.pelvotia.expenses.Main.ActivityMode.*;

/**
 * As OnDateSetListener it receives the date picker result from onCreateDialog. As
 * OnItemSelectedListener it handles picks in the category list, and taps in that list are routed
 * to the same method.
 */
public class DetailActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener
{
    // UI
    private Button categoryButton,  subCategoryButton;
    private EditText amountInput;
    private TextView noteView, dateView, headerText;
    private GroupSpinnerAdapter categoryAdapter;

    private ImageView iconView;
    /**
     * Backing list of categoryAdapter. loadCategories clears and refills this same object and then
     * notifies the adapter, so the field must never be replaced by another list.
     */
    private final List<Category> categories = new ArrayList<>();
    /**
     * One dialog serves both category levels; which level it shows is read from its categoryLevel
     * field.
     */
    private CategoryDialog categoryPopup;
    private ListView categoryList;

    private ScrollView scrollView;

    // APP data
    private Category editingCategory;
    /**
     * The selected ids live here until syncExpenseFields copies them into expense. expenseId comes
     * from the launch intent and is -1 when the extra is absent.
     */
    private int expenseId, selectedCategoryId, selectedSubCategoryId;
    /**
     * The last unsigned amount shown, scaled to the currency's default fraction digits; with 2
     * digits, 3.5 is held as 3.50.
     */
    private BigDecimal amount;
    /**
     * One of the Main.ActivityMode values; it decides what is loaded, which views show and what
     * Save writes.
     */
    private int entryMode;

    /**
     * Before parsing, readAmountInput replaces the comma with the dot, so "12,5" and "12.5" read
     * the same.
     */
    private final char commaChar = ',';
    private final char dotChar = '.';
    /**
     * Built on the first onEqualsClick and reused on later clicks.
     */
    private Intent calculatorIntent;

    private Expense expense;
    /**
     * Starts true so a new entry defaults to minus. onCreate flips it through onSignClick when the
     * loaded amount is positive.
     */
    private boolean negative = true;
    /**
     * Set at the start of onCreate; every other method reads it.
     */
    ExpenseDatabase database;

    /**
     * Finds a category by exact name, or creates it if none matches, then makes it the current
     * selection and returns its id. With subCategory true the search and the new entry use
     * selectedCategoryId as parent, so the top-level category must be selected first.
     */
    private int selectCategory(String name, boolean subCategory){
        int categoryId = -1;
        boolean createNew = true;

        // An argument of -1 asks for top-level categories; otherwise the children of the current
        // category are returned.
        Category[] subCategories = database.getSubCategories(subCategory ? selectedCategoryId : -1);
        for (Category category : subCategories)
        {
            // String.equals is case-sensitive, so "Food" and "food" become two categories.
            if (name.equals(category.name))
            {
                categoryId = category.id;
                createNew = false;
                break;
            }
        }

        if (createNew)
        {
            Category newCategory = new Category();
            newCategory.name = name;

            if(subCategory)
                newCategory.parentId = selectedCategoryId;
            // The id returned by saveCategory becomes the selection, so the new row and the
            // selection stay in step.
            categoryId = database.saveCategory(newCategory);
        }

        if (subCategory)
        {
            selectedSubCategoryId = categoryId;
        }
        else
        {
            selectedCategoryId = categoryId;
        }

        // Reloads the popup list at the level just changed, so a newly created entry shows up at
        // once.
        loadCategories(subCategory ? 2 : 1);

        return categoryId;
    }

    /**
     * Only category, sub-category, amount and note are copied; the expense date is not.
     */
    private Favorite fillFavorite(Favorite favorite){
        // Reads expense.details, so callers must run readAmountInput and syncExpenseFields before
        // this.
        favorite.setCategoryId(expense.details.categoryId);
        favorite.setSubCategoryId(expense.details.subCategoryId);
        favorite.setAmount(expense.details.amount);
        favorite.setNote(expense.details.note);
        return favorite;
    }

    /**
     * Applies an amount from outside, such as the calculator or another app. Example: -3.456 with
     * 2 fraction digits stores -3.456 in expense, sets negative, shows minus and puts "3.46" in
     * the field.
     */
    private void setAmount(float value){
        expense.setAmount(value);
        // Zero counts as positive, so setAmount(0) switches the sign button to plus.
        negative = value < 0;
        updateSignButton(!negative);
        value *= negative ? -1 : 1;
        // The sign was removed on the line above, so the field text and the amount field are never
        // negative here.
        amount = new BigDecimal(value).setScale(database.currency.getDefaultFractionDigits(), BigDecimal.ROUND_HALF_UP);
        amountInput.setText(amount.toPlainString());
    }

    /**
     * Copies exchange extras into the screen and into expense. Any extra that is missing, or has
     * the value 0 for date and amount, leaves the current value unchanged.
     */
    private void applyIntentExtras(Intent intent)
    {
        // The app extra is only used as a fallback category name.
        final String app = intent.getStringExtra("app");

        final String note = intent.getStringExtra("note");
        if (note != null)
        {
            noteView.setText(note);
        }

        // A date of 0 is read as absent, so the epoch instant itself can't be passed in.
        long timestamp = intent.getLongExtra("date", 0);
        if (0 != timestamp)
        {
            final Date d = new Date(timestamp);
            dateView.setText(AppHelper.formatDateLong(d));
            expense.date = d;
        }

        // A zero amount is read as absent, so it never clears an amount already entered.
        final float amount = intent.getFloatExtra("amount", 0);
        if (0 != amount)
        {
            setAmount(amount);
        }

        // The category is matched by name through selectCategory, which creates it when the name
        // is new.
        String category = intent.getStringExtra("category");
        if (null != category)
        {
            selectCategory(category, false);
        }
        else if (null != app)
        {
            /* fall back to the app's name */
            selectCategory(app, false);
        }

        final String subCategory = intent.getStringExtra("subcategory");
        // A sub-category is only applied when a top-level category was just selected from this
        // intent, because selectCategory uses selectedCategoryId as the parent.
        if (null != subCategory && (null != category || null != app))
        {
            selectCategory(subCategory, true);
        }

        // selectCategory only changed the selection fields. This copies them, together with the
        // note, into expense; amount and date were written directly above.
        syncExpenseFields();
        updateCategoryButtons();
    }

    /**
     * Shows the sign given here, not the one in negative; onSignClick relies on this, because it
     * calls this method before toggling.
     */
    private void updateSignButton(boolean positive)
    {
        Button button = findViewById(R.id.detail_sign);

        if (positive)
        {
            button.setText(getString(R.string.Plus));
            button.setTextColor(getResources().getColor(R.color.Plus));
        }
        else
        {
            button.setText(getString(R.string.Minus));
            button.setTextColor(getResources().getColor(R.color.Minus));
        }
    }

    /**
     * Shows the given message with a clickable line that opens a store listing. The dialog is
     * dismissed whether or not the store opened.
     */
    private void showDataExchangeDialog(int message)
    {
        TextView customMessage = new TextView(this);

        Drawable image = getResources().getDrawable(R.drawable.ic_data_exchange_date_buddy);
        final int imageHeight = image.getIntrinsicHeight();
        // setCompoundDrawables uses the bounds already set on the drawable, so without setBounds
        // the icon would not appear.
        image.setBounds(0, 0, image.getIntrinsicWidth(), imageHeight);
        customMessage.setCompoundDrawables(image, null, null, null);
        customMessage.setCompoundDrawablePadding(10);

        customMessage.setText(R.string.data_exchange_date_buddy);
        customMessage.setTextSize(18);
        customMessage.setTypeface(null, Typeface.BOLD);

        customMessage.setPadding(15, 5, 5, 5);

        final AlertDialog attention = new AlertDialog.Builder(this)
                .setTitle(R.string.data_exchange_dialog_title)
                .setMessage(message)
                .setView(customMessage)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        attention.show();

        // The listener is attached after show(); the view is already the dialog's content, so the
        // order does not matter for clicks.
        customMessage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                try
                {
                    Intent market = new Intent(Intent.ACTION_VIEW);
                    market.setData(Uri.parse("market://details?id=de.treffer.technology.android.buddy.date"));
                    startActivity(market);
                }
                catch (ActivityNotFoundException e)
                {
                    // When no app can handle the market URI, a warning appears in the scroll view
                    // instead.
                    AppHelper.showWarningResource(findViewById(R.id.ScrollView01), R.string.data_exchange_error);
                }
                finally
                {
                    attention.dismiss();
                }
            }

        });
    }


    /**
     * Level 1 lists top-level categories and level 2 the children of selectedCategoryId; any other
     * value leaves the list empty. The level is stored in categoryPopup.categoryLevel, which
     * onItemSelected, onCatClick and the add dialog read to know which level is showing.
     */
    private void loadCategories(int categoryLevel)
    {
        Category[] result = null;

        categories.clear();

        if (categoryLevel == 1)
        {
            result = database.getSubCategories(-1);
            Collections.addAll(categories, result);
        }
        else if (categoryLevel == 2)
        {
            result = database.getSubCategories(selectedCategoryId);
            Collections.addAll(categories, result);
        }
        // Called after both branches and for any other level, so the list also redraws when it was
        // only cleared.
        categoryAdapter.notifyDataSetChanged();

        // Set after the refill, so this field always names the level whose items are currently in
        // categories.
        categoryPopup.categoryLevel = categoryLevel;
    }

    /**
     * Parses the typed text, shows it again at the currency scale, and stores the signed value in
     * expense. Example: "12,345" with negative true shows "12.35" and stores -12.35.
     */
    private void readAmountInput()
    {
        try
        {
            String value = amountInput.getText().toString();
            // setScale with ROUND_HALF_UP rounds to the currency's digits, so "7,005" with 2
            // digits becomes 7.01.
            amount = new BigDecimal(value.replace(commaChar, dotChar)).setScale(database.currency.getDefaultFractionDigits(), BigDecimal.ROUND_HALF_UP);
            amountInput.setText(amount.toPlainString());

            expense.setAmount(amount.floatValue());
            // The sign comes only from negative; the text is taken as the size of the amount.
            if (negative)
                expense.setAmount(-expense.details.amount);
        }
        catch (Exception e)
        {
            // Any parse failure, including empty text, resets the field and the stored amount to
            // zero and shows a snackbar. The amount field keeps its previous value.
            amountInput.setText(getString(R.string.ZeroValue));
            expense.setAmount(0);
            AppHelper.showIncorrectInputSnackbar(scrollView);
        }
    }

    /**
     * Note, category and sub-category go into expense here; amount and date are written elsewhere,
     * by readAmountInput, setAmount and onDateSet.
     */
    private void syncExpenseFields(){
        expense.setCategoryId(selectedCategoryId);
        expense.setSubCategoryId(selectedSubCategoryId);
        expense.setNote(noteView.getText().toString());
    }

    private void cancelAndFinish(){
        // Back and Cancel both return the launching intent unchanged, with RESULT_CANCELED.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    private void updateCategoryButtons()
    {
        // Both labels are looked up from the selected ids on every call, so call this after any
        // change to the selection or to a category name.
        categoryButton.setText(database.getCategoryName(selectedCategoryId));
        subCategoryButton.setText(database.getCategoryName(selectedSubCategoryId));
    }

    /**
     * Request code 5485 is sent by onEqualsClick and 5484 by the import menu item; any result
     * without data is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (null != data)
        {
            // The calculator value is applied whenever data is present, without checking
            // resultCode.
            if (5485 == requestCode)
            {
                final float value = data.getFloatExtra("calculator.value", 0);
                setAmount(value);
            }
            else if (5484 == requestCode && RESULT_OK == resultCode)
            {
                // Extras from the other app go through the same path as an incoming SET intent.
                applyIntentExtras(data); // data exchange result
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        cancelAndFinish();
    }

    public void onCancelButtonClick(View item)
    {
        cancelAndFinish();
    }

    /**
     * The button pressed decides the level. Any other view opens the popup at whatever level was
     * last loaded.
     */
    public void onCatClick(View item)
    {
        if (item == categoryButton)
        {
            loadCategories(1);
        }
        else if (item == subCategoryButton)
        {
            loadCategories(2);
        }
        categoryPopup.show();
        // At level 2 with no top-level category chosen (selectedCategoryId of 0 or less) the add
        // button is hidden, so a sub-category can't be created without a parent.
        categoryPopup.addButtonView.setVisibility(
                categoryPopup.categoryLevel != 1 && selectedCategoryId <= 0 ?
                        View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean itemHandled = false;
        // Item ids 0 and 1 are the Edit and Delete entries added in onCreateContextMenu.
        switch (item.getItemId())
        {
            case 0: /* edit group */
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // Kept in a field so the OK listener below can reach it after this method returns.
                editingCategory = (Category) categoryList.getItemAtPosition(menuInfo.position);

                EditText input = new EditText(this);
                input.setPadding(10, 10, 10, 10);
                input.setText(editingCategory.name);
                input.requestFocus();

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.ChangeGroup)
                        .setMessage(R.string.Name)
                        .setView(input)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                final String name = input.getText().toString();
                                editingCategory.name = name;
                                // The category keeps its id, so saving writes the new name to the
                                // same row; the list and buttons are then refreshed to show it.
                                database.saveCategory(editingCategory);
                                loadCategories(categoryPopup.categoryLevel);

                                updateCategoryButtons();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                // The dialog starts with the old name filled in, so OK is enabled; the watcher
                // disables it if the text is cleared.
                input.addTextChangedListener(new ButtonEnablingWatcher(dialog));
                dialog.show();
                itemHandled = true;
                break;
            case 1: /* delete group */
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                final Category category = (Category) categoryList.getItemAtPosition(info.position);

                // Delete the category and its sub-categories; the object is kept for 'undo'
                database.db.delete("categories", "_ID == " + String.valueOf(category.id), null);
                // The second delete removes every child whose parentID is this id, so deleting a
                // top-level category also removes its sub-categories.
                database.db.delete("categories", "parentID == " + String.valueOf(category.id), null);
                // Drops the cached name for this id from database.categoryNames.
                database.categoryNames.remove(Integer.valueOf(category.id));

                // Update existing items to 'no category/sub-category' when deleting a category
                final List<Expense> expenses = database.getExpensesByCategory(category.id);
                // Each change is made on a new Expense built from e's details and date with e's
                // id. The list entries are what the undo handler saves back.
                for (Expense e : expenses)
                {
                    Expense copy = new Expense(e.details, e.date);
                    copy.id = e.id;
                    // Example for a top-level category 7: an expense in 7 gets 0 and 0. When
                    // sub-category 703 under 7 is deleted, the expense keeps 7 and its
                    // sub-category becomes 700.
                    if(copy.details.categoryId == category.id) {
                        copy.setCategoryId(0);
                        copy.setSubCategoryId(0);
                    } else if(copy.details.subCategoryId == category.id) {
                        copy.setSubCategoryId(copy.details.categoryId * 100);
                    }
                    database.saveExpense(copy);
                }

                // Update favorites of that category
                final List<Favorite> favorites = database.queryFavorites("category = ? OR subcategory = ?", new String[]{String.valueOf(category.id), String.valueOf(category.id)});
                // Favorites follow the same rule as expenses. lastUsed and useCount are carried
                // over so the update keeps them.
                for (Favorite f : favorites)
                {
                    Favorite copy = new Favorite(f.details);
                    copy.id = f.id;
                    copy.lastUsed = f.lastUsed;
                    copy.useCount = f.useCount;
                    if(copy.details.categoryId == category.id) {
                        copy.setCategoryId(0);
                        copy.setSubCategoryId(0);
                    } else if(copy.details.subCategoryId == category.id) {
                        copy.setSubCategoryId(copy.details.categoryId * 100);
                    }
                    database.updateFavorite(copy);
                }

                // The on-screen selection follows the same rule, so the buttons and expense never
                // point at the deleted id.
                if (category.id == selectedCategoryId)
                {
                    selectedSubCategoryId = selectedCategoryId = 0;
                }
                else if (category.id == selectedSubCategoryId)
                {
                    selectedSubCategoryId = selectedCategoryId * 100;
                }

                updateCategoryButtons();
                // Copies the adjusted selection into expense before the popup list reloads.
                syncExpenseFields();
                loadCategories(categoryPopup.categoryLevel);

                // Undo deleting a category (and its expenses and favorites)
                String message = getString(R.string.EntryDeleted) + ": " + category.name;
                // Undo re-adds the category and saves the expense and favorite lists that were
                // captured before the changes.
                AppHelper.showUndoSnackbar(scrollView, message, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        //Reinsert category
                        database.addCategory(category);
                        //Update expenses referring to the category
                        for (Expense e : expenses)
                        {
                            database.saveExpense(e);
                        }
                        // Update favorites
                        for (Favorite x : favorites)
                        {
                            database.updateFavorite(x);
                        }
                    }
                });

                itemHandled = true;
                break;
            default:
                break;
        }

        return itemHandled;
    }


    /**
     * Loads the record to edit, restores it after a recreation, applies an incoming SET intent,
     * and then sets up the views to match the mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched first, because the view setup below and the loading of expense both use it.
        database = ExpenseDatabase.getInstance(this);

        setContentView(R.layout.detail);

        amountInput = findViewById(R.id.detail_amount);
        categoryButton = findViewById(R.id.detail_category);
        subCategoryButton = findViewById(R.id.detail_subcategory);
        headerText = findViewById(R.id.detail_header);

        iconView = findViewById(R.id.detail_icon);

        noteView = findViewById(R.id.detail_note);
        dateView = findViewById(R.id.detail_date);
        scrollView = findViewById(R.id.ScrollView01);

        // Setup categories popup
        final View view = getLayoutInflater().inflate(R.layout.groupspinner, findViewById(R.id.GroupSpinnerRoot));
        // The list sits inside the popup's inflated view, not in the activity layout.
        categoryList = view.findViewById(R.id.category_list);

        categoryAdapter = new GroupSpinnerAdapter(this, categories);
        categoryList.setAdapter(categoryAdapter);
        // Taps are sent to onItemSelected, so a touch and a keyboard selection run the same logic.
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onItemSelected(parent, view, position, id);
            }
        });
        categoryList.setOnItemSelectedListener(this);
        // A long press on a list row opens the Edit/Delete menu from onCreateContextMenu.
        categoryList.setOnCreateContextMenuListener(this);

        categoryPopup = new CategoryDialog(this);
        categoryPopup.setView(view);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getDelegate().getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The extra is an index into Main.ActivityMode.getValues(); when it is missing, index 0 is
        // used.
        entryMode = Main.ActivityMode.getValues()[getIntent().getIntExtra("detail.activity.extra.mode", 0)];
        // Read on every start, also after a recreation, since Save in SHOW_CALENDAR updates this id.
        expenseId = getIntent().getIntExtra("detail.ctivity.extra.id", -1);
        if (null == savedInstanceState)
        {
            // Without a date extra the current time is used.
            Date timestamp = new Date(getIntent().getLongExtra("detail.activity.extra.date", new Date().getTime()));
            switch (entryMode)
            {
                case ADD:
                case EDIT:
                case SHOW_SUMMARY:
                    // For these modes the stored expense is loaded, or a new one is created with
                    // the given date.
                    expense = database.getExpenseOrNew(expenseId, timestamp);
                    break;
                case SHOW_DETAIL:    // Copy as a new entry
                    Favorite favorite = database.getFavoriteOrNew(expenseId);
                    expense = new Expense(favorite.details, timestamp);
                    break;
                case SHOW_LIST:
                    expense = new Expense(new EntryValues(), timestamp);
                    break;
                case SHOW_CALENDAR:
                    // The favorite's values are edited, and its id is kept so Save can find the
                    // favorite again through expenseId.
                    Favorite fav = database.getFavoriteOrNew(expenseId);
                    expense = new Expense(fav.details, timestamp);
                    expense.id = expenseId;
                    break;
                case FAVORITE:
                    // FAVORITE is not a mode this screen can show, and all three switches in this
                    // method reject it.
                    throw new IllegalStateException();
            }
        }
        else
        {
            // Rebuilt from the keys written in onSaveInstanceState. negative is not saved; the
            // block below recovers it from the sign of the saved amount.
            expense = new Expense();
            expense.id = savedInstanceState.getInt("save.instance.expense.id");
            expense.setCategoryId(savedInstanceState.getInt("save.instance.expense.category"));
            expense.setSubCategoryId(savedInstanceState.getInt("save.instance.expense.subCategory"));
            expense.setNote(savedInstanceState.getString("save.instance.expense.note"));
            expense.setAmount(savedInstanceState.getFloat("save.instance.expense.amount"));
            expense.date = new Date(savedInstanceState.getLong("save.instance.expense.date"));
        }

        Intent intent = getIntent();
        // An incoming SET intent is applied and then handled as SHOW_SUMMARY, so Save sends the
        // result back to the caller.
        if (intent != null && "example.expenses.SET".equals(intent.getAction()))
        {
            applyIntentExtras(intent);
            entryMode = Main.ActivityMode.SHOW_SUMMARY;
        }

        // With negative still true, a positive amount is taken as income: onSignClick shows plus
        // and clears negative. A negative amount is made positive and keeps negative true.
        if (expense.details.amount > 0.0f && negative)
        {
            onSignClick(null);
        }
        else if (expense.details.amount < 0.0f)
        {
            expense.setAmount(-expense.details.amount);
        }

        // The input filter gets the currency's fraction digits, so the text and the setScale calls
        // use the same precision.
        InputFilter[] inputFilters = new InputFilter[]{new DecimalInputFilter("131072.00", database.currency.getDefaultFractionDigits())};
        amountInput.setFilters(inputFilters);
        // Float.toString gives the short decimal form: 1.1f becomes "1.1" and then 1.10, instead
        // of the float's full binary expansion.
        amount = new BigDecimal(Float.toString(expense.details.amount)).setScale(database.currency.getDefaultFractionDigits(), BigDecimal.ROUND_HALF_UP);
        amountInput.setText(amount.toPlainString());
        amountInput.requestFocus();
        // With the text selected, typing replaces the old amount.
        amountInput.selectAll();

        noteView.setText(expense.details.note);

        // Favorite modes have no date, so the date view and its label are hidden.
        switch (entryMode)
        {
            case SHOW_LIST:
            case SHOW_CALENDAR:
                dateView.setVisibility(View.GONE);
                findViewById(R.id.detail_date_label).setVisibility(View.GONE);
                break;

            case ADD:
            case EDIT:
            case SHOW_DETAIL:
            case SHOW_SUMMARY:
                dateView.setText(AppHelper.formatDateLong(expense.date));
                AppHelper.addTouchFeedback(dateView);
                break;
            case FAVORITE:
                throw new IllegalStateException();
        }

        // Read from expense after any SET extras were applied, so an imported category wins over
        // the stored one.
        selectedCategoryId = expense.details.categoryId;
        selectedSubCategoryId = expense.details.subCategoryId;

        updateCategoryButtons();

        // Title bar
        switch (entryMode)
        {
            case ADD:
            case SHOW_SUMMARY:
                headerText.setText(R.string.Expense);
                iconView.setImageResource(R.drawable.ic_plus);
                break;

            case EDIT:
                headerText.setText(R.string.Expense);
                iconView.setImageResource(R.drawable.ic_edit);
                break;

            case SHOW_DETAIL:
                headerText.setText(R.string.Expense);
                iconView.setImageResource(R.drawable.ic_edit_select);
                break;

            case SHOW_LIST:
                headerText.setText(R.string.Favorite);
                iconView.setImageResource(R.drawable.ic_plus);
                break;

            case SHOW_CALENDAR:
                headerText.setText(R.string.Favorite);
                iconView.setImageResource(R.drawable.ic_edit);
                break;

            case FAVORITE:
                throw new IllegalStateException();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Called for the category list, registered in onCreate, so the cast to ListView holds.
        ListView lv = (ListView) view;
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

        Category category = (Category) lv.getAdapter().getItem(acmi.position);
        // Ids that are multiples of 100, such as 700, get no Edit or Delete entries, so they can't
        // be renamed or removed here.
        if (category.id % 100 != 0)
        {
            menu.setHeaderTitle(category.name);

            menu.add(0, 0, 0, R.string.Edit);
            menu.add(0, 1, 1, R.string.Delete);
        }

        super.onCreateContextMenu(menu, view, menuInfo);
    }

    /**
     * Only id 0, requested by onDateChooseClick, builds a dialog; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 0:
                Date date = expense.date;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // The picker starts on expense.date and reports back to onDateSet on this
                // activity.
                dialog = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.detail_toolbar, menu);

        // In SHOW_SUMMARY, which also covers a launch with the SET action, both data exchange
        // items are hidden.
        if (entryMode == Main.ActivityMode.SHOW_SUMMARY)
        {
            menu.findItem(R.id.detail_menu_data_exchange_import_expense).setVisible(false);
            menu.findItem(R.id.detail_menu_data_exchange_supported_apps).setVisible(false);
        }
        return true;
    }

    public void onDateChooseClick(View view)
    {
        // Dialog id 0 is the date picker built in onCreateDialog.
        showDialog(0);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        // Date at midnight
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, the same as the picker's monthOfYear, so they pass
        // through unchanged; the time is set to local midnight.
        calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date date = calendar.getTime();

        // Only expense and the label change; the date is saved with the rest on Save.
        expense.date = date;
        this.dateView.setText(AppHelper.formatDateLong(date));
    }

    public void onEqualsClick(View button)
    {
        if (null == calculatorIntent)
        {
            calculatorIntent = new Intent(this, NumberInputDialog.class);
        }
        // Reads the field first so the calculator starts from what is typed. The value passed is
        // signed, for example -12.35 when minus is shown.
        readAmountInput();
        final float value = expense.details.amount;
        calculatorIntent.putExtra("calculator.value", value);
        // The result comes back in onActivityResult under 5485 and goes through setAmount, which
        // also restores the sign.
        startActivityForResult(calculatorIntent, 5485);
    }

    /**
     * Asks for a name and creates or selects a category at the level the popup is showing; at
     * level 2 the new entry goes under selectedCategoryId.
     */
    public void onGroupSpinnerAddClick(View item)
    {
        EditText input = new EditText(this);
        input.setPadding(10, 10, 10, 10);
        input.requestFocus();

        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.AddGroup).setMessage(R.string.Name)
                .setView(input).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final String name = input.getText().toString();
                        selectCategory(name, categoryPopup.categoryLevel == 2);
                        updateCategoryButtons();
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();

        input.addTextChangedListener(new ButtonEnablingWatcher(dialog));
        dialog.show();
        // OK starts disabled because the watcher only runs when the text changes; getButton
        // returns the button only after show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    @Override
    public void onItemSelected(AdapterView<?> a, View v, int position, long id)
    {
        // Level 1 chooses a top-level category, and id is taken as its id.
        if (categoryPopup.categoryLevel == 1)
        {
            selectedCategoryId = (int)id;
            String from[] = new String[]{"name"};
            int to[] = new int[]{android.R.id.text1};

            Cursor srcCursor = database.query("SELECT _id, name FROM categories WHERE parentID = " + id + " ORDER BY name");
            SimpleCursorAdapter CategoryAdapter = new SimpleCursorAdapter(this,
                    android.R.layout.simple_spinner_item, srcCursor, from, to);
            CategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            srcCursor.close();

            expense.setCategoryId(selectedCategoryId);

            // The sub-category is reset to the parent's placeholder, id times 100; for category 7
            // that is 700.
            selectedSubCategoryId = selectedCategoryId * 100;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // With the preference on, which is the default, the same popup moves straight to level
            // 2; with it off, the popup closes.
            final boolean autoSub = prefs.getBoolean("AutoShowSubCategory", true);
            if (autoSub)
            {
                // Display the sub categories of the selected category
                loadCategories(2);
            }
            else
            {
                categoryPopup.cancel();
            }
        }
        else if (categoryPopup.categoryLevel == 2)
        {
            // At level 2 a pick ends the selection, so the popup is closed.
            categoryPopup.cancel();
            selectedSubCategoryId = (int)id;
            expense.setSubCategoryId((int) id);
        }

        // Runs for both levels, so the buttons always show the current pick.
        updateCategoryButtons();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0)
    {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Both data exchange items return false, while saving a favorite returns true.
            case R.id.detail_menu_data_exchange_supported_apps:
                {
                    showDataExchangeDialog(R.string.data_exchange_dialog_message);
                    return false;
                }
            case R.id.detail_menu_data_exchange_import_expense:
                {
                    // Sends the current values to another app under the GET action. Category names
                    // are only added for positive ids, and the note only when it is not empty.
                    final Intent event = new Intent("example.expenses.GET");

                    // generate intent data
                    readAmountInput();
                    syncExpenseFields();
                    event.putExtra("app", getString(R.string.app_name_technical));
                    event.putExtra("amount", expense.details.amount);
                    event.putExtra("date", expense.date.getTime());
                    if (0 < expense.details.note.length())
                    {
                        event.putExtra("note", expense.details.note);
                    }
                    if (0 < expense.details.categoryId)
                    {
                        event.putExtra("category",
                                database.getCategoryName(expense.details.categoryId));
                    }
                    if (0 < expense.details.subCategoryId)
                    {
                        event.putExtra("subcategory",
                                database.getCategoryName(expense.details.subCategoryId));
                    }

                    try
                    {
                        // The reply is handled in onActivityResult under request code 5484; with
                        // no receiving app, the dialog lists where to get one.
                        startActivityForResult(event, 5484);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        showDataExchangeDialog(R.string.data_exchange_dialog_message_no_apps_found);
                    }
                    return false;
                }
            case R.id.detail_menu_favorite:
                // Saves the current values as a new favorite and stays on this screen, unlike
                // Save, which finishes.
                readAmountInput();
                syncExpenseFields();
                Favorite favorite = new Favorite(expense.details);
                database.saveFavorite(favorite);
                AppHelper.showFavoriteSavedSnackbar(scrollView);
                return true;
            default:
                return false;
        }
    }

    /**
     * Saves according to the mode, sets RESULT_OK on the launching intent and finishes. Expense
     * modes save expense, SHOW_LIST adds a favorite, and SHOW_CALENDAR updates the favorite found
     * by expenseId.
     */
    public void onSaveButtonClick(View item)
    {
        readAmountInput();
        syncExpenseFields();

        Favorite favorite;
        switch (entryMode)
        {
            case EDIT:
            case ADD:
            case SHOW_SUMMARY:
            case SHOW_DETAIL:
                database.saveExpense(expense);
                break;

            case SHOW_LIST:
                favorite = new Favorite();
                database.saveFavorite(fillFavorite(favorite));
                break;

            case SHOW_CALENDAR:
                // getFavoriteOrNew returns the stored favorite, whose id decides which row
                // updateFavorite changes.
                favorite = database.getFavoriteOrNew(expenseId);
                database.updateFavorite(fillFavorite(favorite));
                break;

            case FAVORITE:
                throw new IllegalStateException();
        }

        final Intent intent = getIntent();
        setResult(RESULT_OK, intent);

        // In SHOW_SUMMARY the caller gets the entry back as exchange extras: signed amount, date,
        // note and category names.
        if (entryMode == Main.ActivityMode.SHOW_SUMMARY)
        { // generate result

            intent.putExtra("app", getString(R.string.app_name_technical));

            if (null != expense.details.note)
            {
                intent.putExtra("note", expense.details.note);
            }

            if (null != expense.date)
            {
                intent.putExtra("date", expense.date.getTime());
            }

            intent.putExtra("amount", expense.details.amount);
            final String categoryName = database.getCategoryName(expense.details.categoryId);

            // Each category name is added only when getCategoryName returns a value.
            if (null != categoryName)
            {
                intent.putExtra("category", categoryName);
            }

            final String subCategoryName = database.getCategoryName(expense.details.subCategoryId);
            if (null != subCategoryName)
            {
                intent.putExtra("subcategory", subCategoryName);
            }
        }
        finish();
    }

    /**
     * Reads the field and syncs first, so text typed but not yet parsed survives a recreation. The
     * keys match the restore block in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        readAmountInput();
        syncExpenseFields();

        outState.putInt("save.instance.expense.id", expense.id);
        outState.putInt("save.instance.expense.category", expense.details.categoryId);
        outState.putInt("save.instance.expense.subCategory", expense.details.subCategoryId);
        outState.putString("save.instance.expense.note", expense.details.note);
        outState.putFloat("save.instance.expense.amount", expense.details.amount);
        outState.putLong("save.instance.expense.date", expense.date.getTime());
    }

    /**
     * The button shows the new sign: with negative true, updateSignButton(true) shows plus, and
     * then negative becomes false.
     */
    public void onSignClick(View item)
    {
        updateSignButton(negative);

        negative = !negative;
    }

    /**
     * Enables the dialog's positive button only if text is entered.
     */
    final class ButtonEnablingWatcher implements TextWatcher
    {
        /**
         * The watched dialog; its positive button is looked up on every change.
         */
        private final AlertDialog dialog;

        ButtonEnablingWatcher(AlertDialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public final void afterTextChanged(Editable s)
        {
            // Empty text disables OK, so no category can be saved with an empty name.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                    s.length() > 0);
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start,
                                            int count, int after)
        {

        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before,
                                        int count)
        {

        }
    }
}
