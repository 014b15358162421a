/*
 * Shows today's audit report for the signed-in user in a WebView. onCreate picks a layout, shows a
 * progress indicator and starts a background job. The job opens a database connection, calls the
 * report_generate_audit_html SQL function and keeps the returned HTML in the data field. The views
 * are looked up after the job starts, but the HTML reaches the WebView through posts to the main
 * looper. Those posts run only after onCreate has returned, so webView is assigned by the time a
 * page is loaded.
 */
package com.quadarix.app.mono.management.daily_diary;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.CustomThread;
import com.quadarix.app.mono.utils.ToastUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReportActivity extends BaseActivity {

    WebView webView;
    TextView userName;
    TextView subTitle1;
    TextView subTitle2;
    /**
     * Written on the background thread and read in the runnable that showReport posts to the main
     * thread.
     */
    String data = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    int oldNewValue =0;

    /**
     * Builds the date text sent to the report query: four-digit year, month and day separated by "
     * / " with a trailing space. It uses the device's default time zone and locale.
     */
    public String getCurrentDate() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy / MM / dd ");
        return dateFormat.format(cal.getTime());
    }

    private void showReport() {
        // Loading happens on the main looper because WebView methods must be called from the UI
        // thread, while showReport itself is called from the background job.
        handler.post(() -> {
            webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
        });
        ToastUtil.getInstance().dismissProgressHud();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig",-1);
        if(oldNewValue==1 || oldNewValue==-2){
            setContentView(R.layout.activity_report_old);
        }else{
            setContentView(R.layout.activity_report);
        }
        // In this class the indicator is dismissed in showReport, which runs only when the
        // query returns a row, and when the query fails.
        ToastUtil.getInstance().showProgressHud(ReportActivity.this);
        // Runs the database work off the main thread; the lambda captures this activity and fills
        // its data field.
        CustomThread.getInstance().startThread(() -> {
            Statement statement = null;
            Connection connection = null;
            try {
                connection = DbConnectionFactory.openTenantConnectionFromPreferences();
                statement = connection.createStatement();

                // Quotes are doubled so the stored user code stays inside its SQL string literal
                String userCode = String.valueOf(PrefManager.getInstance().getString("userCode","")).replace("'", "''");
                // The same current date is sent for both date arguments, followed by four boolean
                // flags, FALSE then three TRUE; only the first column of the first row is read.
                String queryString = "SELECT report_generate_audit_html(" +
                        "'"+userCode+"'," +
                        "'"+getCurrentDate()+"'," +
                        "'"+getCurrentDate()+"'," +
                        "FALSE," +
                        "TRUE," +
                        "TRUE," +
                        "TRUE);";

                ResultSet resultSet = statement.executeQuery(queryString);
                ResultSetWrapper resultSetWrapper = new ResultSetWrapper(resultSet);
                // With no row, data keeps its empty initial value and showReport is not called.
                if(resultSetWrapper.next()){
                    data = resultSetWrapper.readString(1);
                    CustomThread.getInstance().stopThread();
                    showReport();
                }
            } catch (SQLException e) {
                // Posted to the main looper because the Toast and the indicator must be handled on
                // the UI thread.
                handler.post(() -> {
                    ToastUtil.getInstance().dismissProgressHud();
                    Toast.makeText(ReportActivity.this, "Could not load report", Toast.LENGTH_SHORT).show();
                });
            }finally {
                // The statement and then the connection are closed on every path, whether the
                // query succeeded, failed or returned no row; an error while closing is ignored.
                try {
                    if(statement != null){
                        statement.close();
                    }
                    if(connection != null) {
                        connection.close();
                    }
                } catch(SQLException ex) { }
            }
        });

        webView = (WebView) findViewById(R.id.reportTest);
        userName = (TextView) findViewById(com.quadarix.app.R.id.user);
        subTitle1 = (TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle2 = (TextView) findViewById(com.quadarix.app.R.id.subtitle2);

        subTitle1.setText("Report");
        subTitle2.setText("Today's Report");
        userName.setText(PrefManager.getInstance().getString("UserSet",""));

        // The custom client keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new CustomWebViewClient());
        WebSettings webSettings = webView.getSettings();
        // Turns on JavaScript so scripts in the returned report HTML can run, and shows the
        // on-screen zoom controls.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(true);
    }

    private static class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every requested URL in this same WebView and returns true to mark the
            // navigation as handled here.
            view.loadUrl(url);
            return true;
        }
    }
}
