/*
 * Runs an action after the user confirms a settings dialog. The owner of the preference sets
 * positiveListener, and a positive click hands it the dialog with actionCode passed in place of
 * the button code.
 */
package de.pelvotia.expenses.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import de.pelvotia.expenses.R;

/**
 * Confirmation dialog preference: its positive button calls positiveListener with the action code
 * given as app:actionCode in the preference xml.
 */
public class DialogPreferenceImpl extends DialogPreference {
    public DialogInterface.OnClickListener positiveListener;
    private final int actionCode;

    public DialogPreferenceImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialogPreferenceImpl);
        // Without the attribute the code is 0; recycle() returns the TypedArray and must come
        // after the last read.
        actionCode = a.getInt(R.styleable.DialogPreferenceImpl_actionCode, 0);
        a.recycle();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // super runs first. Negative clicks, neutral clicks and a null listener trigger nothing
        // further.
        super.onClick(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE && positiveListener != null) {
            positiveListener.onClick(dialog, actionCode);
        }
    }
}
