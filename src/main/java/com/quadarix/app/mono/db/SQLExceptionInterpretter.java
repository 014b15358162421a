package com.quadarix.app.mono.db;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;

public class SQLExceptionInterpretter {
	SQLException sqlException;

	public SQLExceptionInterpretter(SQLException sqlException) {
		this.sqlException = sqlException;
	}


    public static boolean isConnectionFailure(SQLException sqlException) {

		Throwable cause = sqlException.getCause();
		while(cause != null) {
		    if( cause instanceof SocketTimeoutException  || cause instanceof SocketException){
		        return true;
            }
			cause = cause.getCause();
		}

	    String sqlStateClass = getSqlStateClass(sqlException);
	    return sqlStateClass.equals("08");
    }

    public static String getSqlStateClass(SQLException sqlException) {
	    // Some driver errors carry no SQL state: they then match no class.
	    String sqlState = sqlException.getSQLState();
	    return sqlState == null || sqlState.length() < 2 ? "" : sqlState.substring(0, 2);
    }

    public boolean isAuthenticationFailure() {
        String sqlStateClass = getSqlStateClass();
        return sqlStateClass.equals("28");
    }

    public boolean hasConnectionFailure() {
		return isConnectionFailure(sqlException);
	}

	/**
	 * The first two characters of the SQL state give the general error class, e.g. connection failure;
	 * the remaining characters indicate the specific cause.
	 */
	public String getSqlStateClass() {
		return getSqlStateClass(sqlException);
	}
}
