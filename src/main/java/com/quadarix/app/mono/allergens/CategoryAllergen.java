/*
 * Immutable pair of an allergen category id, which is matched against ProductAllergen ids, and its
 * name, which is shown and used for sorting in the category list.
 */
package com.quadarix.app.mono.allergens;

public class CategoryAllergen {
    private final int id;
    private final String name;


    public CategoryAllergen(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
