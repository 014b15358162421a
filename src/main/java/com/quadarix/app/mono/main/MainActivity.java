/*
 * Drives the home screen. When the "Relogin" preference is set, onCreate goes straight to the
 * re-login screen and finishes. Otherwise it requests location and Bluetooth permissions, loads
 * the saved user's site list, and wires a site spinner: picking a new site stores it in
 * preferences and forces a sync. Each resume reloads the permitted sites from the database on an
 * AsyncTask when online, rebuilds the spinner, refreshes the alert, warning and reminder titles,
 * and subscribes to the application event bus unless a live subscription already exists. refreshUi
 * builds either the old two-list layout or the new two-column grid from the stored "MainList"
 * configuration, falling back to a fixed set of tiles when none is stored; updateStatsDisplay
 * turns cached task occurrences into the reminder count and progress bar.
 */
package com.quadarix.app.mono.main;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.equipment_management.AlertsTab;
import com.quadarix.app.mono.equipment_management.SensorReading2;
import com.quadarix.app.mono.main.login.ReLoginActivity;
import com.quadarix.app.mono.main.models.Events;
import com.quadarix.app.mono.main.models.SavedUserList;
import com.quadarix.app.mono.main.models.SiteObject;
import com.quadarix.app.mono.main.services.ApplicationRemoveService;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.ui.MonikaApplication;
import com.quadarix.app.mono.main.utility.MainTaskListUtil;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.daily_diary.TodayTaskSelectAreaPage;
import com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.utils.AdapterClick;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.GridSpacingItemDecoration;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Many fields used below (the tile lists, adapters, recycler views, customView, alarm counters,
 * compositeDisposable, titleReminder, taskProgress) are declared in BaseMainActivity, not in this
 * class.
 */
public class MainActivity<val> extends BaseMainActivity {

    /**
     * Assigned the current activity in onCreate, and only on the path where the re-login branch is
     * not taken.
     */
    private static MainActivity instance;
    /** State of the last data subscription, reset by the login screen before it loads. */
    public static boolean isSubscriptionNull, isSubscriptionError, isSubscriptionEmptyResult;

    /**
     * Static, so it can be called without an activity reference; the occurrence is handed to the
     * shared taskOccurrencePrimeRS store that updateStatsDisplay later reads.
     */
    public static void saveTaskOccurrence(TaskAndInstructionObject taskAndInstructionObject) {
        BaseTaskService.taskOccurrencePrimeRS.storeLocallyUpdatedObject(taskAndInstructionObject);
    }

    /**
     * Hidden and disabled together with the spinner when site switching is turned off.
     */
    ProgressBar pBar;

    /**
     * Replaced in onCreate by whatever loadSavedUsers returns, so it can be null when no saved
     * users are stored.
     */
    ArrayList<SavedUserList> savedUserLists;

    /**
     * Backs the spinner adapter. onCreate fills it from the saved user entry, and
     * UpdateSpinnerListTask replaces it with a fresh list from the database; setupSiteSpinner
     * shows whichever list the field holds when it is called.
     */
    ArrayList<SiteObject> listSites = new ArrayList<>();
    private Spinner spinnerSite;
    private TextView txtSites;

    /**
     * All four are checked together, and if any one is missing, all four are requested under
     * REQUEST_CODE.
     */
    private static final String[] PERMISSIONS={
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN};
    private static final int REQUEST_CODE = 1;

    /**
     * An EnumLayoutChange type read from the "OldNewConfig" preference, defaulting to
     * NEW_UI_WITHOUT_OPTION; onCreate, onResume and refreshUi each read it again.
     */
    private int layoutValue = 0;

    /**
     * Kept so that subscribeToEvents can skip creating a second subscription while this one is
     * still alive.
     */
    private io.reactivex.disposables.Disposable eventsSubscription;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The Handler belongs to the main thread here, so the Bluetooth block runs on it about one
        // second after onCreate.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // devices without Bluetooth have no default adapter
            if (mBluetoothAdapter == null) {
                return;
            }
            // When enable() reports success, the adapter is told to disable straight away; the
            // timer task then asks for enable again after 100 ms, giving the sequence enable,
            // disable, enable.
            if (mBluetoothAdapter.enable()) {
                mBluetoothAdapter.disable();
            }
            // The TimerTask runs on the Timer's own background thread, not on the main thread.
            Timer timer = new Timer();

            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {
                    // enable() is called once, and if that call returns false, it is called a
                    // second time.
                    if (!mBluetoothAdapter.enable()){
                        mBluetoothAdapter.enable();
                    }

                }
            };
            timer.schedule(timerTask,100);

        }, 1000);

        // Because finish() is called inside onCreate, the system moves directly to onDestroy and
        // skips onStart and onResume, which would otherwise touch views this branch never looks
        // up.
        if (BaseMainActivity.getPrefManager().getBoolean("Relogin", false)) {
            final Intent intent = new Intent(this, ReLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            PrefManager.getInstance().resetSession();
            finish();
        } else {
            // The result arrives later in onRequestPermissionsResult; setup continues without
            // waiting for it.
            if(!(hasPermissions(MainActivity.this, PERMISSIONS))){
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSIONS,
                        REQUEST_CODE);

            }
            layoutValue = BaseMainActivity.getPrefManager().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());
            pBar = findViewById(R.id.progressBar);
            spinnerSite = findViewById(R.id.sitespinner);
            // Shifts the spinner's dropdown down by the my_dimen dimension, converted to pixels.
            final int myOffset = getResources().getDimensionPixelSize(R.dimen.my_dimen);
            spinnerSite.setDropDownVerticalOffset(myOffset);

            instance = this;
            txtSites = findViewById(R.id.txt_sites);

            if(savedUserLists == null){
                savedUserLists = new ArrayList<>();
            }

            // Returns null when nothing is stored under "savedUsers", which is why the loop below
            // checks for null first.
            savedUserLists = loadSavedUsers("savedUsers");

            if(savedUserLists != null) {
                for (int i = 0; i < savedUserLists.size(); i++) {
                    final int idx = i;
                    // Takes the site list of the saved entry whose user id equals the stored
                    // "userId" (default 0). If several entries match, the last one wins; if none
                    // match, listSites keeps its empty initial list.
                    if (savedUserLists.get(idx).getUserId().equals(BaseMainActivity.getPrefManager().getInt("userId", 0)))
                        listSites = savedUserLists.get(idx).getSiteList();
                }
            }

            ImageView permitImage = findViewById(R.id.imageviewlogo);
            permitImage.setImageResource(R.drawable.logomonika);

            // The adapter and the restored selection are in place before the listener below is
            // attached.
            setupSiteSpinner();

            spinnerSite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (hasInternetConnection()) {
                        // Comparing with the stored "IndexSite" makes a callback for the already
                        // saved position do nothing. Example: stored index 0, user picks position
                        // 2; then the site code goes to "userCode", the name to "SiteSet" and 2 to
                        // "IndexSite", isFirstTime is set, and a forced sync starts. Picking 0
                        // again changes nothing.
                        if(position != -1 && position != BaseMainActivity.getPrefManager().getInt("IndexSite", -1)) {
                            objectSite = (SiteObject) spinnerSite.getSelectedItem();
                            codeSite = objectSite.getSiteCode();
                            BaseMainActivity.getPrefManager().putString("userCode", codeSite);
                            BaseMainActivity.getPrefManager().putString("SiteSet", objectSite.getSiteName());
                            BaseMainActivity.getPrefManager().putInt("IndexSite", position);
                            BaseMainActivity.isFirstTime = true;
                            forceSync(Boolean.TRUE);
                        }
                    }else {
                        Toast.makeText(MainActivity.this, "You need Internet Connection", Toast.LENGTH_SHORT).show();
                        // Offline, the new choice is undone by moving the spinner back to the
                        // stored index.
                        spinnerSite.setSelection(BaseMainActivity.getPrefManager().getInt("IndexSite"));
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Only the two new layout types get the Source Sans typeface on the site label.
            if (layoutValue == EnumLayoutChange.NEW_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType()) {
                final Typeface source_sans_pro = TypefaceUtil.getSourceSansTypeface(this);
                    txtSites.setTypeface(source_sans_pro);
            }

            // A set "crash_flag" triggers one forced sync, then the flag is cleared so the next
            // start does not repeat it.
            if (PrefManager.getInstance().getBoolean("crash_flag", false)) {
                forceSync(Boolean.TRUE);
                PrefManager.getInstance().putBoolean("crash_flag", false);
            }
            startService(new Intent(MainActivity.this, ApplicationRemoveService.class));
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.debug("MainActivity [ onDestroy ]");
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The home screen's own requests (phone state for the device id) share code 1 with the probing tile's location request.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The four-permission request from onCreate returns four entries, so it does not match the
        // single-entry check below. Only a lone ACCESS_FINE_LOCATION result under code 1 is passed
        // on to AdapterClick.
        switch(requestCode){
            case REQUEST_CODE: {
                if (permissions.length == 1 && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0]))
                    AdapterClick.onRequestPermissionsResult(requestCode, permissions, grantResults, MainActivity.this);
            }break;

        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Read again because the layout preference may have changed while the activity was in the
        // background.
        layoutValue = BaseMainActivity.getPrefManager().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());
        txtSites = findViewById(R.id.txt_sites);
        // Online, the site list is fetched in the background and the spinner is rebuilt in
        // onPostExecute on the main thread. Offline, the spinner is rebuilt at once from whatever
        // listSites already holds.
        if (hasInternetConnection()) {
            UpdateSpinnerListTaskResponse callback = new UpdateSpinnerListTaskResponse() {
                @Override
                public void onSitesLoaded(Void unused) {
                    setupSiteSpinner();
                }
            };
            new UpdateSpinnerListTask(callback).execute();
        } else {
            setupSiteSpinner();
        }
        updateWarningsTitle();
        updateTitles();

        // Also called from onStart; the guards in subscribeToEvents prevent a duplicate
        // subscription when both run.
        subscribeToEvents();

    }

    @Override
    protected void onStart() {
        super.onStart();

        subscribeToEvents();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK for request code 31 while online triggers the same full forced sync as a
        // site change.
        if (requestCode == 31 && resultCode == RESULT_OK && hasInternetConnection()) {
            BaseMainActivity.isFirstTime = true;
            forceSync(Boolean.TRUE);
        }
    }

    public void clearNewList() {
        if (newArrayList != null)
            newArrayList.clear();
    }

    private void clearOldLists() {
        if (oldListGrid != null || oldListVertical != null) {
            oldListGrid.clear();
            oldListVertical.clear();
        }
    }

    /**
     * This override does not count tasks; it opens the daily task area page instead.
     */
    @Override
    protected void refreshDailyTaskCounter() {
        Intent taskPage = new Intent(MainActivity.this, TodayTaskSelectAreaPage.class);
        taskPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        taskPage.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(taskPage);
    }


    /**
     * Each call creates new lists and adapters, so any lists or adapters built earlier are
     * replaced.
     */
    @Override
    public void refreshUi() {
        layoutValue = getPrefManager().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());
        if (isOldLayout()) {
            customView = findViewById(R.id.customeView);
            oldRecyclerViewGrid = (RecyclerView) findViewById(R.id.recycler_view);
            oldRecyclerViewVertical = (RecyclerView) findViewById(R.id.recycler_view2);
            oldListGrid = new ArrayList<>();
            oldListVertical = new ArrayList<>();
            // Three columns, with vertical scrolling turned off on the layout manager so the grid
            // does not scroll by itself.
            GridLayoutManager mLayoutManager = new GridLayoutManager(this, 3) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };

            oldRecyclerViewGrid.setLayoutManager(mLayoutManager);
            oldListAdapterGrid = new MainAdapterHorizontal(this, oldListGrid);
            oldRecyclerViewGrid.setAdapter(oldListAdapterGrid);

            oldListAdapterVertical = new MainAdapterVertical(this, oldListVertical);
            GridLayoutManager mLayoutManager2 = new GridLayoutManager(this, 1);
            oldRecyclerViewVertical.setLayoutManager(mLayoutManager2);
            oldRecyclerViewVertical.setAdapter(oldListAdapterVertical);

        } else {
            newRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_new);
            newArrayList = new ArrayList<>();

            GridLayoutManager gridLayout = new GridLayoutManager(this, 2) {

                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            // Both values are passed to GridSpacingItemDecoration; the span count matches the two
            // columns of the layout manager above, and the spacing is 5 dp converted to pixels.
            int spanCount = 2;
            int spacing = dpToPx(5);
            boolean includeEdge = true;

            newRecyclerView.setLayoutManager(gridLayout);
            newRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
            newListAdapter = new MainAdapter(this, newArrayList);
            newRecyclerView.setAdapter(newListAdapter);
        }

        // The views above follow isOldLayout(), while the lists filled here follow layoutValue.
        // Either OLD_UI type fills the old lists; any other value fills newArrayList.
        if (layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType()) {
            PrefManager prefManager = new PrefManager();
            populateOldList(prefManager);
        } else {
            PrefManager prefManager = new PrefManager();
            populateNewList(prefManager);
        }
    }

    /**
     * With no stored "MainList", seven default tiles are used: three in the vertical list and four
     * in the grid. With a stored list, its checked entries are split by distributeOldList.
     */
    private void populateOldList(PrefManager prefManager) {
        if (prefManager.getScreenManagementModels("MainList", getApplicationContext()) == null) {
            clearOldLists();

            ScreenManagementModel item = createScreenModel(R.string.home_adapter_todays_checks, R.drawable.open_chk, R.drawable.ic_icon_clipboard);
            oldListVertical.add(item);

            item = createScreenModel(R.string.home_adapter_equipment_monitoring, R.drawable.live_view, R.drawable.live_view);
            oldListVertical.add(item);

            item = createScreenModel(R.string.home_adapter_daily_diary, R.drawable.diary_white, R.drawable.ic_icon_diary);
            oldListVertical.add(item);

            item = createScreenModel(R.string.home_adapter_probing, R.drawable.probe_icon_2022, R.drawable.probe_icon_2022);
            oldListGrid.add(item);

            item = createScreenModel(R.string.home_adapter_allergens, R.drawable.allergens_icon, R.drawable.ic_alergiens);
            oldListGrid.add(item);

            item = createScreenModel(R.string.home_adapter_deliveries, R.drawable.dleivery, R.drawable.ic_icon_delivery);
            oldListGrid.add(item);

            item = createScreenModel(R.string.home_adapter_management, R.drawable.management, R.drawable.ic_icon_project_management);
            oldListGrid.add(item);
        } else {
            ArrayList<ScreenManagementModel> mainList = prefManager.getScreenManagementModels("MainList", getApplicationContext());
            clearOldLists();
            distributeOldList(mainList);
        }
    }

    /**
     * With no stored "MainList", eleven default tiles are added in this order, which is the order
     * they appear in the grid. With a stored list, only its checked entries are kept, in their
     * stored order.
     */
    private void populateNewList(PrefManager prefManager) {
        if (prefManager.getScreenManagementModels("MainList", getApplicationContext()) == null) {
            clearNewList();

            ScreenManagementModel item = createScreenModel(R.string.home_adapter_todays_checks, R.drawable.open_chk, R.drawable.ic_icon_clipboard);
            newArrayList.add(item);

            item = createScreenModel(R.string.home_adapter_equipment_monitoring, R.drawable.live_view, R.drawable.live_view);
            newArrayList.add(item);

            item = createScreenModel(R.string.home_adapter_daily_diary, R.drawable.diary_white, R.drawable.ic_icon_diary);
            newArrayList.add(item);

            item = createScreenModel(R.string.home_adapter_probing, R.drawable.probe_icon_2022, R.drawable.probe_icon_2022);
            newArrayList.add(item);

            item = createScreenModel(R.string.home_adapter_allergens, R.drawable.allergens_icon, R.drawable.ic_alergiens);
            newArrayList.add(item);

            item = createScreenModel(R.string.home_adapter_deliveries, R.drawable.dleivery, R.drawable.ic_icon_delivery);
            newArrayList.add(item);

            item = createScreenModel(R.string.home_adapter_management, R.drawable.management, R.drawable.ic_icon_project_management);
            newArrayList.add(item);

            item = createScreenModel(R.string.home_adapter_occurrences, R.drawable.occurrences, R.drawable.ic_icon_warning);
            newArrayList.add(item);

            item = createScreenModel(R.string.home_adapter_help, R.drawable.helphome, R.drawable.ic_icon_help);
            newArrayList.add(item);

            item = createScreenModel(R.string.probe_management, R.drawable.ic_project_management, R.drawable.ic_icon_project_management);
            newArrayList.add(item);

            item = createScreenModel(R.string.calibrate_probe, R.drawable.ic_calibrate_probe, R.drawable.ic_icon_project_management);
            newArrayList.add(item);

        } else {
            ArrayList<ScreenManagementModel> mainList = prefManager.getScreenManagementModels("MainList", getApplicationContext());

            clearNewList();
            addVisibleToNewList(mainList);

        }
    }

    /**
     * The title string is resolved when the tile is made, and every default tile passes true as
     * the second constructor argument.
     */
    private ScreenManagementModel createScreenModel(int title, int activeIcon, int secondaryIcon) {
        return new ScreenManagementModel(getString(title), true, activeIcon, secondaryIcon);
    }

    /**
     * Returns false at the first permission that is not granted; an empty array gives true.
     */
    private boolean hasPermissions(MainActivity mainActivity, String[] permissions){
        for (String permission : permissions){
            if (ContextCompat.checkSelfPermission(mainActivity, permission) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps only checked entries, in stored order. Example: five checked entries put the first
     * three in oldListVertical and the other two in oldListGrid, and customView is shown. With
     * three or fewer checked entries, all go to oldListVertical and customView is hidden.
     */
    private void distributeOldList(ArrayList<ScreenManagementModel> objectList) {
        ArrayList<ScreenManagementModel> objectListCheckedItems = new ArrayList<ScreenManagementModel>();

        for (int y = 0; y < objectList.size(); y++) {
            if (objectList.get(y).isChecked()) {
                objectListCheckedItems.add(objectList.get(y));
            }
        }

        if (objectListCheckedItems.size() > 3) {
            for (int i = 0; i < objectListCheckedItems.size(); i++) {
                if (i < 3) {
                    //first three should be in oldListVertical
                    oldListVertical.add(objectListCheckedItems.get(i));
                } else {
                    oldListGrid.add(objectListCheckedItems.get(i));
                }
            }
            customView.setVisibility(View.VISIBLE);
        } else {
            oldListVertical.addAll(objectListCheckedItems);
            customView.setVisibility(View.GONE);
        }

    }

    private void addVisibleToNewList(ArrayList<ScreenManagementModel> objectList) {
        for (int y = 0; y < objectList.size(); y++) {
            if (objectList.get(y).isChecked()) {
                newArrayList.add(objectList.get(y));
            }
        }
    }


    /**
     * Reads the JSON list stored under key in the encrypted shared preferences; returns null when
     * nothing is stored.
     */
    public ArrayList<SavedUserList> loadSavedUsers(java.lang.String key) {
        Gson gson = new Gson();
        String json = PrefManager.getInstance().getEncryptedStringWithDefault(key, null);

        // Gson returns null for a null JSON string. Malformed JSON makes fromJson throw instead of
        // returning.
        ArrayList<SavedUserList> whatever = gson.fromJson(json, new TypeToken<ArrayList<SavedUserList>>() {
        }.getType());
        return whatever;
    }

    private void restoreSiteSelection() {

        // With "SwitchSiteSetting" on, the spinner is shown and the text label hidden. Otherwise
        // the spinner and progress bar are hidden and the label shown. Both paths apply the stored
        // index (default 0) and copy the selected item's text into the label.
        if (getPrefManager().getBoolean("SwitchSiteSetting", false)) {
            spinnerSite.setEnabled(true);
            spinnerSite.setVisibility(View.VISIBLE);
            txtSites.setVisibility(View.GONE);
            try {
                spinnerSite.setSelection(getPrefManager().getInt("IndexSite", 0));
                txtSites.setText(String.valueOf(spinnerSite.getSelectedItem()));
            } catch (Exception e) {
                LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
            }

        } else {
            // Any exception thrown while applying the stored index is logged, and the label keeps
            // its previous text.
            spinnerSite.setEnabled(false);
            spinnerSite.setVisibility(View.GONE);
            pBar.setEnabled(false);
            pBar.setVisibility(View.GONE);

            txtSites.setVisibility(View.VISIBLE);
            try {
                spinnerSite.setSelection(getPrefManager().getInt("IndexSite", 0));
                txtSites.setText(String.valueOf(spinnerSite.getSelectedItem()));
            } catch (Exception e) {
                LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
            }

        }

        // "initialUserCode" is written only once: when it is still empty and at least one site
        // exists. An out-of-range index leaves it unset; for example, stored index 2 with two
        // sites gives no site, so nothing is saved.
        if (PrefManager.getInstance().getString("initialUserCode", "").isEmpty() && listSites.stream().count() > 0) {
            int indexSite = getPrefManager().getInt("IndexSite", 0);
            SiteObject site = (indexSite >= 0 && indexSite < listSites.size()) ? listSites.get(indexSite) : null;
            if (site != null) {
                PrefManager.getInstance().putString("initialUserCode", site.getSiteCode());
            }
        }

    }

    /**
     * A new adapter is built over the current listSites each time, so a list replaced by the
     * background task is picked up here. ArrayAdapter shows each SiteObject through its
     * toString().
     */
    private void setupSiteSpinner() {
        ArrayAdapter dataAdapter = new ArrayAdapter<SiteObject>(this, R.layout.spinneritemhome, listSites);
        dataAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinnerSite.setAdapter(dataAdapter);
        dataAdapter.notifyDataSetChanged();
        restoreSiteSelection();
    }

    private SiteObject objectSite = null;

    private String codeSite = "";

    /**
     * An inner, non-static class, so it writes the activity's listSites field directly from the
     * background thread.
     */
    private class UpdateSpinnerListTask extends AsyncTask<Void, Void, Void> {
        public UpdateSpinnerListTaskResponse delegate = null;

        public UpdateSpinnerListTask(UpdateSpinnerListTaskResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The list is emptied before the query runs. If the connection is null or the query
            // throws, the spinner is later rebuilt from this empty list.
            listSites = new ArrayList<>();
            try {
                String tenant = PrefManager.getInstance().getString("TenantName", "");
                Connection con2;
                String ut = PrefManager.getInstance().getString("SingleUserName", "User");
                String pw = PrefManager.getInstance().getEncryptedString("passwordusername");
                // The login name is the tenant, a dot and the trimmed "SingleUserName"; for
                // example, tenant "demo" and user " user1 " give "demo.user1". The same string is
                // bound as the query parameter.
                String u = tenant + "." + ut.trim();
                con2 = DbConnectionFactory.openConnectionForCredentialsAndTenant(u, pw, tenant);
                if (con2 != null) {
                    // Returns the sites the user holds permission code 'V' on. The four columns,
                    // in order site code, name, time zone and logo, feed the SiteObject
                    // constructor in that same order.
                    String query = "SELECT u.site_code, u.name, u.time_zone_name, u.logo FROM site_v u, "
                            + "site_permission_v v "
                            + "where v.user_name=?"
                            + " AND v.permission_code='V' AND u.site_code=v.site_code;";

                    PreparedStatement stmt = null;
                    try {
                        stmt = con2.prepareStatement(query);
                        stmt.setString(1, tenant + "." + ut.trim());

                        ResultSetWrapper rs = new ResultSetWrapper(stmt.executeQuery());
                        while (rs.next()) {
                            LogUtils.debug("iq: rs name: " + rs.readString(1));
                            SiteObject obj = new SiteObject(
                                    rs.readString(1),
                                    rs.readString(2),
                                    rs.readString(3),
                                    rs.readString(4)
                            );
                            listSites.add(obj);
                        }
                    } finally {
                        //Close the statement (and its result set) and the connection
                        try {
                            if (stmt != null) {
                                stmt.close();
                            }
                        } finally {
                            // Sits in the inner finally, so the connection is closed even when
                            // closing the statement throws.
                            DbConnectionFactory.closeConnection(con2);
                        }
                    }
                }
            } catch (SQLException ex) {
                LogUtils.error("Exception is ", String.valueOf(ex.getMessage()));
                // Only SQLException is caught here. On a password authentication failure message,
                // the stored user name is written back in trimmed form.
                if (ex.getMessage().contains("org.postgresql.util.PSQLException: FATAL: password authentication failed for user")) {
                    PrefManager.getInstance().putString("SingleUserName", PrefManager.getInstance().getString("SingleUserName", "User").trim());
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground; the delegate always receives null.
            delegate.onSitesLoaded(result);
        }
    }


    /**
     * Callback that onResume uses to rebuild the spinner once the background fetch has finished.
     */
    public interface UpdateSpinnerListTaskResponse {
        void onSitesLoaded(Void result);
    }

    /**
     * title_1a shows the alarmUnacted count and title_1 the alarmUnackned count, each followed by
     * two spaces and its label.
     */
    public void updateTitles() {
        TextView titleAlerts = findViewById(R.id.title_1a);
        titleAlerts.setText(alarmUnacted + "  " + ExtensionsKt.getResourceString(this, R.string.activity_main_title_1a_text));

        TextView titleUnactedAlerts = findViewById(R.id.title_1);
        titleUnactedAlerts.setText(alarmUnackned + "  " + ExtensionsKt.getResourceString(this, R.string.activity_main_title_1_text));
    }

    /**
     * Sets alarmUnackned to zero and refreshes the titles before the queries are sent, then opens
     * AlertsTab once the loop is done.
     */
    @Override
    protected void handleAlertAcknowledged() {

        alarmUnackned = 0;
        updateTitles();
        BaseMainActivity.getPrefManager().putBoolean("LaunchLiveMonitor", true);
        for (SensorReading2 sr : MonikaApplication.Companion.getListaCurrentAlarms()) {
            if (sr.getAckUserFullName().equals("")) {
                // Example: site "S1", location 3, sensor "7" and reading time "R" give SELECT
                // alarm_ack ( 'S1', 3, '7', 'R' ); the location number goes in unquoted, and the
                // other values go through sqlLiteral.
                String alarm_acknowledgement_sql = "SELECT alarm_ack ( " +
                        sqlLiteral(sr.getSiteCode()) + ", " +
                        sr.getLocationNo() + ", " +
                        sqlLiteral(sr.getSensorNo()) + ", " +
                        sqlLiteral(sr.getReadingDtm()) + " );";

                // One OutgoingService start per current alarm whose acknowledging user name is
                // empty.
                Intent query_update = new Intent(this, OutgoingService.class);
                query_update.putExtra("query", alarm_acknowledgement_sql);
                startService(query_update);

            }

        }
        Intent intent = new Intent(this, AlertsTab.class);
        startActivity(intent);
    }

    /**
     * Wraps the value in single quotes and doubles any embedded quote, so it's becomes 'it''s';
     * String.valueOf turns null into the text null.
     */
    private static String sqlLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * The warnings count is written as a fixed 0.
     */
    public void updateWarningsTitle() {
        TextView title2 = findViewById(R.id.title_2);
        title2.setText("0" + "  " + ExtensionsKt.getResourceString(this, R.string.activity_main_warnings));
    }

    private void subscribeToEvents() {
        final int STOPPED = 8;
        // Returns early when compositeDisposable holds exactly eight disposables, or when a
        // subscription from an earlier call is still live.
        if (compositeDisposable.size() == STOPPED) {
            return;
        }
        if (eventsSubscription != null && !eventsSubscription.isDisposed()) {
            return;
        }
        // Subscribes on the io scheduler and observes on the Android main thread, so the handlers
        // below, which update views and show toasts, run on the main thread.
        eventsSubscription = ((MonikaApplication) getApplication()).getBus().getBus1()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object -> {
                    logInstanceMessage("subscribe object called");
                    // Only AlertsPopupEvent, RemindersPopupEvent and UnactionAlertEvent enqueue a
                    // popup in MainTaskListUtil and then call handleTaskList; the other events
                    // only refresh titles or show a toast.
                    if (object instanceof Events.WarningsEvent) {
                        updateWarningsTitle();
                    } else if (object instanceof Events.AlertsPopupEvent) {
                        logInstanceMessage("subscribe object called AlertsPopupEvent");
                        updateTitles();
                        MainTaskListUtil.getInstance().enqueueAlertsPopup();
                        handleTaskList();
                    } else if (object instanceof Events.NoAlertsPopupEvent) {
                        logInstanceMessage("subscribe object called NoAlertsPopupEvent");
                        updateTitles();
                    } else if (object instanceof Events.RemindersPopupEvent) {
                        logInstanceMessage("subscribe object called RemindersPopupEvent");
                        MainTaskListUtil.getInstance().enqueueRemindersPopup();
                        handleTaskList();
                    } else if (object instanceof Events.UnactionAlertEvent) {
                        updateTitles();
                        MainTaskListUtil.getInstance().enqueueAlertsUnactedPopup();
                        handleTaskList();
                    } else if (object instanceof Events.NoUnactionAlertEvent) {
                        logInstanceMessage("subscribe object called NoUnactionAlertEvent");
                        updateTitles();
                    }
                    else if (object instanceof Events.WarningsSlowConnection){
                        Toast.makeText(this, "Slow Internet Connection", Toast.LENGTH_LONG).show();
                    }
                });
        // Adding it to compositeDisposable also counts it toward the size check at the top of this
        // method.
        compositeDisposable.add(eventsSubscription);

    }

    /**
     * When MainTaskListUtil reports that a task has already started, events only enqueue their
     * popup and no dialog is shown here.
     */
    private void handleTaskList() {
        if (!MainTaskListUtil.getInstance().isTaskStarted()) {
            showAlertDialog();
        }
    }

    /**
     * Static, so it can be called without an activity; it chooses the current or the past alarm
     * list from the flag.
     */
    public static void updateCachedAlert(boolean m_currentAlarm, String m_siteCode, int m_locationNo, String m_sensorNo, String m_readingDtm) {

        List<SensorReading2> listaAlarms = m_currentAlarm ? MonikaApplication.Companion.getListaCurrentAlarms() :
                MonikaApplication.Companion.getListaPastAlarms();
        // Only the first alarm that matches all four keys gets the stored "username" as its action
        // user; if none matches, nothing changes.
        for (SensorReading2 sr : listaAlarms) {
            if (sr.getSiteCode().equals(m_siteCode) &&
                    sr.getLocationNo() == m_locationNo &&
                    sr.getSensorNo().equals(m_sensorNo) &&
                    sr.getReadingDtm().equals(m_readingDtm)) {
                LogUtils.debug("MainActivity [ updateAlert ] Updating cached alarm data (current=" + m_currentAlarm + "): " + sr);
                sr.setActionUserFullName(getPrefManager().getString("username"));
                break;
            }
        }
    }

    /** Before each sync the home counters (progress bar, reminders) show the cached tasks. */
    @Override
    public void prepareSync() {
        updateStatsDisplay();
    }

    /**
     * Counts only tasks that are not ad hoc and are due today. Example: four such tasks, one
     * critical and pending, two non-critical completed and one non-critical open, give today 4,
     * done 2 and pending 1; the bar then has max 4 and progress 2. A critical task counts toward
     * pending when pending but never toward done.
     */
    public void updateStatsDisplay() {
        int tasksToday = 0;
        int tasksDone = 0;
        int tasksPending = 0;
        for (TaskAndInstructionObject task : BaseTaskService.taskOccurrencePrimeRS.getList()) {
            if (!task.isAdhoc() && task.isDueToday()) {
                tasksToday++;
                if (task.getCritical()) {
                    if (task.isPending()) {
                        tasksPending++;
                    }
                    continue;
                }
                if (task.isCompleted()) {
                    tasksDone++;
                }
            }
        }
        logInstanceMessage("[ updateStatsDisplay ]: tasksToday=" + tasksToday + " tasksDone=" + tasksDone + " tasksPending=" + tasksPending);
        // Keeps progress from going past the maximum when more tasks count as done than are due.
        if (tasksDone > tasksToday) {
            tasksDone = tasksToday;
        }
        titleReminder.setText(tasksPending + "  " + ExtensionsKt.getResourceString(this, R.string.activity_main_reminders));
        // With no tasks due, the bar is set to a full secondary track of 100 and progress 0, since
        // done was clamped to zero above.
        if (tasksToday == 0) {
            taskProgress.setMax(100);
            taskProgress.setSecondaryProgress(100);
            taskProgress.setProgress(tasksDone);
            return;
        }
        taskProgress.setMax(tasksToday);
        taskProgress.setSecondaryProgress(tasksToday);
        taskProgress.setProgress(tasksDone);
    }

    /**
     * Takes a View argument to serve as a click handler. While "Relogin" is already set, only a
     * toast is shown.
     */
    public void userLogOut(View view) {
        if (!BaseMainActivity.getPrefManager().getBoolean("Relogin")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Change user");
            builder.setMessage("Are you sure to change the user");
            // "Relogin" is set before ReLoginActivity starts, so the next onCreate here takes the
            // re-login branch. The stored "deliveriesList" and the session are cleared before this
            // activity finishes.
            builder.setPositiveButton("YES", (dialog, which) -> {
                BaseMainActivity.getPrefManager().putBoolean("Relogin", true);
                PrefManager.getInstance().remove("deliveriesList");
                startActivity(new Intent(this, ReLoginActivity.class));
                dialog.dismiss();
                PrefManager.getInstance().resetSession();
                finish();
            });
            builder.setNegativeButton("NO", (dialog, which) -> dialog.dismiss());
            builder.create().show();
        } else {
            Toast.makeText(this, "Connectivity issue, please wait", Toast.LENGTH_SHORT).show();
        }
    }

}
