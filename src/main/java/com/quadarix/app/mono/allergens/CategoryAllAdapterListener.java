/*
 * Callback for a tapped allergen category, carrying the card items used to map the selected names
 * to product ids.
 */
package com.quadarix.app.mono.allergens;

import java.util.List;

public interface CategoryAllAdapterListener {
    void onAllergenClick(CategoryAllergen allergen, List<AllergenCardItem> item);
}
