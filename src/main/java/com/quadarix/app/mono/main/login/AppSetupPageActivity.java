/*
 * Runs first-time setup and login for a tenant database, and sends returning users straight to
 * MainActivity. tenantClick reads the tenant, IP address, username and password. On a worker
 * thread it loads the sites the user may view and the user's id, name and admin flag, then swaps
 * the form for a site panel. Picking a site loads that site's users and role flags, and turns on
 * NFC dispatch so a badge scan can pick a user by RFID. Saving writes all of this into PrefManager
 * and opens MainActivity. Any edit to the inputs resets the loaded site state.
 */
package com.quadarix.app.mono.main.login;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.view.ViewCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DBAdmin;
import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.models.SavedUserList;
import com.quadarix.app.mono.main.models.SiteObject;
import com.quadarix.app.mono.main.models.UserObject;
import com.quadarix.app.mono.main.utility.BuildUtil;
import com.quadarix.app.mono.main.utility.InternetUtil;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ByteConversion;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.CustomThread;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.GeneralModel;
import com.quadarix.app.mono.utils.ListSerializer;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.ToastUtil;
import com.quadarix.app.mono.utils.TypefaceUtil;
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;

/**
 * Fields below are shared between the UI thread and the CustomThread workers: tenantClick fills
 * the credentials, listSites and the user fields, and the site listener fills listUsers and the
 * site fields. saveCredentialsAndOpenMain then persists them all.
 */
public class AppSetupPageActivity extends AppCompatActivity {
    /**
     * Set just before onNewIntent writes into inputUser, so that field's watcher skips its reset
     * once and clears the flag again.
     */
    boolean flag = false;
    /**
     * indexUser and indexSite are stored as IndexUser and IndexSite on save. layoutValue picks the
     * layout and the button labels.
     */
    int indexUser = 0, indexSite = 0, userId = 0, layoutValue = 0;
    /**
     * username starts as the typed name, but tenantClick replaces it with user_name from user_v
     * when that query returns a row.
     */
    String password = "", username, siteName = "", timeZoneName = "";
    String logo = "";
    /**
     * tenant and tenantName both get the trimmed tenant input. tenantName is used for connections
     * and the Tenants and SchemaName prefs; tenant goes to SchemaExtend and the analytics event.
     */
    String tenant = "", siteCode = "", tenantName = "", ipAddress = "";
    /**
     * Filled by tenantClick's worker and cleared by every input watcher. It is looked up by site
     * name and stored as ListaSiti on save.
     */
    ArrayList<SiteObject> listSites = null;
    /**
     * Filled when a site is chosen, in the order of the user query. onNewIntent searches it, so a
     * scan before any site has loaded finds nothing.
     */
    ArrayList<UserObject> listUsers;
    ArrayList<SavedUserList> savedUserLists;
    private EditText inputUser;
    EditText inputPassword;
    Button saveSettings;
    BaseSearchSpinner spinnerSites, spinnerClients;
    /**
     * A single technology list that names eight tag types. enableForegroundDispatch receives it
     * next to the action filter.
     */
    private final String[][] techList = new String[][]{new String[]{
            NfcA.class.getName(), NfcB.class.getName(), NfcF.class.getName(), NfcV.class.getName(), IsoDep.class.getName(),
            MifareClassic.class.getName(), MifareUltralight.class.getName(), Ndef.class.getName()}};
    /**
     * The entry of listSites whose name matches the chosen spinner item, or null when none
     * matches.
     */
    SiteObject siteObject = null;
    /**
     * contentLayout holds the login form and bottomLayout the site panel. tenantClick and
     * onBackPressed switch which one is visible.
     */
    private ConstraintLayout contentLayout;
    private LinearLayout bottomLayout;
    TextView ipAddressHeading;
    TextView tenantHeading;
    TextView userNameHeading;
    TextView passwordHeading;
    /**
     * gets detected intent with tag and selects the user whose RFID matches it.
     */

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Only ACTION_TAG_DISCOVERED intents are handled. Other actions fall straight through to
        // super.
        if (intent != null && intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED))
        {
            byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            // The tag id bytes become a hex string, which is then turned into the decimal form
            // that the user records store as RFID.
            String temp = ByteConversion.bytesToHex(tagId);
            // Plays a short tone and releases the generator after 200 ms, once the 200 ms tone has
            // finished playing.
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            tone.startTone(93, 200);
            new Handler(Looper.getMainLooper()).postDelayed(tone::release, 200);
            // Drops the first two hex characters, the first byte, and reads the rest as base 16.
            // For example, "04A1B2" becomes "A1B2", which is 41394, and that is compared with
            // getRfid() as the string "41394".
            String s = temp.substring(2, temp.length());
            BigInteger number = new BigInteger(s, 16);
            LogUtils.debug(number.toString() + " " + number + " " + number.toString(16) + " " + listUsers.size());
            // Stops at the first user whose RFID matches. If none matches, no field changes.
            for (int i = 0; i < listUsers.size(); i++)
            {
                if(number.toString().equals(listUsers.get(i).getRfid()))
                {
                    userId = listUsers.get(i).getUserId();
                    fullName = listUsers.get(i).getName();
                    // flag must be true before setText below, or the inputUser watcher would clear
                    // listSites and reset both spinners for this badge login.
                    flag = true;
                    saveSettings.setEnabled(true);
                    // indexOf gives the position of the first element equal to the match, normally
                    // i itself.
                    indexUser = listUsers.indexOf(listUsers.get(i));
                    // Shows the login name without its prefix, for example "tenant.user" becomes
                    // "user".
                    inputUser.setText(removeUserPrefix(listUsers.get(i).getUsername()));
                    break;
                }
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * saves User's list alongwith properties.
     */

    public void saveSavedUserLists(ArrayList<SavedUserList> userListsToSave, String key) {
        // The whole list is written as one JSON string, encrypted under key, and replaces whatever
        // was stored there before.
        String json = new Gson().toJson(userListsToSave); // Serialize the list to a JSON string
        PrefManager.getInstance().setEncryptedString(key, json);
    }

    /**
     * returns from the site selection to the login form.
     */

    @Override
    public void onBackPressed()
    {
            // super is not called, so Back never closes this screen. It only returns from the site
            // panel to the login form and hides the save button.
            bottomLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            saveSettings.setVisibility(View.GONE);
    }

    /**
     * hides keyboard.
     */

    private void hideKeyboard() {
        // Does nothing when no view has focus.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The portal link and upload-file path for the chosen client. They stay null until a client is
     * chosen and are written to prefs on save.
     */
    private String myMonikaWebLink;
    private String jsonUploadFile;

    /**
     * initializes Activity.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Stores 0 as the last interaction time before anything else runs.
        resetLastInteractionTime();
        // A returning user gets DBAdmin's static credentials back from prefs, including the
        // encrypted password that tenantClick saved. finish() does not end this method, so the
        // setup below still runs before the activity closes.
        if(!PrefManager.getInstance().isFirstTimeLogin())
        {
            DBAdmin.username = PrefManager.getInstance().getUsername();
            DBAdmin.password = PrefManager.getInstance().getEncryptedString("passwordusername");
            LogUtils.debug("iqpassword: loginIP DBAdmin.password loaded");
            // When the stored version code differs from 476, it is updated and the MainList pref
            // is removed. This happens once per change of that value.
            if(PrefManager.getInstance().getVersionCode() != 476)
            {
                PrefManager.getInstance().setVersionCode(476);
                PrefManager.getInstance().remove("MainList");
            }
            Intent i = new Intent(AppSetupPageActivity.this, MainActivity.class);
            // CLEAR_TOP with REORDER_TO_FRONT brings an existing MainActivity forward rather than
            // stacking another one.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            finish();
        }
        // Defaults to NEW_UI_WITHOUT_OPTION. Both OLD variants use setting_screen_new_design and
        // every other value uses activity_app_setup_page, so both layouts need every id looked up
        // below.
        layoutValue = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());

        if (layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType()) {
            setContentView(R.layout.setting_screen_new_design);
        } else {
            setContentView(R.layout.activity_app_setup_page);
        }

        // Some ids come from com.quadarix.app.R instead of this module's R.
        spinnerSites = findViewById(com.quadarix.app.R.id.spinner_site);
        bottomLayout = findViewById(R.id.bottom_site_layout);
        contentLayout = findViewById(R.id.content_layout);
        ipAddressHeading = findViewById(R.id.ip_heading);
        tenantHeading = findViewById(R.id.tenant_heading);
        userNameHeading = findViewById(R.id.user_name_heading);
        passwordHeading = findViewById(com.quadarix.app.R.id.pass_heading);
        spinnerClients = findViewById(R.id.spinner_client);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        savedUserLists = new ArrayList<>();
        // Fixed-server builds hide the client picker, and the save click skips the client check
        // for them.
        spinnerClients.setVisibility(BuildUtil.isFixedServerBuild() ? View.INVISIBLE : View.VISIBLE);

        /* Drop saved users whose last login is more than 30 days old,
           then store the remaining ones again and reload them. */
        try {
            // The current time uses the same pattern as the stored dates. Both are parsed to
            // LocalDate, so the difference counts calendar days and ignores the hour. An entry
            // saved 31 days ago is dropped, and one saved 30 days ago is kept.
            String exactDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

            // Returns null when nothing is stored. The loop and the rewrite are then skipped, and
            // savedUserLists stays null.
            savedUserLists = loadSavedUserLists("savedUsers");
            if(savedUserLists != null) {
                for (int i = 0; i < savedUserLists.size(); i++) {
                    String storedDateTimeString = savedUserLists.get(i).getDate();

                    // A date that does not match the pattern throws and jumps to the catch. The
                    // rewrite is then skipped, so the stored list is unchanged, while the list in
                    // memory may already have lost entries.
                    LocalDate start = LocalDate.parse(storedDateTimeString, formatter);
                    LocalDate end = LocalDate.parse(exactDateTime, formatter);

                    long daysDifference = ChronoUnit.DAYS.between(start, end);
                    if(daysDifference > 30 ){
                        savedUserLists.remove(i);
                        // Steps back after removal, so the element that slid into index i is
                        // checked on the next pass.
                        i--;
                    }
                }
                saveSavedUserLists(savedUserLists, "savedUsers");
                // Reading the list back after apply() is fine because the encrypted prefs already
                // hold the new value in memory.
                savedUserLists = loadSavedUserLists("savedUsers");
            }
        } catch (Exception e) {
            LogUtils.error("Exception is ",String.valueOf(e.getMessage()));
        }

        // Three fixed client entries, each with the same value for id and name. The client
        // listener below compares against those names.
        listClients = new ArrayList<>();
        GeneralModel generalModel = new GeneralModel("AU", "AU" );
        listClients.add(generalModel);
        GeneralModel generalModel2 = new GeneralModel("UK", "UK" );
        listClients.add(generalModel2);
        GeneralModel generalModel3 = new GeneralModel("UAE", "UAE" );
        listClients.add(generalModel3);

        spinnerSites.setPlaceholder(R.string.spinner_placeholder);
        spinnerSites.setSpinnerBackground(R.drawable.spinner_bg_transparent);
        spinnerClients.setPlaceholder(R.string.spinner_placeholder);
        spinnerClients.setSpinnerBackground(R.drawable.spinner_bg_transparent);
        spinnerClients.setSearchable(true);
        spinnerClients.setEnableSearchHeader(true);

        spinnerClients.setData(listClients);

        // Maps the chosen client name, ignoring case, to a portal link and an upload-file path. A
        // name outside the three cases leaves both values as they were.
        spinnerClients.setOnValueChangedListener(new BaseSearchSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged() {
                if(spinnerClients.getSelectedData().size()>0){
                    if(((GeneralModel) spinnerClients.getSelectedData().get(0)).getName().equalsIgnoreCase("AU")){
                         myMonikaWebLink = "https://au.portal.example/prime/";
                         jsonUploadFile = "/wp-content/uploads/AppPrime/australia/app-primeOZVersion-release.json";
                    }else if(((GeneralModel) spinnerClients.getSelectedData().get(0)).getName().equalsIgnoreCase("UK")){
                         myMonikaWebLink = "https://uk.portal.example/prime/";
                         jsonUploadFile = "/wp-content/uploads/AppPrime/uk/app-primeUKVersion-release.json";
                    }else if(((GeneralModel) spinnerClients.getSelectedData().get(0)).getName().equalsIgnoreCase("UAE")){
                         myMonikaWebLink = "https://uae.portal.example/prime/";
                         jsonUploadFile = "/wp-content/uploads/AppPrime/dubai/app-primeDUBAIVersion-release.json";
                    }
                }
            }
        });

        inputUser = findViewById(R.id.edittext_user);
        inputTenant = findViewById(R.id.spinner_tenants);
        inputIpAddress = findViewById(R.id.ipSet);
        inputPassword = findViewById(R.id.editpassword);
        saveSettings = findViewById(com.quadarix.app.R.id.savesetting);

        // Add TextWatchers to input fields
        addInputWatchers();

        // Only the new layouts colour their headings on focus.
        if (layoutValue == EnumLayoutChange.NEW_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType())
        {
            // Add focus listeners dynamically
            setupFocusColorListeners();
        }

        // SEND hides the keyboard and consumes the action. Other actions return false so the
        // default handling still runs.
        inputTenant.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean b = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    hideKeyboard();
                    b = true;
                }
                return b;
            }
        });
        inputTenant.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean b = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    hideKeyboard();
                    b = true;
                }
                return b;
            }
        });

        // Same SEND handling for the IP field.
        inputIpAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean b = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    hideKeyboard();
                    b = true;
                }
                return b;
            }
        });

        // On fixed-server builds with a saved IP, the IP field is prefilled and locked. The
        // setText fires the IP watcher before listSites exists, which is why that watcher checks
        // for null.
        String ipAddress1 = PrefManager.getInstance().getString("IPAddress");
        if (!ipAddress1.equals("") && BuildUtil.isFixedServerBuild()) {
            inputIpAddress.setText(ipAddress1);
            inputIpAddress.setEnabled(false);
        }

        // Same SEND handling for the password field.
        inputPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean b = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    hideKeyboard();
                    b = true;
                }
                return b;
            }
        });
        // Save stays disabled until a site's users have loaded.
        saveSettings.setEnabled(false);
        listSites = new ArrayList<>();
        listUsers = new ArrayList<>();

        saveSettings.setText("Tenant not selected");
        saveSettings.setAlpha(0.4f);

        // Runs each time the site picker changes. With nothing selected it does nothing.
        spinnerSites.setOnValueChangedListener(new BaseSearchSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged() {
                if (spinnerSites.getSelectedData().size() > 0)
                {
                    // Matches the selected entry back to a SiteObject by name, ignoring case. If
                    // two sites share a name, the first one wins.
                    siteObject = listSites.stream()
                            .filter(object -> object.getSiteName().equalsIgnoreCase(((GeneralModel) spinnerSites.getSelectedData().get(0)).getName()))
                            .findFirst()
                            .orElse(null);
                     // Runs on the main thread after the worker. what 1 means the users loaded, so
                     // login is enabled with a label that depends on the layout, and NFC dispatch
                     // starts. Any other value shows the failure label and disables save. The
                     // worker thread is stopped in both cases.
                     Handler handler = new Handler(Looper.getMainLooper())
                             {
                                 @Override
                                 public void handleMessage(Message msg)
                                 {
                                     super.handleMessage(msg);
                                     ToastUtil.getInstance().dismissProgressHud();
                                     if (msg.what == 1)
                                     {
                                         inputUser.setVisibility(View.VISIBLE);
                                         saveSettings.setEnabled(true);

                                         if (layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType()) {
                                             saveSettings.setText("Submit");
                                         } else {
                                             saveSettings.setText("Login");
                                         }
                                         saveSettings.setAlpha(1f);
                                         enableNfcForegroundDispatch();
                                     }
                                     else {
                                         saveSettings.setText("Failed to load users");
                                         saveSettings.setAlpha(0.4f);
                                         saveSettings.setEnabled(false);
                                     }
                                     CustomThread.getInstance().stopThread();
                                 }
                             };
                     // Save is disabled while loading, so it cannot be pressed with a half-filled
                     // user list.
                     saveSettings.setText("Loading Data...");
                     saveSettings.setEnabled(false);
                     saveSettings.setAlpha(0.4f);
                    ToastUtil.getInstance().showProgressHud(AppSetupPageActivity.this);
                     // Worker thread. It copies the chosen site's fields, empties listUsers, then
                     // connects with the username and password that tenantClick stored.
                     CustomThread.getInstance().startThread(() -> {
                         siteCode = siteObject.getSiteCode();
                         siteName = siteObject.getSiteName();
                         timeZoneName = siteObject.getTimeZoneName();
                         logo = siteObject.getLogo();
                         LogUtils.error("Logo ",""+logo.length());
                         indexSite = listSites.indexOf(siteObject);
                         listUsers.clear();
                     try {
                        Connection conn = DbConnectionFactory.openConnectionForCredentialsAndTenant(username,password,tenantName);

                        if (conn != null) {
                            try {
                                // Returns one row per full name, leaves out the two administrator
                                // names, and sorts by full name. Users are added in that order,
                                // which the RFID search and indexUser depend on.
                                String sqlStatement = "select distinct on (u.full_name) u.full_name,u.user_id, u.user_name,  u.rfid, u.pin, u.updated_dtm from user_v u, site_permission_v p where p.site_code=? and (p.user_id=u.user_id and u.full_name<>'Administrator' AND u.full_name<>'Sys / Administrator')  ORDER BY u.full_name;";
                                LogUtils.debug("Sam Users: " + sqlStatement);
                                PreparedStatement st = conn.prepareStatement(sqlStatement);
                                st.setString(1, siteCode);
                                ResultSet rs = st.executeQuery();
                                ResultSetWrapper rsw = new ResultSetWrapper(rs);
                                while (rsw.next()) {
                                    listUsers.add(new UserObject(rsw.readString(1), rsw.readInt(2), false, "", rsw.readString(3), rsw.readString(4), rsw.readInt(5), rsw.readString(6)));
                                }
                                // Five role checks, each with the same two parameters: userId from
                                // tenantClick or a badge scan, and the site code. A pref is
                                // written only when a row comes back, so otherwise the previous
                                // value stays.
                                String sqlSt1 = "SELECT user_has_role(?,'task_verifier',?);";
                                String sqlSt2 = "SELECT user_has_role(?,'activity_signer',?);";
                                String sqlSt3 = "SELECT user_has_role(?,'site_admin',?);";
                                String sqlSt4 = "SELECT user_has_role(?,'alarm_actioner',?);";
                                String sqlSt5 = "SELECT user_has_role(?,'alarm_acker',?);";
                                st = conn.prepareStatement(sqlSt1);
                                st.setInt(1, userId);
                                st.setString(2, siteCode);
                                rs = st.executeQuery();
                                rsw = new ResultSetWrapper(rs);
                                if (rsw.next())
                                        PrefManager.getInstance().putBoolean("VerifyPermission", rsw.readBoolean(1));
                                st = conn.prepareStatement(sqlSt2);
                                st.setInt(1, userId);
                                st.setString(2, siteCode);
                                rs = st.executeQuery();
                                rsw = new ResultSetWrapper(rs);
                                if (rsw.next())
                                    PrefManager.getInstance().putBoolean("SignOffPermission", rsw.readBoolean(1));
                                st = conn.prepareStatement(sqlSt3);
                                st.setInt(1, userId);
                                st.setString(2, siteCode);
                                rs = st.executeQuery();
                                rsw = new ResultSetWrapper(rs);
                                if (rsw.next())
                                    PrefManager.getInstance().putBoolean("SiteAdminPermission", rsw.readBoolean(1));
                                st = conn.prepareStatement(sqlSt4);
                                st.setInt(1, userId);
                                st.setString(2, siteCode);
                                rs = st.executeQuery();
                                rsw = new ResultSetWrapper(rs);
                                if (rsw.next())
                                    PrefManager.getInstance().putBoolean("AlarmActionPermission", rsw.readBoolean(1));
                                st = conn.prepareStatement(sqlSt5);
                                st.setInt(1, userId);
                                st.setString(2, siteCode);
                                rs = st.executeQuery();
                                rsw = new ResultSetWrapper(rs);
                                if (rsw.next())
                                    PrefManager.getInstance().putBoolean("AlarmAcknowledgePermission", rsw.readBoolean(1));
                            } finally {
                                // The connection is closed in finally, even when a query throws.
                                // The catch below then reports failure.
                                DbConnectionFactory.closeConnection(conn);
                            }
                            }
                        // A null connection sends 0, so the panel shows "Failed to load users".
                        handler.sendEmptyMessage(conn != null ? 1 : 0);

                         }
                     catch (SQLException e) {
                         LogUtils.error("Exception is ",String.valueOf(e.getMessage()));
                         handler.sendEmptyMessage(0);
                     }
                     });
                }
            }
        });

        // Needs a connection. It first stores the typed user and tenant names, then requires a
        // site and a client, except on fixed-server builds.
        saveSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInternetAvailable()) {
                    showToast("Please connect to the internet!");
                } else {
                    PrefManager.getInstance().putString("SingleUserName",inputUser.getText().toString());
                    PrefManager.getInstance().putString("TenantName", inputTenant.getText().toString());
                    if (BuildUtil.isFixedServerBuild()) {
                        saveCredentialsAndOpenMain();

                    } else {

                        if (spinnerSites.getSelectedData().size() > 0 ) {
                            if (spinnerClients.getSelectedData().size() > 0 ) {
                                saveCredentialsAndOpenMain();
                            }else {
                                showToast("please select a client");
                            }

                        }
                        else{
                            showToast("please select a site");
                        }
                    }
                }
            }
        });
    }

    /**
     * Persists the session and opens MainActivity. The password is stored encrypted under a key
     * that holds DBAdmin.username, the login name tenantClick set, so the key changes with that
     * name.
     */
    private void saveCredentialsAndOpenMain() {
        PrefManager.getInstance().putString("username", username);
        PrefManager.getInstance().setEncryptedString("password-" + DBAdmin.username, password);
        LogUtils.debug("iqpassword: fistsettingspage password saved for " + DBAdmin.username);

        // Passes the stored usersLoggedOn value, the element type, the username and the same key
        // to ListSerializer.addToList.
        ListSerializer.addToList(PrefManager.getInstance().getString("usersLoggedOn", ""), String.class, username, "usersLoggedOn");

        // Null when nothing was stored, or when onCreate found no saved list.
        if(savedUserLists == null){
            savedUserLists = new ArrayList<>();
        }

        String jSons = new Gson().toJson(listSites);
        String exactDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // A new entry is appended even if this user is already saved, so one user can appear more
        // than once. Only the age check in onCreate removes entries. The timestamp uses the
        // pattern onCreate parses back.
        SavedUserList userList = new SavedUserList(inputUser.getText().toString(),  inputPassword.getText().toString().trim(),  fullName,  username, exactDateTime, userId, indexUser, isAdmin, listSites);
        savedUserLists.add(userList);
        saveSavedUserLists(savedUserLists, "savedUsers");

        // Logs one analytics event with the connection details and the login time.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "AppSetupPage_Activity");
        params.putString("ip_address", ipAddress);
        params.putString("tenant_name", tenant);
        params.putString("user_name", username);
        params.putString("login_time", exactDateTime);
        mFirebaseAnalytics.logEvent("AppSetupPage_Credentials", params);

        // Users and sites are stored as plain JSON strings, unlike the encrypted saved-user list.
        String jSon = new Gson().toJson(listUsers);
        PrefManager.getInstance().putString("ListaUtenti", jSon);
        PrefManager.getInstance().putString("ListaSiti", jSons);
        PrefManager.getInstance().putString("Tenants", tenantName);
        PrefManager.getInstance().putString("UserSet", fullName);
        PrefManager.getInstance().putBoolean("UserAdmin", isAdmin);
        PrefManager.getInstance().putInt("userId", userId);
        PrefManager.getInstance().putInt("IndexUser", indexUser);
        PrefManager.getInstance().putInt("IndexSite", indexSite);
        PrefManager.getInstance().putString("initialUserCode", siteCode);

        PrefManager.getInstance().putString("SiteSet", siteName);
        PrefManager.getInstance().putString("userCode", siteCode);
        PrefManager.getInstance().putString("SchemaExtend", tenant);
        PrefManager.getInstance().putString("SchemaName", tenantName);
        PrefManager.getInstance().putString("LogoSite", logo);
        PrefManager.getInstance().putString("TimeZoneName", timeZoneName);
        // crash_flag is checked before FirstTimeLogin is written below.
        if(PrefManager.getInstance().isFirstTimeLogin())
            PrefManager.getInstance().putBoolean("crash_flag", true);
        PrefManager.getInstance().putString("FirstTimeLogin", "true");
        PrefManager.getInstance().putString("mymonikaweblink", myMonikaWebLink);
        PrefManager.getInstance().putString("jsonuploadfile", jsonUploadFile);
        // 1000 × 3600 = 3,600,000 ms, which is one hour.
        PrefManager.getInstance().putLong("TimerLogout", 1000L * 3600L);
        Intent i = new Intent(AppSetupPageActivity.this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        finish();
    }

    public void resetLastInteractionTime() {
        // Stores 0 as an int under KEY_SP_LAST_INTERACTION_TIME.
        PrefManager.getInstance().putInt("KEY_SP_LAST_INTERACTION_TIME", 0);
    }

    /**
     * enables access to the Near Field Communication (NFC)
     */

    private void enableNfcForegroundDispatch() {
        // SINGLE_TOP sends a scanned tag to this running instance through onNewIntent instead of
        // starting a new one. FLAG_MUTABLE lets the NFC service add the tag extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, AppSetupPageActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        // One filter covers the tag, NDEF and tech actions, while onNewIntent acts only on the tag
        // action.
        IntentFilter ndef = new IntentFilter();
        ndef.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        ndef.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        ndef.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

        // Devices without NFC skip dispatch, and users are then picked by typing only.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, new IntentFilter[]{ndef}, techList);
    }

    /**
     * disables NFC foreground dispatch if an adapter is present.
     */

    @Override
    protected void onPause()
    {
        // Foreground dispatch may only stay on while the activity is in the foreground, so it is
        // turned off on every pause. It is turned on again only when another site finishes loading
        // users.
        super.onPause();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // On first setup no screen has started the timer yet.
        if (Constants.timerForInactiveLogout != null) {
            Constants.timerForInactiveLogout.purge();
            Constants.timerForInactiveLogout.cancel();
        }
    }

    /**
     * @return whether an internet connection is available
     */

    public boolean isInternetAvailable() {
        // Delegates to InternetUtil for this context.
        return InternetUtil.isConnected(this);
    }

    /**
     * @param  userName
     * @return the user name without the part up to the first dot
     */

    public String removeUserPrefix(String userName) {
        // indexOf gives -1 when there is no dot, and substring(0) then returns the whole name.
        // Only the first dot is cut: "a.b.c" becomes "b.c".
        int index  = userName.indexOf(".");
        return userName.substring(index+1);
    }

    /**
     * shows a toast message.
     * @param  message
     */

    private void showToast(String message)
    {
        ToastUtil.getInstance().showToast(this, message);
    }

    /**
     * highlights empty field.
     * @param  editText
     */

    private void highlightEmptyField(EditText editText) {
        // Colours both the hint and the underline tint. tintInputFields sets the tint back to
        // text_color but leaves the hint colour as it is.
        editText.setHintTextColor(getResources().getColor(R.color.higherRange));
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(getResources().getColor(R.color.higherRange)));
    }

    ArrayList<GeneralModel> listClients;

    /**
     * tints input fields.
     */

    private void tintInputFields() {
        // Resets the underline tint of all four inputs once every field is filled in.
        ColorStateList defaultColorStateList = ColorStateList.valueOf(getResources().getColor(R.color.text_color));
        ViewCompat.setBackgroundTintList(inputTenant, defaultColorStateList);
        ViewCompat.setBackgroundTintList(inputIpAddress, defaultColorStateList);
        ViewCompat.setBackgroundTintList(inputUser, defaultColorStateList);
        ViewCompat.setBackgroundTintList(inputPassword, defaultColorStateList);
    }

    /**
     * colours the field headings while their fields have focus.
     */

    private void setupFocusColorListeners() {
        // Each heading is sky-coloured while its field has focus and goes back to text_color when
        // focus leaves.
        inputTenant.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                tenantHeading.setTextColor(getResources().getColor(R.color.icon_tint_sky));
            } else {
                tenantHeading.setTextColor(getResources().getColor(R.color.text_color));
            }
        });

        inputIpAddress.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ipAddressHeading.setTextColor(getResources().getColor(R.color.icon_tint_sky));
            } else {
                ipAddressHeading.setTextColor(getResources().getColor(R.color.text_color));
            }
        });

        inputUser.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                userNameHeading.setTextColor(getResources().getColor(R.color.icon_tint_sky));
            } else {
                userNameHeading.setTextColor(getResources().getColor(R.color.text_color));
            }
        });

        inputPassword.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                passwordHeading.setTextColor(getResources().getColor(R.color.icon_tint_sky));
            } else {
                passwordHeading.setTextColor(getResources().getColor(R.color.text_color));
            }
        });

    }

    /**
     * sets typeface of empty fields.
     */

    private void setEmptyFieldTypeface(EditText editText) {
        // Empty fields use the regular typeface and filled fields use the semibold one. The
        // watchers below choose between them.
        editText.setTypeface(TypefaceUtil.getSourceSansTypeface(this));
    }

    /**
     * sets typeface of filled fields.
     */

    private void setFilledFieldTypeface(EditText editText) {
        editText.setTypeface(TypefaceUtil.getSansProSemiboldTypeface(this));
    }

    /**
     * Every edit to tenant, user, IP or password clears listSites, resets both pickers, hides the
     * site panel and disables save. A site list therefore only stays valid for the credentials
     * that loaded it.
     */
    private void addInputWatchers() {
        inputTenant.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                listSites.clear();
                spinnerSites.reset();
                spinnerClients.reset();
                bottomLayout.setVisibility(View.GONE);
                if (s.toString().length() > 0) {
                    setFilledFieldTypeface(inputTenant);
                } else {
                    setEmptyFieldTypeface(inputTenant);
                }
                saveSettings.setText("Site not selected");
                saveSettings.setEnabled(false);
                saveSettings.setAlpha(0.4f);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        inputUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // A name set from a badge (onNewIntent, flag) keeps the site and user just chosen.
                if (flag) { flag = false; return; }
                listSites.clear();
                saveSettings.setText("Site not selected");
                saveSettings.setEnabled(false);
                saveSettings.setAlpha(0.4f);
                if (s.toString().length() > 0) {
                    setFilledFieldTypeface(inputUser);
                } else {
                    setEmptyFieldTypeface(inputUser);
                }
                spinnerSites.reset();
                spinnerClients.reset();
                bottomLayout.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        inputIpAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // listSites is still null when the prefilled IP is set in onCreate, before it is
                // assigned.
                if(listSites != null)
                    listSites.clear();
                spinnerSites.reset();
                spinnerClients.reset();
                bottomLayout.setVisibility(View.GONE);
                saveSettings.setText("Site not selected");
                saveSettings.setEnabled(false);
                saveSettings.setAlpha(0.4f);
                if (s.toString().length() > 0) {
                    setFilledFieldTypeface(inputIpAddress);
                } else {
                    setEmptyFieldTypeface(inputIpAddress);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        inputPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                listSites.clear();
                if (s.toString().length() > 0) {
                    setFilledFieldTypeface(inputPassword);
                } else {
                    setEmptyFieldTypeface(inputPassword);
                }
                spinnerSites.reset();
                spinnerClients.reset();
                bottomLayout.setVisibility(View.GONE);
                saveSettings.setText("Site not selected");
                saveSettings.setEnabled(false);
                saveSettings.setAlpha(0.4f);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * loads User's List properties.
     * @param  key
     */

    public ArrayList<SavedUserList> loadSavedUserLists(String key) {
        // Gson returns null for a null string, so a missing key makes this method return null, and
        // callers check for that.
        String json = PrefManager.getInstance().getEncryptedStringWithDefault(key, null);

        Type type = new TypeToken<ArrayList<SavedUserList>>() {}.getType();
        return (ArrayList<SavedUserList>) new Gson().fromJson(json, type);
    }

    /**
     * Declared after use but assigned in onCreate, before any listener can run.
     */
    private EditText inputIpAddress, inputTenant;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String fullName = "";
    private boolean isAdmin = false;

    /**
     * fetches the information of the tenant.
     */

    public void tenantClick(View view) {
        // Hides the keyboard first, so a toast or the site panel is not covered by it.
        hideKeyboard();
        if (!isInternetAvailable()) {
            showToast("Please connect to the internet!");
        } else {
            // tenant and tenantName receive the same trimmed value.
            tenantName = inputTenant.getText().toString().trim();
            ipAddress = inputIpAddress.getText().toString().trim();
            password = inputPassword.getText().toString().trim();
            tenant = tenantName;
            username = inputUser.getText().toString().trim();

            // Highlight empty fields
            if (tenantName.equals("")) {
                highlightEmptyField(inputTenant);
            } else if (username.equals("")) {
                highlightEmptyField(inputUser);
            } else if (password.equals("")) {
                highlightEmptyField(inputPassword);
            } else if (ipAddress.equals("")) {
                highlightEmptyField(inputIpAddress);
            } else {
                tintInputFields();

                if (!tenantName.equals("") && !password.equals("") && !username.equals("") && !ipAddress.equals("")) {
                    // what 1 swaps the form for the site panel and keeps save disabled until a
                    // site is picked. Any other value shows "Check your info" and leaves the form
                    // as it is.
                    Handler handler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            ToastUtil.getInstance().dismissProgressHud();
                            if (msg.what == 1) {
                                bottomLayout.setVisibility(View.VISIBLE);
                                contentLayout.setVisibility(View.GONE);
                                saveSettings.setVisibility(View.VISIBLE);
                                saveSettings.setText("Site not selected");
                                saveSettings.setEnabled(false);
                                saveSettings.setAlpha(0.4f);
                            } else {
                                showToast("Check your info");
                            }
                            CustomThread.getInstance().stopThread();
                        }
                    };

                    ToastUtil.getInstance().showProgressHud(AppSetupPageActivity.this);
                    CustomThread.getInstance().startThread(() -> {
                        try {
                            LogUtils.debug(ipAddress + " " + tenantName + " " + username);
                            // The IP is stored before connecting, so it is kept even when the
                            // login fails.
                            PrefManager.getInstance().putString("IPAddress", ipAddress);
                            listSites.clear();

                            // Logs in as tenant.user, for example tenant "acme" and user "ops"
                            // give "acme.ops". The site query below uses the same string.
                            Connection conn = DbConnectionFactory.openConnectionForCredentialsAndTenant(tenantName + "." + username, password, tenantName);
                            if (conn != null) {
                                try {
                                // Lists the sites whose permission code is 'V' for this login
                                // name.
                                String strSiteQuery = "SELECT u.site_code, u.name, u.time_zone_name, u.logo FROM site_v u, site_permission_v v where v.user_name=? AND v.permission_code='V' AND u.site_code=v.site_code;";

                                // Matches user_name_ex against the bare typed name. Only the first
                                // row is read.
                                String strUserQuery = "SELECT full_name, user_id, user_name, is_admin from user_v where user_name_ex=?;";
                                String strTenantQuery = "SELECT tenant from tenant_v where tenant = '" + tenantName + "';";

                                PreparedStatement st = conn.prepareStatement(strSiteQuery);
                                st.setString(1, tenantName + "." + username);
                                ResultSet rs = st.executeQuery();
                                ResultSetWrapper rsw = new ResultSetWrapper(rs);
                                while (rsw.next()) {
                                    LogUtils.debug("iq: rs name: " + rsw.readString(1));
                                    listSites.add(new SiteObject(rsw.readString(1), rsw.readString(2), rsw.readString(3), rsw.readString(4)));
                                }
                                PreparedStatement userSt = conn.prepareStatement(strUserQuery);
                                userSt.setString(1, username);
                                rs = userSt.executeQuery();
                                rsw = new ResultSetWrapper(rs);
                                // With no row, userId, fullName and isAdmin keep their earlier
                                // values, and username stays as typed.
                                if (rsw.next()) {
                                    userId = rsw.readInt(2);
                                    username = rsw.readString(3);
                                    fullName = rsw.readString(1);
                                    isAdmin = rsw.readBoolean(4);
                                }
                                // These are the static credentials and the encrypted password that
                                // onCreate restores for returning users.
                                DBAdmin.username = username;
                                DBAdmin.password = password;
                                PrefManager.getInstance().setEncryptedString("passwordusername", password);
                                PrefManager.getInstance().putBoolean("ScanAreaNFCActivated", true);
                                PrefManager.getInstance().putBoolean("ScanNfcActivated", true);
                                PrefManager.getInstance().putBoolean("AreaManualSelection", true);
                                // Success is sent before the spinner data is built, so the panel
                                // may show for a moment before setData runs on the UI thread.
                                handler.sendEmptyMessage(1);

                                ArrayList<GeneralModel> listBaseSearchSpinner = new ArrayList<>();
                                for (int i = 0; i < listSites.size(); i++)
                                {
                                    // The id is the index as a string and the name is the site
                                    // name. The site listener matches by name only.
                                    GeneralModel rm = new GeneralModel("" + i, listSites.get(i).getSiteName());
                                    listBaseSearchSpinner.add(rm);
                                }

                                spinnerSites.setSearchable(true);
                                spinnerSites.setEnableSearchHeader(true);
                                // Both statements are closed here, before finally closes the
                                // connection.
                                st.close();
                                userSt.close();
                                runOnUiThread(() -> spinnerSites.setData(listBaseSearchSpinner));
                                } finally {
                                DbConnectionFactory.closeConnection(conn);
                                }
                            } else {
                                // A null connection counts as a failed login.
                                handler.sendEmptyMessage(0);
                            }

                        } catch (SQLException e) {
                            // Any SQL error while connecting or querying is logged and shows
                            // "Check your info".
                            LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
                            handler.sendEmptyMessage(0);
                        }
                    });
                }
            }
        }
    }
}
