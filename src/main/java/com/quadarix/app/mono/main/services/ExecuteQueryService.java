/*
 * Replays SQL commands queued one per line in the private file taskCompleted.txt against the
 * tenant database, as a foreground service. onHandleIntent reads the file in order and runs each
 * line as a query; on success recordTransmittedTask adds an entry to the "TransmittedData" JSON
 * list in preferences and rewrites the file without that line. The first SQLException ends the
 * run. A failure count persisted as "contError" rises with each failing run, and the line that
 * fails when it reaches three is dropped and the count reset; a line whose error says the task is
 * complete and not ad-hoc is dropped at once. The lines are those OutgoingService appends when it
 * cannot send a command.
 */
package com.quadarix.app.mono.main.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DBAdmin;
import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.main.utility.InternetUtil;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.transmitted_data_log.TransmittedData;
import com.quadarix.app.mono.utils.LogUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class ExecuteQueryService extends IntentService {

    /**
     * Failures counted across runs; loaded from and saved to the "contError" preference, and reset
     * only when a line is dropped.
     */
    private int contError = 0;
    /**
     * Set when the database error message marks the task as complete and not ad-hoc; such lines
     * are removed without retries.
     */
    private Boolean ignore = false;
    /**
     * A field rather than a local so the SQLException handler can still see the line whose query
     * failed.
     */
    private String line;
    /**
     * Cached connection reused across lines; getConnection reopens it when it is null or closed.
     */
    private Connection conn = null;

    private PrefManager getPrefManager() {
        return PrefManager.getInstance();
    }

    public ExecuteQueryService() {
        super("");
    }

    private void startForegroundNotification(){
        final String CHANNEL_ID = "com.quadarix.app";
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "My Background Service",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        manager.createNotificationChannel(channel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("App is running in background")
                .setSmallIcon(R.mipmap.iconsync)
                .setPriority(1)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(2, notification);
    }

    public boolean isInternetAvailable() {
        return InternetUtil.isNetworkAvailable( getApplicationContext() );
    }

    /**
     * Opens a tenant connection from stored preferences only when none is usable; an SQLException
     * leaves the field unchanged, so null comes back when no connection was ever made.
     */
    protected Connection getConnection() {
        try {
            if (conn == null || conn.isClosed()) {
                conn = DbConnectionFactory.openTenantConnectionFromPreferences();
            }
        } catch (SQLException e) {
            //do nothing
        }
        return conn;
    }


    /**
     * Logs the task, then removes it from the queue file. Both the file name and the task must be
     * non-null; the log entry is written even when the file is missing.
     */
    public void recordTransmittedTask(String filename, String task, String status, String willBeRetried) {
        if(task == null) return;
        if(filename == null) return;

        // Il file txt verrà modificato tenendo in considerazione che,
        // o la query sia stata eseguita correttamente oppure
        // che abbia presentato un errore strutturale e quindi
        // non potrà mai essere eseguita

        //Recupero la lista precedente
        Type listType = new TypeToken<List<TransmittedData>>(){}.getType();

        //Recupero quella nelle shared pref
        List<TransmittedData> tD =
                new Gson().fromJson( getPrefManager().getStringWithDefault("TransmittedData", "" ),listType);

        //Se è null significa che non c'è ancora la lista con nessun valore dentro
        //quindi la creo
        if (tD == null) {
            // An empty or absent preference parses to null with Gson, so the first entry starts a
            // new list.
            tD = new ArrayList<>();
        }

        // The timestamp is the local date-time as ISO-8601 text from LocalDateTime.
        tD.add( new TransmittedData(task, LocalDateTime.now().toString(), status, willBeRetried ) );

        String json = new Gson().toJson(tD);
        // The whole list is written back each time, so it grows by one entry per call.
        getPrefManager().setString("TransmittedData", json);

        try {
            // Relative to the app's private files directory, the same place openFileInput reads
            // from.
            File inputFile = new File(getApplicationContext().getFilesDir(), filename);

            if (!inputFile.isFile()) {
                LogUtils.debug( "Errore1" );
                return;
            }

            //Construct the new file that will later be renamed to the original filename.
            File tempFile = new File(inputFile.getAbsolutePath() + ".tmp");

            // createNewFile keeps a leftover ".tmp" file, but the FileWriter below truncates it,
            // so stale content never survives.
            try {
                if (tempFile.createNewFile()) {
                    LogUtils.debug("New file created successfully.");
                } else {
                    LogUtils.debug("File already exist.");
                }
            } catch (IOException e) {
                LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
            }

            BufferedReader br = null;
            PrintWriter pw = null;

            try {
                br = new BufferedReader(new FileReader(inputFile));
                pw = new PrintWriter(new FileWriter(tempFile));

                String line;

                while ((line = br.readLine()) != null) {

                    // Copies every line except those equal to the task, so a command queued twice
                    // is removed in both places by one call.
                    if (!line.equals(task)) {

                        LogUtils.debug("Dev: " + line);

                        pw.println(line);
                        pw.flush();
                    }
                }
                // Closed so all copied lines are written before the swap; the second close in the
                // finally block has no effect.
                pw.close();

            } catch (Exception e) {
                LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
                // On a read or write failure the original file is left as it was and the partial
                // ".tmp" file remains.
                return;
            } finally {
                if (pw != null) {
                    pw.close();
                }
                if (br != null) {
                    // An IOException from this close is caught by the outer handler below.
                    br.close();
                }
            }

            // The swap is delete-then-rename: if the delete fails, the original stays and the task
            // remains queued; if the rename fails after the delete, the remaining queue sits only
            // in the ".tmp" file.
            if(!inputFile.delete()) {
                LogUtils.debug( "Impossibile cancellare" );
                return;
            }
            if(!tempFile.renameTo(inputFile)) {
                LogUtils.debug( "Impossibile rinominare" );
            }

        }catch(FileNotFoundException e)
        {
            LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
        }catch(IOException ioe)
        {
            LogUtils.error("Exception is ", String.valueOf(ioe.getMessage()));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        } else {
            // Start the service in the foreground
            startForeground(1, new Notification());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.debug("iq: BuildConfig.PENDING_QUEUE_SERVICEtrue");
        // Resumes the count saved by earlier runs.
        contError = getPrefManager().getIntWithDefault("contError", 0);
        LogUtils.debug("Dev output queue");
        // Without a network nothing is read, and the queue stays for a later run.
        if(isInternetAvailable()) {
            // openFileInput throws FileNotFoundException, an IOException, when nothing has been
            // queued yet; that is caught below and only logged.
            try (FileInputStream fis = getApplicationContext().openFileInput("taskCompleted.txt");
                 InputStreamReader isr = new InputStreamReader(fis);
                 BufferedReader bufferedReader = new BufferedReader(isr)) {
                line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    // When no connection can be opened the line is skipped and stays in the file,
                    // and the loop moves on to the next line.
                    if (getConnection() != null) {
                        // Turns U+2028 back into line breaks, undoing the encoding OutgoingService
                        // uses to keep a command on one line.
                        String outgoingSQL = line.replace('\u2028', '\n');
                        ignore = false;
                        LogUtils.debug("iq: outgoing sql: " + outgoingSQL);
                        Statement stmt = conn.createStatement();
                        // Commands are sent with executeQuery, so each must return a result set;
                        // under JDBC any other outcome raises SQLException, handled like any
                        // failure.
                        ResultSetWrapper result = new ResultSetWrapper(stmt.executeQuery(outgoingSQL));
                        LogUtils.debug("IQ: db_user: " + DBAdmin.username + " sql: " + outgoingSQL);
                        // Whether a first row exists is only logged; both outcomes count as
                        // success.
                        if (result.next()) {
                            LogUtils.debug("Dev output queue: Andato avanti");
                        } else {
                            LogUtils.debug("Dev output queue: Bloccato");
                        }
                        stmt.close();

                        // Marks the line as sent and removes it from the queue file.
                        recordTransmittedTask("taskCompleted.txt", line, "successful", "yes");
                    }
                }
                DbConnectionFactory.closeConnection(conn);
            } catch (IOException e) {
                LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
                DbConnectionFactory.closeConnection(conn);
            } catch (SQLException e) {
                // The exception leaves the loop, so any later lines wait for the next run.
                contError = contError + 1;
                //ignore if the exception was 'task is complete and is not ad-hoc'
                if (e.getMessage() != null) {
                    // With a null message this block is skipped, so no record is written and the
                    // raised count isn't saved.
                    ignore = e.getMessage().contains("task is complete and is not ad-hoc");
                    // Trace from a stored count of 0: the first and second failures make 1 and 2,
                    // record a retry and keep the line; the third makes 3, removes the line and
                    // resets the count to 0.
                    if (contError < 3 && !ignore) {
                        //Need to reprocess record again: create a transmitted task record for it
                        Type listType = new TypeToken<List<TransmittedData>>() {}.getType();

                        //Recupero quella nelle shared pref
                        List<TransmittedData> tD =
                                new Gson().fromJson(getPrefManager().getStringWithDefault("TransmittedData", ""), listType);

                        //Se è null significa che non c'è ancora la lista con nessun valore dentro
                        //quindi la creo
                        if (tD == null) {
                            tD = new ArrayList<>();
                        }

                        // Logged with the SQL error text as status, while the line stays in the
                        // queue file for the next run.
                        tD.add(new TransmittedData(line, LocalDateTime.now().toString(), e.getMessage(), "yes - retrying"));

                        String json = new Gson().toJson(tD);
                        getPrefManager().setString("TransmittedData", json);
                    } else {
                        //Record should be retried at most 3 times before being moved to 'transmitted'
                        if (ignore) {
                            // Removes the line after a single failure, since the database reports
                            // the task as already complete.
                            recordTransmittedTask("taskCompleted.txt", line, "error: " + e.getMessage(), "yes - but will not be retried");
                        } else { //give up after 3 attempts
                            recordTransmittedTask("taskCompleted.txt", line, "error: " + e.getMessage(), "yes - removed after 3 attempts");
                        }
                        contError = 0;
                    }
                    // Saved in both branches, so the next run resumes from this count.
                    getPrefManager().setInt("contError",contError);
                    LogUtils.debug("Bloccato " + contError);
                    LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
                }
                DbConnectionFactory.closeConnection(conn);
            }
        }
    }
}
