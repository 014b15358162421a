/*
 * Generic click callback. ProductAllergenAdapter passes the ProductAllergen that was tapped in its
 * filtered list.
 */
package com.quadarix.app.mono.allergens;

public interface ProductAllergenAdapterListener<T> {
    void onProductClick(T ProductId);
}
