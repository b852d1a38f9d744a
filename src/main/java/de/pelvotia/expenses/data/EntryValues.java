/*
 * Holds an entry's category, subcategory, note and amount, shared by Expense and Favorite, and
 * compares equal only when all four fields match.
 */
package de.pelvotia.expenses.data;

public final class EntryValues {

    public int categoryId = 0;
    public int subCategoryId = 0;
    public String note = "";
    public float amount = 0f;

    @Override
    public final boolean equals(final Object object) {

        if (object instanceof EntryValues) {
            final EntryValues e = (EntryValues) object;
            if (e.categoryId == this.categoryId) {
                if (e.subCategoryId == this.subCategoryId) {
                    if (e.note.equals(this.note)) {
                        // Float.equals compares bit patterns, so NaN equals NaN while 0.0 and -0.0
                        // differ. The notes on both sides must be non-null.
                        return Float.valueOf(e.amount).equals(this.amount);
                    }
                }
            }
        }
        return false;

    }

    @Override
    public final int hashCode() {

        return Integer.valueOf(this.categoryId).hashCode() + Integer.valueOf(this.subCategoryId).hashCode() + this.note.hashCode() + Float.valueOf(this.amount).hashCode();

    }

}
