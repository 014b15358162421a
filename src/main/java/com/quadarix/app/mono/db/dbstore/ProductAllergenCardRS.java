/*
 * Loads every non-obsolete product allergen into AllergenCardItem instances. Each item's icon is
 * resolved from the allergen name.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.allergens.AllergenCardItem;
import com.quadarix.app.mono.allergens.AllergenImageLoader;
import com.quadarix.app.mono.db.ResultSetWrapper;

import java.sql.SQLException;

public class ProductAllergenCardRS extends ObjectResultSet<AllergenCardItem> {
    public ProductAllergenCardRS() {
        super("SELECT RTRIM(allergen), product_id, updated_dtm FROM product_allergen WHERE is_obsolete = FALSE;");
    }
    @Override
    public AllergenCardItem mapRow(ResultSetWrapper rs) throws SQLException {
        // Column 1 is read twice: once as the label and once as the key for AllergenImageLoader.
        // The fourth argument is always false, and updated_dtm is kept as a string.
        return new AllergenCardItem(
                rs.readString(1),
                rs.readInt(2),
                AllergenImageLoader.getIconResource(rs.readString(1)),
                false,
                rs.readString(3)
        );
    }
}
