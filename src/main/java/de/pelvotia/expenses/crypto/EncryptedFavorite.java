/*
 * Holds one favorite as encrypted strings, produced by EncryptedEntityMapper.convert(Favorite) and
 * turned back by convert(EncryptedFavorite). It uses the same amount encoding as expenses: a
 * negative flag, a whole part and a five-digit fraction. On top of that, used carries the use
 * count and time carries the lastUsed epoch milliseconds, each as encrypted decimal text.
 */
package de.pelvotia.expenses.crypto;

public class EncryptedFavorite {
    private String id;
    private String category;
    private String subcategory;
    private String note;
    private String negative;
    private String dollars;
    private String pennies;
    private String used;
    private String time;

    public EncryptedFavorite() {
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

    public String getUsed() {
        return used;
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

    public void setUsed(String used) {
        this.used = used;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof EncryptedFavorite) {
            EncryptedFavorite other = (EncryptedFavorite) o;
            // Two favorites are equal when their id strings match, whatever their other fields
            // hold.
            return other.id.equals(this.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Integer.valueOf(id).hashCode();
    }

    @Override
    public String toString() {
        // Shows only the id as stored and leaves every other encrypted field out of the text.
        return "Favorite-Id: " + id;
    }
}
