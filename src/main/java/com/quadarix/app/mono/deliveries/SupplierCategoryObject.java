/*
 * Immutable pair of a supplier category's numeric id and display name, set once in the
 * constructor.
 */
package com.quadarix.app.mono.deliveries;

public class SupplierCategoryObject {
    private int id;
    private String name;

    public SupplierCategoryObject(int id, String categoryName) {
        this.id = id;
        this.name = categoryName;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
