/*
 * Shows the stored server address, port and tenant, and lets someone with the unlock password
 * return to first-time setup. The reset button opens a password dialog. A matching entry clears
 * the FirstTimeLogin preference and opens FirstLoginPageActivity. Any other entry only shows a
 * toast.
 */
package com.quadarix.app.mono.main.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DbSetTenant;

public class DeepSettingActivity extends BaseActivity {
    TextView ipAddress, port, tenants;
    Button reset, unlockButton;
    /**
     * Taken once in onCreate from the default preferences and reused by the unlock handler.
     */
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    EditText password;
    static final String PSW ="YOUR_UNLOCK_PASSWORD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep__settin);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        ipAddress = findViewById(R.id.ipAddress_configured);
        port = findViewById(R.id.port_connection);
        tenants = findViewById(R.id.tenants_connection);
        // Keys that were never saved show as empty text.
        ipAddress.setText(preferences.getString("IPAddress", ""));
        port.setText(preferences.getString("Port", ""));
        tenants.setText(DbSetTenant.getTenant());

        reset = findViewById(R.id.resetSetting);

        reset.setOnClickListener(v -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(DeepSettingActivity.this);
            final View view = getLayoutInflater().inflate(R.layout.password_layout, null);
            password = view.findViewById(R.id.password_unlock);
            unlockButton = view.findViewById(R.id.sign_in_unlock);
            builder.setView(view);
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            unlockButton.setOnClickListener(v1 -> {
                String unlock = password.getText().toString();
                // Exact, case-sensitive comparison against the constant.
                if (unlock.equals(PSW)) {
                    Intent intent = new Intent(DeepSettingActivity.this, FirstLoginPageActivity.class);
                    // An empty FirstTimeLogin is what PrefManager.isFirstTimeLogin reads as a
                    // first login. commit writes synchronously, so the value is stored before the
                    // setup screen starts.
                    editor.putString("FirstTimeLogin", "");
                    editor.commit();
                    startActivity(intent);
                    Toast.makeText(DeepSettingActivity.this, "Unlocked", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(DeepSettingActivity.this, "Password Wrong", Toast.LENGTH_SHORT).show();
                }
                // Runs after both branches, so after a wrong password the user must press reset
                // again to retry.
                alertDialog.dismiss();
            });
        });


    }
}
