// Stand-in for the security key's strength rating: k names the rating (string resource), l is its
// colour (ARGB); a(String) rates a key by its length and the kinds of characters in it.
package com.b.a;

import de.pelvotia.expenses.R;

public enum a_2 {
    WEAK(R.string.password_strength_weak, 0xFFE53935),
    MEDIUM(R.string.password_strength_medium, 0xFFFB8C00),
    STRONG(R.string.password_strength_strong, 0xFFC0CA33),
    VERY_STRONG(R.string.password_strength_very_strong, 0xFF43A047);

    public final int k;
    public final int l;

    a_2(int k, int l) {
        this.k = k;
        this.l = l;
    }

    /** One point per kind of character (lower, upper, digit, other), one each for 8 and 12 characters. */
    public static a_2 a(String key) {
        int kinds = 0;
        for (char ch : key.toCharArray()) {
            kinds |= Character.isLowerCase(ch) ? 1 : Character.isUpperCase(ch) ? 2 : Character.isDigit(ch) ? 4 : 8;
        }
        int score = Integer.bitCount(kinds) + (key.length() >= 8 ? 1 : 0) + (key.length() >= 12 ? 1 : 0);
        return score <= 2 ? WEAK : score == 3 ? MEDIUM : score == 4 ? STRONG : VERY_STRONG;
    }
}
