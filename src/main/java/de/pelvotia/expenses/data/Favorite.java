/*
 * Stores a reusable entry together with usage data: a use count and the last-use time in
 * milliseconds since the epoch, set by updateLastUsed. Identity rests on id alone, so two
 * favorites with the same id, including two that both still have -1, count as equal whatever their
 * values.
 */
package de.pelvotia.expenses.data;

import java.util.Date;

public final class Favorite {

    public int id = -1;
    public EntryValues details = new EntryValues();
    /**
     * Stays zero until updateLastUsed is first called.
     */
    public long lastUsed = 0;
    public int useCount = 0;

    public Favorite() {
    }

    /**
     * Copies the values into this favorite's own EntryValues, so later changes to the argument
     * don't reach it.
     */
    public Favorite(final EntryValues values) {
        this.setAmount(values.amount);
        this.setCategoryId(values.categoryId);
        this.setSubCategoryId(values.subCategoryId);
        this.setNote(values.note);
    }

    public final void incrementUseCount() {
        this.useCount++;
    }

    public final void setAmount(final float amount) {
        this.details.amount = amount;
    }

    public final void setCategoryId(final int categoryId) {
        this.details.categoryId = categoryId;
    }

    public final void setNote(final String note) {
        this.details.note = note;
    }

    public final void updateLastUsed() {
        this.lastUsed = new Date().getTime();
    }

    public final void setSubCategoryId(final int subCategoryId) {
        this.details.subCategoryId = subCategoryId;
    }

    @Override
    public final boolean equals(Object object) {

        if (object == this) {
            return true;
        } else if (object instanceof Favorite) {
            final Favorite f = (Favorite) object;
            return this.id == f.id;
        } else {
            return false;
        }

    }

    @Override
    public final int hashCode() {
        return Integer.valueOf(this.id).hashCode();
    }

    @Override
    public final String toString() {
        return "Favorite-Id: " + this.id;
    }

}
