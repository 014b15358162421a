/*
 * Declares a SupplierCategoryObject result set that runs no query. load returns false without
 * using the connection. mapRow ignores the row and returns an object built from 0 and an empty
 * string.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.deliveries.SupplierCategoryObject;

import java.sql.Connection;
import java.sql.SQLException;

public class SupplierCategoryRS extends ObjectResultSet<SupplierCategoryObject> {

    @Override
    public SupplierCategoryObject mapRow(ResultSetWrapper row) throws SQLException {
        return new SupplierCategoryObject(
            0,
            ""
        );
    }

    @Override
    public boolean load(Connection connection) {
        return false;
    }

}
