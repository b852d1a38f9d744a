/*
 * Android calls filter on each edit of the field. The method builds the text the edit would leave,
 * then either returns the replaced part of dest to refuse the edit or returns null to accept it.
 */
package de.pelvotia.expenses.tools;

import android.text.InputFilter;
import android.text.Spanned;

import java.math.BigDecimal;

/**
 * Refuses an edit that makes the amount larger than max or gives it more fraction digits than
 * fractionDigits; '.' and ',' both separate the decimals. Text that is no number yet ("", ".")
 * is let through.
 */
public class DecimalInputFilter implements InputFilter {
    private final BigDecimal max;
    private final int fractionDigits;

    public DecimalInputFilter(String max, int fractionDigits) {
        this.max = new BigDecimal(max);
        this.fractionDigits = fractionDigits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // Refusing keeps the replaced part of dest, so a refused deletion deletes nothing
        CharSequence refused = dest.subSequence(dstart, dend);
        int separator = result.replace(',', '.').indexOf('.');
        // Counts the characters after the first separator. With fractionDigits 2, "1.2" with ".3"
        // appended gives "1.2.3": three characters after index 1, so the edit is refused. With
        // fractionDigits 0, any separator is refused.
        if (separator >= 0 && (fractionDigits == 0 || result.length() - separator - 1 > fractionDigits)) {
            return refused;
        }
        try {
            if (new BigDecimal(result.replace(',', '.')).compareTo(max) > 0) {
                return refused;
            }
        } catch (NumberFormatException e) {
            // Not a number (yet): accept
        }
        return null;
    }
}
