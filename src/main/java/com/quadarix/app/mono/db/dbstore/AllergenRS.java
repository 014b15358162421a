/*
 * Loads every allergen name from ref.allergen and turns each into an AllergenCardItem whose icon
 * is looked up from that name.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.allergens.AllergenCardItem;
import com.quadarix.app.mono.allergens.AllergenImageLoader;
import com.quadarix.app.mono.db.ResultSetWrapper;

import java.sql.SQLException;

public class AllergenRS extends ObjectResultSet<AllergenCardItem> {
    public AllergenRS() {
        super("SELECT RTRIM(allergen) FROM ref.allergen;");
    }

    /**
     * The name in column 1 is read twice: once as the first argument and once as the key passed to
     * AllergenImageLoader. The remaining arguments start as 0, false and an empty string.
     */
    @Override
    public AllergenCardItem mapRow(ResultSetWrapper rs) throws SQLException {
        return new AllergenCardItem(rs.readString(1), 0, AllergenImageLoader.getIconResource(rs.readString(1)), false, "");
    }
}
