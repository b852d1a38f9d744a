package de.pelvotia.expenses.data;

/**
 * Mutable holder for the fields an entry and a favorite share. Equality compares all four fields.
 */
public final class EntryValues {

    public int categoryId = 0;
    public int accountId = 0;
    public String title = "";
    public float amount = 0f;

    @Override
    public final boolean equals(final Object object) {

        if (object instanceof EntryValues) {
            final EntryValues e = (EntryValues) object;
            if (e.categoryId == this.categoryId) {
                if (e.accountId == this.accountId) {
                    if (e.title.equals(this.title)) {
                        // Float.equals compares bit patterns, so NaN equals NaN while 0.0f and
                        // -0.0f differ.
                        return Float.valueOf(e.amount).equals(this.amount);
                    }
                }
            }
        }
        return false;

    }

    @Override
    public final int hashCode() {

        // Sum of the field hashes, so equal objects give equal values.
        return Integer.valueOf(this.categoryId).hashCode() + Integer.valueOf(this.accountId).hashCode() + this.title.hashCode() + Float.valueOf(this.amount).hashCode();

    }

}
