/*
 * Plain key and value pair of strings in bean shape: a no-argument constructor plus getters and
 * setters, with no checks.
 */
package de.pelvotia.expenses.crypto;

public class EncryptedSetting {
    private String key;
    private String value;

    public EncryptedSetting() {
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
