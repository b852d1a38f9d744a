/*
 * Holds a category's id, parent id, name and icon; both ids default to -1.
 */
package de.pelvotia.expenses.data;

public final class Category {

    public int id = -1;
    public int parentId = -1;
    public String name;
    public String icon;

    @Override
    public final String toString() {
        return this.id + ": " + this.name;
    }

}
