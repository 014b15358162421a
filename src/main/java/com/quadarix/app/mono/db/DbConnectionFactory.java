/*
 * Opens PostgreSQL connections through layered static helpers. The preference-based openers read
 * user, password and tenant, and the next layer adds host and port from preferences, falling back
 * to DBAdmin defaults. Every path ends in establishConnection, which builds the JDBC URL, applies
 * driver timeouts, connects and, when a tenant is given, runs tenant_go on the new session. On
 * SQLException it closes any half-opened connection and rethrows. On success the caller owns the
 * returned connection and can release it with closeConnection.
 */
package com.quadarix.app.mono.db;

import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.LogUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

public class DbConnectionFactory {
	private DbConnectionFactory() {}
	
	/**
	 * Every public opener passes a null dbName, so each connection made here targets this
	 * database.
	 */
	public static final String DEFAULT_DB_NAME = "monika2x";
	
	/**
	 * Skips null or already closed connections, and logs and swallows any failure, including one
	 * from isClosed, so it can sit in a finally block.
	 */
	public static void closeConnection(Connection connection) {
		try {
			if(connection != null && !connection.isClosed()) {
				connection.close();
			}
		} catch (Exception e) {
			LogUtils.log("Exception coming from server");
		}
	}

	// Calls openConnectionForCredentials with user/pass from preferences
	public static Connection openConnectionFromPreferences() throws SQLException {
		// Get user / pass from preferences
		PrefManager prefs = PrefManager.getInstance();

		// The value of getEncryptedPassword is handed on unchanged and ends up as the JDBC
		// password property.
		return openConnectionForCredentials(prefs.getUsername(), prefs.getEncryptedPassword());
	}

	public static Connection openConnectionForCredentials(String username, String password) throws SQLException {
		PrefManager prefs = PrefManager.getInstance();
		// A missing Tenants preference yields an empty string, not null, so establishConnection
		// still runs tenant_go, with ''.
		String theTenant = prefs.getString("Tenants", "");
		return openConnectionForCredentialsAndTenant(username, password, theTenant);
	}

	public static Connection openConnectionForCredentialsAndTenant(String username, String password, String theTenant) throws SQLException {
		PrefManager prefs = PrefManager.getInstance();
		// This fallback only shapes the log line; the lookup used to connect, below, falls back to
		// DBAdmin.defaultIp instead.
		LogUtils.log("TestIPAddress "+prefs.getString("IPAddress", "Ciao"));

		return openConnectionToDatabase(prefs.getString("IPAddress", DBAdmin.defaultIp), prefs.getString("Port", DBAdmin.defaultPort) , username, password, theTenant);
	}

	public static Connection openConnectionToDefaultDatabase(String ipAddress, String port,
															 String username, String password) throws SQLException {

		// A null tenant skips tenant_go entirely, unlike the preference paths, where an unset
		// tenant becomes ''.
		return openConnectionToDatabase(ipAddress, port, username, password, null);
	}

	public static Connection openConnectionToDatabase(String ipAddress,
													  String port, String username, String password,
													  String theTenant) throws SQLException {

		return establishConnection(ipAddress, port, username, password, null, theTenant);
	}

	protected static Connection establishConnection(final String ipAddress,
													final String port,  String username, String password, String dbName,
													String theTenant) throws SQLException {
		if (dbName == null) {
			dbName = DEFAULT_DB_NAME;
		}
		// Normalise the capitalisation of known tenant names
		if( theTenant!=null) {
			// Matching is exact and case-sensitive: "metro" becomes "Metro", while "METRO" or "
			// metro" pass through unchanged.
			if (theTenant.equals("metro")) {
				theTenant = "Metro";
			}
			if (theTenant.equals("woolworths")) {
				theTenant = "Woolworths";
			}
		}

		// For ipAddress db and port 5432 the address part reads db:5432/monika2x, followed by the
		// ApplicationName parameter.
		String url = "jdbc:postgresql://" + ipAddress + ":" + port + "/"
				+ dbName + "?ApplicationName=Acme Android PA 476";
		Connection dbConn = null;
		PreparedStatement statement = null;

		try {
			ExtensionsKt.writeToTaskServiceLog("DBConnectionFactory URL="+url);
			ExtensionsKt.writeToTaskServiceLog("DBConnectionFactory URL="+username);
			// The password itself is never logged; a fixed mask is written in its place.
			ExtensionsKt.writeToTaskServiceLog("DBConnectionFactory URL=********");
			LogUtils.log( "DbConnectionFactory [ createConnection ] Establishing new connection to DB..");

			// pgjdbc and DriverManager take these timeouts in seconds
			DriverManager.setLoginTimeout(2);
			Properties props = new Properties();
			// Properties rejects null values, so a null username or password throws
			// NullPointerException here, which the SQLException handler below does not catch.
			props.setProperty("user", username);
			props.setProperty("password", password);
			props.setProperty("connectTimeout", "10");
			props.setProperty("loginTimeout", "2");
			// pgjdbc applies socketTimeout to every later read on the returned connection, so any
			// query whose reply takes over 3 s fails with an SQLException instead of blocking.
			props.setProperty("socketTimeout", "3");
			dbConn = DriverManager.getConnection(url, props);

			LogUtils.log( "DbConnectionFactory [ createConnection ] Established");

			// Set the tenant we are working on...
			if( theTenant!=null) {
				LogUtils.log("DbConnectionFactory [ createConnection ] Setting Tenant: '" + theTenant + "'");
				// The tenant is a bound parameter, so it needs no quoting; the result set is never
				// read, and closing the statement in finally also closes it.
				statement = dbConn.prepareStatement("SELECT tenant_go(?)");
				statement.setString(1, theTenant);
				statement.executeQuery();
				LogUtils.log("DbConnectionFactory [ createConnection ] Setting Tenant: Done.");
			}

		} catch (SQLException sqlexception) {

			LogUtils.log( "DbConnectionFactory [ createConnection ] Exception (ErrorCode=" + sqlexception.getErrorCode() + ") (SQLState=" + sqlexception.getSQLState() + ")");

			ExtensionsKt.writeToTaskServiceLog("DBConnectionFactory Error= "+sqlexception.getErrorCode());
			// A connection exists here only if the failure came after connecting, e.g. from
			// tenant_go; closing it keeps it from leaking before the original exception is
			// rethrown unchanged.
			if(dbConn != null) {
				LogUtils.log( "DbConnectionFactory [ createConnection ] Exception: dbConn is not null, closing connection and setting to null..");
				ExtensionsKt.writeToTaskServiceLog("DbConnectionFactory [ createConnection ] Exception: dbConn is not null, closing connection and setting to null..");
				try {
					dbConn.close();
				} catch (SQLException sqlexception2) {
					LogUtils.log( "DbConnectionFactory [ createConnection ] Exception[2]");
					ExtensionsKt.writeToTaskServiceLog("DbConnectionFactory [ createConnection ] Exception[2]");

				}
			} else {
				LogUtils.log( "DbConnectionFactory [ createConnection ] Exception: dbConn is null, nothing to do.");
			}

			throw sqlexception;
		} finally {
			if (statement != null) {
				LogUtils.log( "DbConnectionFactory [ createConnection ] Finally: statement is not null, closing..");
				statement.close();
			}
		}

		return dbConn;
	}

	public static Connection openTenantConnectionFromPreferences()
			throws SQLException {
		// Get user / pass from preferences
		PrefManager prefs = PrefManager.getInstance();
		// Same as openConnectionFromPreferences: DbSetTenant.getTenant reads the same Tenants
		// preference with the same '' default, so both paths pick the same tenant.
		return openTenantConnectionForCredentials(prefs.getUsername(), prefs.getEncryptedPassword());
	}

	public static Connection openTenantConnectionForCredentials(String username, String password) throws SQLException {
		String theTenant =  DbSetTenant.getTenant();
		return openConnectionForCredentialsAndTenant(username, password, theTenant);
	}

	public static Connection openTenantConnectionToDatabase(String ipAddress,
															String port, String username, String password) throws SQLException {
		String theTenant = DbSetTenant.getTenant();
		return openConnectionToDatabase(ipAddress, port, username, password, theTenant);
	}
}
