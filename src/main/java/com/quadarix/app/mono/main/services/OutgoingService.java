/*
 * Sends one SQL command, taken from the intent's "query" extra, to the tenant database and records
 * each outcome through FileUtil's transmitted list. A missing connection, a connection-class SQL
 * error or any other exception appends the command to taskCompleted.txt, where ExecuteQueryService
 * replays it later; other SQL errors are only recorded. The connection is opened per intent and
 * closed and cleared once the intent is handled.
 */
package com.quadarix.app.mono.main.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.FileUtil;
import com.quadarix.app.mono.utils.LogUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 *  Runs a query on the tenant database and keeps it in the local task file when it cannot be sent.
 */
public class OutgoingService extends IntentService {
    /**
     * A null intent leaves the previous command in this field; an intent without the extra sets it
     * to null.
     */
    private String query = "";
    private Connection conn = null;

    public OutgoingService() {
        super("");
    }

    /**
     * Runs the query up to three times on one Statement, stopping at the first success. SQLState
     * class "08", connection errors in standard SQL, is rethrown at once, as is the third failure;
     * the statement is closed either way.
     */
    private void executeWithRetry( Connection conn, String query ) throws SQLException {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            for (int i = 0; i < 3; i++) {
                try {
                    stmt.executeQuery( query );
                    LogUtils.debug("Outgoing [ executeDB ] attempt " + (i + 1) + " succeeded.");
                    break;
                } catch (SQLException e) {
                    // String.valueOf turns a null state into "null", which never starts with "08",
                    // so such errors are retried.
                    String sqlState = String.valueOf(e.getSQLState());
                    LogUtils.debug("Outgoing [ executeDB ] attempt " + (i + 1) + " failed: sqlState=" + e.getSQLState() );
                    if (i == 2) throw e;
                    if (sqlState.startsWith("08")) throw e;
                }
            }
        } finally {
            if(stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Method for getting a Connection.
     *
     * @return a handle to a Connection as a Connection if the connection was successful,
     */
    private Connection getConnection() {
        // Opens only when the field is null; onHandleIntent clears it after closing, so each
        // intent connects afresh. Address and credentials come from preferences, the port
        // defaulting to "7450"; a failed open leaves null.
        if (conn == null) {
            PrefManager manager = PrefManager.getInstance();
            try {
                conn = DbConnectionFactory.openTenantConnectionToDatabase(
                        manager.getStringWithDefault("IPAddress","" ), manager.getStringWithDefault("Port", "7450"),
                        manager.getUsername(),
                        manager.getEncryptedPassword());
            } catch (SQLException e) {
                //do nothing
            }
        }

        return conn;
    }

    /**
     * Appends the command to taskCompleted.txt as one line: CRLF pairs become \n, each \n becomes
     * U+2028, and the line ends with CRLF, which BufferedReader.readLine treats as a single
     * terminator. Write errors are only logged.
     */
    private void saveQueryForLater( Context context, String task ) {
        try {
            // Line breaks inside the command are kept as U+2028 so that the command stays one line of the queue.
            String s = task.replace("\r\n", "\n").replace('\n', '\u2028') + "\r\n";
            FileOutputStream fos = context.openFileOutput(
                    "taskCompleted.txt", Context.MODE_APPEND);
            try {
                // getBytes uses the platform charset, UTF-8 on Android, which the reader's
                // InputStreamReader also uses by default.
                fos.write(s.getBytes());
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null)
            this.query = intent.getStringExtra("query");

        LogUtils.debug("List to perform service: " + query);

        try {

            // getConnection returns null when no connection can be opened, and then the command is
            // queued instead.
            if (getConnection() != null) {
                executeWithRetry(this.conn, query);
                FileUtil.getShared().updateTeansmittedList(getApplicationContext(), query, "successful");
                LogUtils.debug("iq7: added to outgoing list");
            } else {
                //Se la connessione è assente, salvo la query nel file per eseguirla in futuro

                saveQueryForLater( getApplicationContext(), query );
                FileUtil.getShared().updateTeansmittedList(getApplicationContext(), query, "failed to connect");

            }
        }  catch (SQLException e) {
            LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
            FileUtil.getShared().updateTeansmittedList(getApplicationContext(), query, "failed: " + e.getMessage());
            // Only connection-class errors, state "08", queue the command; any other SQL error is
            // recorded as failed and not queued.
            if(String.valueOf(e.getSQLState()).startsWith("08")) {
                saveQueryForLater( getApplicationContext(), query );
            }
        } catch (Exception e1) {
            // Any non-SQL exception also queues the command for a later run.
            LogUtils.debug("iq7: Exception caught");
            LogUtils.error("Exception is ", String.valueOf(e1.getMessage()));
            FileUtil.getShared().updateTeansmittedList(getApplicationContext(), query, "failed: " + e1.getMessage());
            //qualche altro problema rispetto a connessione
            saveQueryForLater( getApplicationContext(), query );
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                    // Cleared so the next intent opens a new connection in getConnection.
                    conn = null;
                } catch (SQLException e) {
                    LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
                }
            }
        }
    }
}
