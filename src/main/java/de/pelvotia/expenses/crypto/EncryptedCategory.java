/*
 * Plain value holder for a category's id, parent, name and icon, all kept as strings. The
 * no-argument constructor with getters and setters gives it the bean shape that reflection-based
 * mappers need, and nothing here checks or converts the values.
 */
package de.pelvotia.expenses.crypto;

public class EncryptedCategory {
    private String id;
    private String parent;
    private String name;
    private String icon;

    public EncryptedCategory() {
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParent() {
        return parent;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }
}
