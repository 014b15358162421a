/*
 * Loads non-obsolete categories as CategoryAllergen items holding the integer category_id and the
 * trimmed name.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.allergens.CategoryAllergen;
import com.quadarix.app.mono.db.ResultSetWrapper;

import java.sql.SQLException;

public  class CategoryRS  extends ObjectResultSet<CategoryAllergen> {

    public CategoryRS() {
        super("SELECT category_id, RTRIM(name) FROM category WHERE is_obsolete = FALSE;");
    }

    @Override
    public CategoryAllergen mapRow(ResultSetWrapper rs) throws SQLException {
        return new CategoryAllergen(rs. readInt(1), rs.readString(2));
    }


}
