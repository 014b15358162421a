/*
 * Holds a product's category id, name and id, set in the constructor; toString returns only the
 * name, so widgets that display items through toString show the product name.
 */
package com.quadarix.app.mono.cooking_and_chilling;

public class Product {


    private int categoryId;
    private String productName;
    int productId;

    public Product(int categoryId, String productName, int productId) {
        this.categoryId = categoryId;
        this.productName = productName;
        this.productId = productId;
    }
    public int getCategoryId(){
        return  categoryId;
    }
    public int getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    @Override
    public String toString(){
        return productName;
    }
}
