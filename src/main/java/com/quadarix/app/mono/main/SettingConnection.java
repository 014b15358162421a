/*
 * Settings screen where the user picks a site and a user from lists kept as JSON in PrefManager,
 * views and, after unlocking, edits the BLE address, toggles Wi-Fi and can install a downloaded
 * APK. The spinners restore their last index from IndexSite and IndexUser and write the new index
 * back as soon as the choice changes. The chosen objects, their codes and the two nothing-selected
 * flags are then read by the save button. Saving writes the user, site and BLE values, starts the
 * task service and returns to MainActivity. The power connection receiver is registered in
 * onResume and unregistered in onPause, so it listens only while the screen is in the foreground.
 */
package com.quadarix.app.mono.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.models.SiteObject;
import com.quadarix.app.mono.main.models.UserObject;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.ui.DeepSettingActivity;
import com.quadarix.app.mono.main.ui.PowerConnectionReceiver;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.ServiceUtil;
import com.quadarix.app.mono.utils.LogUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SettingConnection extends BaseActivity {

    EditText bleset;
    Button unlock;

    LinearLayout install;

    ArrayList<SiteObject> listSites;
    ArrayList<UserObject> listUser;
    MaterialSpinner siteSpinner;
    ArrayAdapter<SiteObject> adapterSite;
    /**
     * Last site chosen in the site spinner; codeSite holds its site code.
     */
    SiteObject objectSite = null;
    String codeSite = "";
    MaterialSpinner userSpinner;
    ArrayAdapter<UserObject> adapterUser;
    UserObject objectUser = null;
    /**
     * ID of the user chosen in the user spinner; 0 until one is chosen.
     */
    int userCode = 0;
    /**
     * The text that the unlock dialog compares the typed password against.
     */
    static final String PSW = "pass";

    Button saveInfo;
    EditText password;
    Button unlockButton;
    /**
     * True while the user spinner reports no selection; saving then leaves the stored user values
     * as they were.
     */
    boolean nothingSelected = false;
    boolean nothisSelectedSite = false;
    TextView wifi,settingConnectionText;
    SwitchCompat wifiOnOff;
    WifiManager wifiManager;
    PowerConnectionReceiver powerConnectionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_connection);
        powerConnectionReceiver = new PowerConnectionReceiver();
        listUser = new ArrayList<>();
        settingConnectionText = findViewById(R.id.setting_connection);

        listSites = new ArrayList<>();

        /*Retrieving all the value of the site settings */
        Type type = new TypeToken<List<UserObject>>() {
        }.getType();

        // When Gson yields null for the stored user list, an empty list is used, so the adapter
        // below always gets a list.
        listUser = new Gson().fromJson(PrefManager.getInstance().getString("ListaUtenti",""), type);
        if (listUser == null) {
            listUser = new ArrayList<>();
        }


        Type typeSites = new TypeToken<List<SiteObject>>() {
        }.getType();
        listSites = new Gson().fromJson(PrefManager.getInstance().getString("ListaSiti", ""), typeSites);


        install = findViewById(R.id.install);

        siteSpinner = findViewById(R.id.change_site);
        adapterSite = new ArrayAdapter<>(this, R.layout.spinneritem, listSites);
        adapterSite.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        siteSpinner.setAdapter(adapterSite);
        siteSpinner.setSelection(PrefManager.getInstance().getInt("IndexSite",0));


        userSpinner = findViewById(R.id.change_user);
        adapterUser = new ArrayAdapter<>(this, R.layout.spinneritem, listUser);
        adapterUser.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        userSpinner.setAdapter(adapterUser);
        userSpinner.setSelection(PrefManager.getInstance().getInt("IndexUser",0));

        /*Install btn of APK*/
        install.setOnClickListener(view -> {
            // The APK is looked for under a fixed name in the public Downloads folder; if the file
            // is absent the tap does nothing.
            String fileLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + "monikago.apk";
            File file = new File(fileLocation);

            Intent apkFiletoDevice = new Intent(Intent.ACTION_VIEW);

            if (file.exists()) {
                // FileProvider turns the file path into a content URI under the authority
                // "<package>.provider", which must be declared in the manifest with a path that
                // covers Downloads.
                Uri apkUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                apkFiletoDevice.setData(apkUri);
                // GRANT_READ_URI_PERMISSION lets the installer that handles the intent read the
                // content URI.
                apkFiletoDevice.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(apkFiletoDevice, 1);
            }

        });

        bleset = findViewById(R.id.bleaddressset);
        unlock = findViewById(R.id.unlock);
        saveInfo = findViewById(R.id.save_info);

        settingConnectionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingConnection.this,DeepSettingActivity.class);
                startActivity(intent);
            }
        });

        // Setting Ble Address
        bleset.setText(PrefManager.getInstance().getString("BleSet",""));
        // The stored address is read-only until the unlock dialog accepts the password.
        bleset.setEnabled(false);

        setupUnlockButton();
        // Selecting users
        userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position -1 is treated the same as onNothingSelected.
                if (position != -1) {
                    nothingSelected = false;
                    LogUtils.log("User Cambiato");
                    objectUser = (UserObject) userSpinner.getSelectedItem();
                    userCode = objectUser.getUserId();
                    // The index is saved as soon as it changes, so the spinner comes back to this
                    // choice on the next visit even if Save is never pressed.
                    PrefManager.getInstance().putInt("IndexUser", position);
                } else {
                    nothingSelected = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                nothingSelected = true;
            }
        });

        // Selecting sites
        siteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != -1) {
                    nothisSelectedSite = false;
                    objectSite = (SiteObject) siteSpinner.getSelectedItem();
                    codeSite = objectSite.getSiteCode();
                    PrefManager.getInstance().putInt("IndexSite", position);
                } else {
                    nothisSelectedSite = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                nothisSelectedSite = true;
            }

        });

        setupSaveButton();

        /*Setting WIFI*/
        wifi = findViewById(R.id.wifitext);
        wifiOnOff = findViewById(R.id.wifi);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The switch is set from the current Wi-Fi state before the listener is attached, so this
        // setChecked does not call setWifiEnabled.
        wifiOnOff.setChecked(wifiManager.isWifiEnabled());
        wifiOnOff.setOnCheckedChangeListener((buttonView, isChecked) -> wifiManager.setWifiEnabled(wifiOnOff.isChecked()));

        wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });


    }

    private void setupSaveButton() {

        saveInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each half is written only when its flag is false, so a missing user choice keeps
                // the stored user values and a missing site choice keeps the stored site values.
                if (nothingSelected) {
                    LogUtils.log("nothingSelected true");
                } else {
                    PrefManager.getInstance().putInt("userId", userCode);
                    PrefManager.getInstance().putString("UserSet", objectUser.getName());
                }
                if (nothisSelectedSite) {
                    LogUtils.log("nothingSelected true");
                } else {
                    // The site code is stored under the key userCode, and the site name under
                    // SiteSet.
                    PrefManager.getInstance().putString("userCode",codeSite);
                    PrefManager.getInstance().putString("SiteSet",objectSite.getSiteName());
                }
                // The BLE address is written on every save, whether or not the field was unlocked.
                PrefManager.getInstance().putString("BleSet", bleset.getText().toString());
                // The task service is started only after all values above are written.
                ServiceUtil.getInstance().startTaskServiceWithNotification(SettingConnection.this);
                Intent intent = new Intent(SettingConnection.this, MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity and finishes the activities above
                // it, including this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                LogUtils.log("UserID " + userCode);
                Toast.makeText(SettingConnection.this, "Info Saved", Toast.LENGTH_SHORT).show();
            }
        });
    }



    private void setupUnlockButton() {

        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingConnection.this);
                // Each tap builds a new dialog, and the password and unlockButton fields then
                // point to that dialog's views.
                View view = getLayoutInflater().inflate(R.layout.password_layout, null);
                builder.setView(view);
                password = view.findViewById(R.id.password_unlock);
                unlockButton = view.findViewById(R.id.sign_in_unlock);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                unlockButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The comparison is exact and case-sensitive; both outcomes close the
                        // dialog, but only a match enables the BLE field.
                        if (password.getText().toString().equals(PSW)) {
                            bleset.setEnabled(true);
                            Toast.makeText(SettingConnection.this, "Unlocked", Toast.LENGTH_SHORT).show();
                            alertDialog.dismiss();
                        } else {
                            alertDialog.dismiss();
                            Toast.makeText(SettingConnection.this, "Password Wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // This must pair with the registration in onResume, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(powerConnectionReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for both plugging in and unplugging the charger.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerConnectionReceiver, intentFilter);
    }
}
