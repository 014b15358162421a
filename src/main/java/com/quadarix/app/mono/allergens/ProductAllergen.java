/*
 * Immutable row linking an allergen category id (id), which is compared with CategoryAllergen ids,
 * to a product id (idProd), which is compared with the selected product ids, plus a display name.
 */
package com.quadarix.app.mono.allergens;

public class ProductAllergen {
    private final int id;
    private final String name;
    private final int idProd;

    public ProductAllergen(int id, int idProd, String name) {
        this.id = id;
        this.idProd = idProd;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getIdProd() {
        return idProd;
    }

    public String getName() {
        return name;
    }
}
