/*
 * Selects the working tenant on an already open connection by calling the database function
 * tenant_go with getTenant's value, which is the Tenants preference or '' when unset.
 * DbConnectionFactory's tenant openers read that same value.
 */
package com.quadarix.app.mono.db;

import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DbSetTenant {
	private DbSetTenant() {}
	
	public static void setTenant(Connection theConn) throws SQLException {
		 // Set the tenant we are working on...
        PreparedStatement pstmt = null;
        try { 
        	pstmt = theConn.prepareStatement("SELECT tenant_go(?)");

			pstmt.setString(1, getTenant());
			pstmt.executeQuery();
        } catch(Exception e){
        	LogUtils.logError("Exception is ", String.valueOf(e));
        	// Any non-SQL failure, such as a runtime error from the preference lookup, is wrapped
        	// so callers only have to handle SQLException.
        	throw (e instanceof SQLException) ? (SQLException) e : new SQLException(e);
        }
        finally { 
        	if (pstmt != null) { 
        		try { 
        			// Close errors are logged and swallowed so they never replace an exception
        			// already thrown by the query.
        			pstmt.close(); 
        		} catch (SQLException e) { 
        			LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
        		} 
        	} 
        }
	}

	public static String getTenant() {
		PrefManager prefs = PrefManager.getInstance();
        return prefs.getString("Tenants", "");
	}
}
