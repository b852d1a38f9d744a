/*
 * Alert dialog that passes each menu selection to the activity that owns it before handling it
 * itself, and keeps a reference to the add button inside whatever content view it is given.
 */
package de.pelvotia.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;

import de.pelvotia.expenses.tools.AppHelper;

final class CategoryDialog extends AlertDialog {
    private final Activity owner;
    View addButtonView;

    int categoryLevel;

    CategoryDialog(Activity context) {
        super(context);
        owner = context; // save dialog owner
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        // let the owning activity handle the menu item first
        return owner.onMenuItemSelected(featureId, item) || super.onMenuItemSelected(featureId, item);
    }

    @Override
    public final void setView(View view) {
        super.setView(view);
        // addButtonView stays null until setView runs, and each later call to setView replaces it.
        addButtonView = view.findViewById(R.id.category_add);
        AppHelper.addTouchFeedback(addButtonView);
    }
}
