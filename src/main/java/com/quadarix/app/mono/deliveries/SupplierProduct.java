/*
 * A Product tied to a supplier number that also carries its category name.
 */
package com.quadarix.app.mono.deliveries;

import com.quadarix.app.mono.cooking_and_chilling.Product;

public class SupplierProduct extends Product {

    private int supplierNo;
    private String categoryName;

    public SupplierProduct(int supplierNo, int productId, String categoryName, String productName, int categoryId) {
        // Passed to Product as (categoryId, productName, productId), which is a different order
        // from this constructor's own.
        super(categoryId, productName, productId);
        this.supplierNo = supplierNo;
        this.categoryName = categoryName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getSupplierNo() {
        return supplierNo;
    }
}
