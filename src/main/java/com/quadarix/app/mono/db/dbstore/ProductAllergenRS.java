/*
 * Loads every non-obsolete product from product_v as ProductAllergen records of category id,
 * product id and trimmed name.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.allergens.ProductAllergen;
import com.quadarix.app.mono.db.ResultSetWrapper;

import java.sql.SQLException;

public class ProductAllergenRS extends ObjectResultSet<ProductAllergen> {
    public ProductAllergenRS() {
        super("SELECT category_id, product_id,RTRIM(name) FROM product_v WHERE is_obsolete = FALSE");
    }

    @Override
    public ProductAllergen mapRow(ResultSetWrapper rs) throws SQLException {
        // The two ids are read as ints, in the same order as the SELECT list.
        return new ProductAllergen(
                rs.readInt(1),
                rs.readInt(2),
                rs.readString(3)
        );
    }

}
