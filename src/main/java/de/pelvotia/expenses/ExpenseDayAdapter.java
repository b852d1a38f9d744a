/*
 * Feeds expense rows to a list. Each row is built from the expense's category names, note, amount
 * and category image, and the owning Main screen's current viewState chooses the headline and the
 * note. The adapter also keeps a list of selected expenses: toggleSelection and clearSelection
 * change it, and getView reads it to highlight rows. Both of those changes redraw the list right
 * away. The context passed in has to be a Main, because it is cast to one and its layout inflater
 * and view state are read for every row.
 */
package de.pelvotia.expenses;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelvotia.expenses.data.Expense;
import de.pelvotia.expenses.data.ExpenseDatabase;
import de.pelvotia.expenses.tools.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class ExpenseDayAdapter extends ArrayAdapter<Expense> {
    private final ExpenseDatabase database;
    /**
     * Selected expenses, matched through contains and remove and so through Expense's equals.
     * getView reads this list for every row to decide the highlight.
     */
    final List<Expense> selectedItems;
    private final Main main;

    ExpenseDayAdapter(Context context) {
        super(context, R.id.main_list);
        database = ExpenseDatabase.getInstance(context);
        // Throws ClassCastException if the context is not a Main.
        main = (Main)context;
        selectedItems = new ArrayList<>();
    }

    final void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    final void toggleSelection(int position) {
        // toggle selection
        Expense exp = getItem(position);
        // Toggling the same position twice leaves the selection as it was.
        if (selectedItems.contains(exp)) {
            selectedItems.remove(exp);
        } else {
            selectedItems.add(exp);
        }
        notifyDataSetChanged(); /* visual feedback */
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so each row starts
        // with the layout's default background and no text left over from an earlier expense.
        View rowView = main.getLayoutInflater().inflate(R.layout.daylistview, parent, false);

        TextView headline = rowView.findViewById(R.id.expense_tile_name);
        TextView description = rowView.findViewById(R.id.expense_tile_note);
        TextView value = rowView.findViewById(R.id.expense_tile_amount);
        ImageView icon = rowView.findViewById(R.id.EntryIcon);

        final Expense expense = getItem(position);
        assert expense != null;
        // The note must not be null, because the day and sub-category cases call length() on it.
        String secondLine = expense.details.note;

        // Both names are looked up in the database each time a row is drawn.
        String name = database.getCategoryName(expense.details.categoryId);
        String subCategoryName = database.getCategoryName(expense.details.subCategoryId);
        // The day view shows the category label with its sub-category plus the note. Subcategory
        // views show the date plus the note. Category views show only the sub-category label. Plain
        // ALL, YEAR and MONTH show only the category name.
        switch (main.viewState) {
            case DAY:
                headline.setText(AppHelper.formatGroupLabel(main, name, subCategoryName));
                if(secondLine.length() > 0) {
                    description.setText(secondLine);
                } else {
                    description.setText(""); // reset old text
                }
                break;
            case MONTH_SUBCATEGORY:
                headline.setText(AppHelper.formatDateLong(expense.date));
                if(secondLine.length() > 0) {
                    description.setText(secondLine);
                } else {
                    description.setText("");
                }
                break;
            case YEAR_SUBCATEGORY:
                headline.setText(AppHelper.formatDateLong(expense.date));
                if(secondLine.length() > 0) {
                    description.setText(secondLine);
                } else {
                    description.setText("");
                }
                break;
            case ALL_SUBCATEGORY:
                headline.setText(AppHelper.formatDateLong(expense.date));
                if(secondLine.length() > 0) {
                    description.setText(secondLine);
                } else {
                    description.setText("");
                }
                break;
            case YEAR_CATEGORY:
                headline.setText(AppHelper.formatGroupLabel(main, "", subCategoryName));
                description.setText("");
                break;
            case MONTH_CATEGORY:
                headline.setText(AppHelper.formatGroupLabel(main, "", subCategoryName));
                description.setText("");
                break;
            case ALL_CATEGORY:
                headline.setText(AppHelper.formatGroupLabel(main, "", subCategoryName));
                description.setText("");
                break;
            case ALL:
                headline.setText(AppHelper.formatGroupLabel(main, name, ""));
                description.setText("");
                break;
            case YEAR:
                headline.setText(AppHelper.formatGroupLabel(main, name, ""));
                description.setText("");
                break;
            case MONTH:
                headline.setText(AppHelper.formatGroupLabel(main, name, ""));
                description.setText("");
                break;
        }

        // Amount text and icon are set the same way in every view state, after the switch.
        AppHelper.setAmountText(value, expense, database);

        AppHelper.loadCategoryImage(icon, expense.details.categoryId, expense.details.subCategoryId, database);

        // "paint" a selected item with highlight color
        if(selectedItems.contains(expense)) {
            // Nothing clears this background for unselected rows; that works only because every
            // row is freshly inflated above.
            rowView.setBackgroundResource(R.color.dark_blue);
        }
        return rowView;
    }
}
