/*
 * First-run setup screen. The save button stores the typed database host and port with fixed user
 * and probe values, then reads the tenant list from that server on a worker thread behind a
 * progress indicator. On success the tenants are saved as JSON under ListTenants and
 * AppSetupPageActivity opens. On a SQL failure a toast appears and the user stays here to correct
 * the settings. Back presses are ignored, so a successful connection is the only way forward.
 */
package com.quadarix.app.mono.main.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DBAdmin;
import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.main.login.AppSetupPageActivity;
import com.quadarix.app.mono.main.login.TenantsObject;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.CustomThread;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.ToastUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Objects;

public class FirstLoginPageActivity extends AppCompatActivity {
    Button savePref;
    EditText  ipAddress, port;
    TextView title;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_login_page);
        // Lifts StrictMode's network and disk checks for the main thread.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        // Created once per onCreate and filled by the worker thread, so rows added by an earlier
        // attempt on this screen stay and a later save appends to them.
        ArrayList<TenantsObject> tenantsObjects = new ArrayList<>();
        tenantsObjects.clear();
        title = findViewById(R.id.title_setting);
        ipAddress = findViewById(R.id.ipSet);
        port = findViewById(R.id.portSet);
        savePref = findViewById(R.id.save_info);
        savePref.setOnClickListener(v -> {
            // The settings are stored before the connection is tried, so they persist even when it
            // fails.
            PrefManager.getInstance().setString("IPAddress",ipAddress.getText().toString());
            PrefManager.getInstance().setString("Port", port.getText().toString());
            PrefManager.getInstance().setString("userCode", "BLOB");
            PrefManager.getInstance().setString("BleSet", "000B5735BEB9");
            // The connection and the query run on the worker thread behind the progress indicator.
            ToastUtil.getInstance().showProgressHud(FirstLoginPageActivity.this);
            CustomThread.getInstance().startThread(() -> {
                try {
                    // Host and port are used exactly as typed; DBAdmin supplies the credentials.
                    Connection connection = DbConnectionFactory.openConnectionToDefaultDatabase(
                            ipAddress.getText().toString(),
                            port.getText().toString(),
                            DBAdmin.username,
                            DBAdmin.password);
                    LogUtils.log("Dario sono qui");
                    Statement statement = connection.createStatement();
                    // Columns are read by position: 1 is name, 2 is schemaName, 3 is tenant,
                    // matching the argument order of the TenantsObject constructor.
                    ResultSetWrapper rs = new ResultSetWrapper(statement.executeQuery("SELECT name, schemaName, tenant FROM common.tenant_v;"));
                    while (rs.next()){
                        TenantsObject tenantsObject = new TenantsObject(
                                rs.readString(1),
                                rs.readString(2),
                                rs.readString(3));
                        tenantsObjects.add(tenantsObject);
                    }
                    connection.close();
                    // Gson serializes the whole list, so AppSetupPageActivity can rebuild the
                    // tenants from the ListTenants string.
                    String jsonConvert = new Gson().toJson(tenantsObjects);
                    PrefManager.getInstance().setString("ListTenants", jsonConvert);
                    Intent firstPageIntent = new Intent(FirstLoginPageActivity.this, AppSetupPageActivity.class);
                    firstPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    firstPageIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // The progress indicator and the activity start must run on the main thread,
                    // so they are posted back from the worker.
                    runOnUiThread(() -> {
                        ToastUtil.getInstance().dismissProgressHud();
                        startActivity(firstPageIntent);
                    });
                } catch (SQLException throwables) {
                    LogUtils.logWithTag("Exception is ", String.valueOf(throwables.getMessage()));
                    runOnUiThread(() -> {
                        ToastUtil.getInstance().dismissProgressHud();
                        Toast.makeText(FirstLoginPageActivity.this, "Connection Error, check the settings", Toast.LENGTH_SHORT).show();
                    });
                }
            });
        });
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }
}
