/*
 * Draws each favorite as a row with its category icon, formatted category label and amount, and
 * keeps the list of selected favorites that FavoriteActivity reads and changes. While nothing is
 * selected, each row's select, edit-with-selection and edit buttons call
 * FavoriteActivity.finishWithSelection with their own mode and the row's position. Once anything
 * is selected, every row shows those buttons disabled instead. The context must be a
 * FavoriteActivity, since the button listeners cast it to one.
 */
package de.pelvotia.expenses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelvotia.expenses.data.ExpenseDatabase;
import de.pelvotia.expenses.data.Favorite;
import de.pelvotia.expenses.tools.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAdapter extends ArrayAdapter<Favorite> {
    private final ExpenseDatabase database;
    /**
     * Favorites picked by long press; FavoriteActivity reads this list for button states, saved
     * state and deletion.
     */
    final List<Favorite> selectedItems;

    FavoriteAdapter(Context context, List<Favorite> items) {
        super(context, android.R.layout.simple_list_item_1, items);
        database = ExpenseDatabase.getInstance(context);
        selectedItems = new ArrayList<>(items.size());
    }

    /**
     * Does not redraw; callers call notifyDataSetChanged after toggling so rows switch between the
     * active and the disabled buttons.
     */
    final void toggleSelection(int position) {
        Favorite fav = getItem(position);
        if(selectedItems.contains(fav)) {
            selectedItems.remove(fav);
        } else {
            selectedItems.add(fav);
        }
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert vi != null;
        // A new row is inflated on every call, so no listener, disabled state or highlight carries
        // over from an earlier row.
        View rowView = vi.inflate(R.layout.favoritetile, parent, false);

        ImageView iconView = rowView.findViewById(R.id.favorite_tile_image);
        TextView tvName = rowView.findViewById(R.id.favorite_tile_name);
        TextView tvValue = rowView.findViewById(R.id.favorite_tile_amount);
        ImageView overflowButton = rowView.findViewById(R.id.favorite_tile_overflow);
        ImageView selectButton = rowView.findViewById(R.id.favorite_tile_select);
        ImageView selectEditButton = rowView.findViewById(R.id.favorite_tile_edit_select);
        ImageView editButton = rowView.findViewById(R.id.favorite_tile_edit);

        final Favorite favorite = getItem(position);
        assert favorite != null;
        AppHelper.loadCategoryImage(iconView, favorite.details.categoryId, favorite.details.subCategoryId, database);
        String name = database.getCategoryName(favorite.details.categoryId);
        String subCategoryName = database.getCategoryName(favorite.details.subCategoryId);
        // FavoriteActivity sorts alphabetically by this same label, so the list order matches the
        // text on screen.
        name = AppHelper.formatGroupLabel(getContext(), name, subCategoryName);
        tvName.setText(name);
        AppHelper.setEntryAmountText(tvValue, favorite, database);

        // The buttons depend on the whole selection, not on this row: selecting any favorite
        // disables the buttons on every row once the list redraws.
        if(selectedItems.size() == 0) {
            // create buttons and listen for clicks
            AppHelper.addTouchFeedback(overflowButton);

            // select
            AppHelper.addTouchFeedback(selectButton);
            // position is captured when the row is drawn; a redraw after the list changes builds
            // new listeners with the new positions.
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.isEnabled()) {
                        ((FavoriteActivity) FavoriteAdapter.this.getContext()).finishWithSelection(Main.ActivityMode.FAVORITE, position);
                    }
                }
            });

            // edit w/ selection
            AppHelper.addTouchFeedback(selectEditButton);
            selectEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.isEnabled()) {
                        ((FavoriteActivity) FavoriteAdapter.this.getContext()).finishWithSelection(Main.ActivityMode.SHOW_DETAIL, position);
                    }
                }
            });

            // edit w/o selection
            AppHelper.addTouchFeedback(editButton);
            // Unlike the other two buttons, this one returns the SHOW_CALENDAR mode, which
            // finishWithSelection does not count as a use.
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.isEnabled()) {
                        ((FavoriteActivity) FavoriteAdapter.this.getContext()).finishWithSelection(Main.ActivityMode.SHOW_CALENDAR, position);
                    }
                }
            });
        } else {
            overflowButton.setEnabled(false);
            selectButton.setEnabled(false);
            selectEditButton.setEnabled(false);
            editButton.setEnabled(false);
            overflowButton.setImageResource(R.drawable.ic_overflow_disabled);
            selectButton.setImageResource(R.drawable.ic_select_disabled);
            selectEditButton.setImageResource(R.drawable.ic_edit_select_disabled);
            editButton.setImageResource(R.drawable.ic_edit_disabled);
        }

        // "paint" a selected item with highlight color
        if(selectedItems.contains(favorite)) {
            rowView.setBackgroundResource(R.color.dark_blue);
        }
        return rowView;
    }
}
