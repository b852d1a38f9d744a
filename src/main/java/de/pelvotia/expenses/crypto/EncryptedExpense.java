/*
 * Holds one expense as encrypted strings, filled by EncryptedEntityMapper.convert(Expense) and
 * read back by convert(EncryptedExpense). The amount lives in three fields: negative
 * ("true"/"false"), dollars (the whole part) and pennies (five decimal places written without
 * leading zeros). The getters and setters store and return references as given, with no checks.
 */
package de.pelvotia.expenses.crypto;

public class EncryptedExpense {
    private String id;
    private String time;
    private String category;
    private String subcategory;
    private String note;
    private String negative;
    private String dollars;
    private String pennies;

    public EncryptedExpense() {
    }

    public String getCategory() {
        return category;
    }

    public String getDollars() {
        return dollars;
    }

    public String getId() {
        return id;
    }

    public String getNegative() {
        return negative;
    }

    public String getNote() {
        return note;
    }

    public String getPennies() {
        return pennies;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public String getTime() {
        return time;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDollars(String dollars) {
        this.dollars = dollars;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNegative(String negative) {
        this.negative = negative;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPennies(String pennies) {
        this.pennies = pennies;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public boolean equals(Object others) {
        // Equality needs all eight encrypted strings to match, unlike EncryptedFavorite, which
        // compares only the id.
        if(others instanceof EncryptedExpense) {
            EncryptedExpense other = (EncryptedExpense) others;
            return other.id.equals(id) && other.time.equals(time) && other.category.equals(category) &&
                    other.subcategory.equals(subcategory) && other.note.equals(note) && other.dollars.equals(dollars)
                    && other.pennies.equals(pennies) && other.negative.equals(negative);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Integer.valueOf(id).hashCode();
    }

    @Override
    public String toString() {
        // Prints the category, subcategory and note exactly as held, which is their stored
        // encrypted form.
        return getCategory() + " # " + getSubcategory() + " # " + getNote();
    }
}
