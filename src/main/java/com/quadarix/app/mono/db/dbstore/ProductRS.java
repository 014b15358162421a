/*
 * Loads non-obsolete products from product_v, optionally limited to one category name, and maps
 * each row to a ProductObject. The category constructor makes getQuery add a placeholder and makes
 * setQueryParameters bind it, so the placeholder and its binding always appear together.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.db.ResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ProductRS extends ObjectResultSet<ProductObject> {

    String categoryName = "";
    /**
     * Only when this is true does the query carry the category placeholder; the no-argument
     * constructor leaves it false, so every non-obsolete product is returned.
     */
    boolean categoryIsSet = false;
    boolean categoryIsLocked = false;

    @Override
    public ProductObject mapRow(ResultSetWrapper row) throws SQLException {
        // Columns are read in SELECT order: category_id, name, product_id and the two limits, with
        // the limits taken as strings. The last three arguments are fixed values, not taken from
        // the row.
        return new ProductObject(
            row.readInt(1),
            row.readString(2),
            row.readInt(3),
            row.readString(4),
            row.readString(5),
            false,
            1,
            0
        );
    }

    public ProductRS() {}

    public ProductRS(String categoryName) {
        this.categoryName = categoryName;
        this.categoryIsSet = true;
        this.categoryIsLocked = true;
    }

    @Override
    public String getQuery() {
        return "SELECT p.category_id, RTRIM(p.name), p.product_id, p.lower_limit, p.upper_limit FROM product_v p " +
                "WHERE p.is_obsolete = FALSE" + (categoryIsSet ? " AND p.category_name = ?" : "");
    }

    @Override
    protected void setQueryParameters(PreparedStatement s) throws SQLException {
        if (categoryIsSet) s.setString(1, categoryName);
    }
}
