/*
 * Dialog for the export range. onBindDialogView fills a radio group and two date pickers from the
 * default shared preferences, and a positive click writes the mode and both dates back before the
 * parent's confirmation runs. Months are stored 0-based, as DatePicker and Calendar count them.
 * The values are read through AppHelper.getIntPreference, so values restored as text still load.
 */
package de.pelvotia.expenses.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioGroup;

import de.pelvotia.expenses.R;

import java.util.Calendar;

/**
 * Export dialog preference that lets the user pick the export range and stores it, as
 * DataTaskFragment reads it, before confirming like its parent.
 */
public class ExportRangeDialogPreferenceImpl extends DialogPreferenceImpl {
    /**
     * Prefix of the seven stored keys: ".mode", then ".from.year", ".from.month" and ".from.day",
     * and the same three for ".to".
     */
    private static final String KEY = "de.example.expenses.export.range.key";
    // Radio buttons in the order of the stored modes 1..6
    private static final int[] MODE_IDS = {R.id.export_range_all, R.id.export_range_this_month,
            R.id.export_range_previous_month, R.id.export_range_this_year, R.id.export_range_previous_year,
            R.id.export_range_custom};

    private RadioGroup modeGroup;
    private DatePicker fromPicker;
    private DatePicker toPicker;

    public ExportRangeDialogPreferenceImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dialog's content comes from this layout, whose ids onBindDialogView looks up.
        setDialogLayoutResource(R.layout.export_range);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // These views exist only once the dialog is bound, so onClick relies on these fields being
        // set here first.
        modeGroup = view.findViewById(R.id.export_range_mode);
        fromPicker = view.findViewById(R.id.export_range_from);
        toPicker = view.findViewById(R.id.export_range_to);

        // Show the stored range, today for dates not stored yet
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int mode = AppHelper.getIntPreference(prefs, KEY + ".mode", 1);
        // A stored mode outside 1..6 falls back to the first button, so 0 and 7 both check
        // export_range_all and never index past the array.
        modeGroup.check(MODE_IDS[mode >= 1 && mode <= MODE_IDS.length ? mode - 1 : 0]);
        Calendar now = Calendar.getInstance();
        // Each date part falls back on its own, so a stored year with no stored month still shows
        // the current month.
        fromPicker.updateDate(AppHelper.getIntPreference(prefs, KEY + ".from.year", now.get(Calendar.YEAR)),
                AppHelper.getIntPreference(prefs, KEY + ".from.month", now.get(Calendar.MONTH)),
                AppHelper.getIntPreference(prefs, KEY + ".from.day", now.get(Calendar.DAY_OF_MONTH)));
        toPicker.updateDate(AppHelper.getIntPreference(prefs, KEY + ".to.year", now.get(Calendar.YEAR)),
                AppHelper.getIntPreference(prefs, KEY + ".to.month", now.get(Calendar.MONTH)),
                AppHelper.getIntPreference(prefs, KEY + ".to.day", now.get(Calendar.DAY_OF_MONTH)));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            int mode = 1;
            for (int i = 0; i < MODE_IDS.length; i++) {
                // The third button maps to mode 3. If no button is checked, the id is -1, which
                // matches no entry, so mode stays 1.
                if (MODE_IDS[i] == modeGroup.getCheckedRadioButtonId()) {
                    mode = i + 1;
                }
            }
            // Stored before the parent calls the listener that starts the export
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putInt(KEY + ".mode", mode)
                    .putInt(KEY + ".from.year", fromPicker.getYear())
                    .putInt(KEY + ".from.month", fromPicker.getMonth())
                    .putInt(KEY + ".from.day", fromPicker.getDayOfMonth())
                    .putInt(KEY + ".to.year", toPicker.getYear())
                    .putInt(KEY + ".to.month", toPicker.getMonth())
                    .putInt(KEY + ".to.day", toPicker.getDayOfMonth())
                    .apply();
        }
        // Runs for every button, so a cancel stores nothing and still reaches
        // DialogPreferenceImpl. apply() updates the in-memory values at once, so the listener
        // called there already reads the new range.
        super.onClick(dialog, which);
    }
}
