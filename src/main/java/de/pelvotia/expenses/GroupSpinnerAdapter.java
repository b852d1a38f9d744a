/*
 * Spinner adapter for categories that shows each category's name and icon in a reused row and
 * reports the category's database id as the item id.
 */
package de.pelvotia.expenses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelvotia.expenses.data.Category;
import de.pelvotia.expenses.tools.AppHelper;

import java.util.List;

class GroupSpinnerAdapter extends ArrayAdapter<Category> {

    GroupSpinnerAdapter(Context context, List<Category> objects) {
        super(context, R.layout.groupspinneritem, R.id.GroupSpinnerEntryText, objects);
    }

    @Override
    public long getItemId(int position) {
        Category c = getItem(position);
        assert c != null;
        // Returning the category id lets callers read the chosen category straight from the
        // spinner's selected item id instead of its position.
        return c.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when one is given, so every field the row shows has to be set again
        // below.
        View result = convertView;
        if (result == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert vi != null;
            result = vi.inflate(R.layout.groupspinneritem, parent, false);
        }

        TextView tvName = result.findViewById(R.id.GroupSpinnerEntryText);
        ImageView iconView = result.findViewById(R.id.GroupSpinnerIconView);

        Category category = getItem(position);
        assert category != null;
        tvName.setText(category.name);
        AppHelper.loadImage(iconView, category.icon);
        return result;
    }
}
