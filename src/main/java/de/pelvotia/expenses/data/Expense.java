/*
 * Represents one dated expense: an id, its entry values and a date that defaults to the creation
 * time. Equality needs id, values and date all to match, while the hash uses the id alone, so
 * equal expenses hash alike.
 */
package de.pelvotia.expenses.data;

import java.util.Date;

public final class Expense {

    public int id = -1;
    public EntryValues details = new EntryValues();

    public Date date = new Date();

    public Expense() {
    }

    public Expense(final Date date) {
        this.date = date;
    }

    /**
     * Copies the fields into this expense's own EntryValues instead of keeping the passed
     * instance, so later changes to details leave the expense untouched.
     */
    public Expense(final EntryValues details, final Date date) {
        this.setAmount(details.amount);
        this.setCategoryId(details.categoryId);
        this.setSubCategoryId(details.subCategoryId);
        this.setNote(details.note);
        this.date = date;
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

    public final void setSubCategoryId(final int subCategoryId) {
        this.details.subCategoryId = subCategoryId;
    }

    @Override
    public final boolean equals(final Object object) {

        if (object instanceof Expense) {
            final Expense expense = (Expense) object;
            if (expense.id == this.id) {
                if (expense.details.equals(this.details)) {
                    return expense.date.equals(this.date);
                }
            }
        }
        return false;

    }

    @Override
    public final int hashCode() {
        return Integer.valueOf(this.id).hashCode();
    }

    @Override
    public final String toString() {
        // Leaves out the amount, the date and the id.
        return this.details.categoryId + " # " + this.details.subCategoryId + " # " + this.details.note;
    }

}
