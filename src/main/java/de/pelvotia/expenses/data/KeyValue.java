/*
 * Pairs a string key with a string value; equality needs both to match, and the hash uses the key
 * alone, so equal pairs hash alike.
 */
package de.pelvotia.expenses.data;

public final class KeyValue {

    public String key;
    public String value;

    @Override
    public final boolean equals(final Object object) {

        if (object instanceof KeyValue) {
            final KeyValue keyValue = (KeyValue) object;
            if (keyValue.key.equals(this.key)) {
                return keyValue.value.equals(this.value);
            }
        }
        return false;

    }

    @Override
    public final int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public final String toString() {
        return this.key + ": " + this.value;
    }

}
