/*
 * Routes taps on home-screen tiles to the matching screen, resetting shared preference flags that
 * later screens read to learn which flow opened them. handleItemClick matches the tile name
 * against localized string resources and hands off to helpers. Probing runs as a chain: location
 * providers are checked, then the fine-location permission, then startProbing picks a screen from
 * how many probes and categories BaseTaskService holds. When permission has to be requested, the
 * chain resumes only if the hosting activity forwards its result to onRequestPermissionsResult.
 * Helpers for deleting delivery photos and for an optional append-only task log sit alongside.
 */
package com.quadarix.app.mono.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.CategoryObject;
import com.quadarix.app.mono.cooking_and_chilling.ProbeObject;
import com.quadarix.app.mono.cooking_and_chilling.ScanNfcProbe;
import com.quadarix.app.mono.deliveries.MainDeliveriesActivity;
import com.quadarix.app.mono.main.BaseMainActivity;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.DailyTaskFunction;
import com.quadarix.app.mono.main.StorageFunction;
import com.quadarix.app.mono.main.utility.BuildUtil;
import com.quadarix.app.mono.main.utility.InternetUtil;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.TrainingAssistance;
import com.quadarix.app.mono.management.help_and_support.WebPage;
import com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel;
import com.quadarix.app.mono.management.probe_management.ProbeManagement;
import com.quadarix.app.mono.todays_checks.FirebaseUtil;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.todays_checks.TaskCounterUtil;
import com.quadarix.app.mono.upgrade_ble_work.activities.BleGattControlActivity;
import com.quadarix.app.mono.upgrade_ble_work.activities.NewScanNfcProbe;
import com.quadarix.app.mono.upgrade_ble_work.activities.ProbeListActivity;
import com.quadarix.app.mono.upgrade_ble_work.utility.FragmentSelection;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class AdapterClick {
    /**
     * Single shared instance returned by getInstance; the private constructor prevents any other
     * instance, and every method here is static.
     */
    private static final AdapterClick instance = new AdapterClick();

    private AdapterClick() {}

    /**
     * Returns true when InternetUtil reports a network; otherwise it shows a toast itself and
     * returns false, so callers only need to stop on false.
     */
    public static boolean isInternetAvailable(Activity activity) {
        if (InternetUtil.isNetworkAvailable(activity)) {
            return true;
        } else {
            ToastUtil.getInstance().showToast(activity, "Internet Not Connected");
        }
        return false;
    }

    /**
     * Second step of the probing chain. Request code 1 must match the check in
     * onRequestPermissionsResult; with permission already granted probing starts at once,
     * otherwise only after that callback sees a grant.
     */
    private static void checkLocationPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
        } else {
            startProbing(activity);
        }
    }

    /**
     * First step of the probing chain: it goes on if either the GPS or the network provider is
     * enabled, and shows the dialog only when both are off. Example: GPS off and network on takes
     * the permission branch.
     */
    private static void checkLocationServices(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isGPSEnabled && !isNetworkEnabled) {
            showLocationServicesDialog(activity);
        } else {
            checkLocationPermission(activity);
        }
    }

    /**
     * Files.delete throws if the path does not exist or is a non-empty directory.
     */
    public static void deleteFile(Path path) throws IOException {
        Files.delete(path);
    }

    /**
     * Removes files whose names contain the case-sensitive text Deliveries from the app's external
     * pictures folder, skipping subfolders. A missing folder does nothing, and the first failed
     * delete throws, leaving any later files in place.
     */
    public static void deleteDeliveryPhotos(Activity activity) throws IOException {
        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (directory != null && directory.listFiles() != null) {
            for (File file : directory.listFiles()) {
                if (file.isFile() && file.getName().contains("Deliveries")) {
                    LogUtils.logDebug("Photo Deliveries to remove: " + file.getName());
                    deleteFile(file.toPath());
                }
            }
        }
    }


    /**
     * Appends one line ending in CR LF to taskservice.txt only when the checkBoxLogging preference
     * is true; when it is false or unset, nothing is written. A write failure is logged, not
     * thrown, so callers never handle it.
     */
    public static void writeTaskLog(String text) {
        if (PrefManager.getInstance().getBoolean("checkBoxLogging", false)) {
            String folder_main = "UniversalVersion";
            String str = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + folder_main + File.separator;
            File f = new File(str, "ver-476" + File.separator);
            // If the folders can't be made, the FileWriter constructor throws IOException, which
            // the catch below logs.
            if (!f.exists()) {
                f.mkdirs();
            }
            File file = new File(f, "taskservice.txt");
            // Append mode keeps earlier entries; try-with-resources closes the file even when the
            // write fails.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.append(text).append("\r\n");
                writer.flush();
            } catch (IOException e) {
                LogUtils.log("Exception is ", String.valueOf(e.getMessage()));
            }
        }
    }

    public static AdapterClick getInstance() {
        return instance;
    }

    private static PrefManager getPrefManager() {
        return PrefManager.getInstance();
    }

    /**
     * Compares the tile name with each localized label in turn, ignoring case; the first match
     * wins, and a name matching none does nothing. TaskValueType is cleared on every tap before
     * dispatch, and since only text is compared, changing a string resource changes which tile it
     * matches.
     */
    public static void handleItemClick(ScreenManagementModel screenManagementModel, Activity activity) {

        PrefManager prefManager = getPrefManager();
        StorageFunction storageFunction = new StorageFunction(activity);
        DailyTaskFunction dailyTaskFunction = new DailyTaskFunction(activity);
        getPrefManager().putBoolean("TaskValueType", false);

        if (screenManagementModel.getScreenName().equalsIgnoreCase(ExtensionsKt.getResourceString(activity, R.string.home_adapter_todays_checks))) { // Today's Tasks
            startTodaysTasks(screenManagementModel, activity, null, 0, dailyTaskFunction);

        } else if (screenManagementModel.getScreenName().equalsIgnoreCase(ExtensionsKt.getResourceString(activity, R.string.home_adapter_equipment_monitoring))) { // Equipment Monitoring
            FirebaseUtil.logButtonClick("equipment_management_button_clicked");
            writeTaskLog("Click : " + screenManagementModel.getScreenName());
            storageFunction.openEquipmentMonitoring();

        } else if (screenManagementModel.getScreenName().equalsIgnoreCase(ExtensionsKt.getResourceString(activity, R.string.home_adapter_daily_diary))) { // Daily Diary
            writeTaskLog("Click : " + screenManagementModel.getScreenName());
            FirebaseUtil.logButtonClick("daily_dairy_button_clicked");
            writeTaskLog("Click : " + screenManagementModel.getScreenName());
            getPrefManager().putBoolean("DailyTaskFromMain", true);
            activity.startActivity(new Intent(activity, WebPage.class));

        } else if (screenManagementModel.getScreenName().equalsIgnoreCase(ExtensionsKt.getResourceString(activity, R.string.home_adapter_probing))) { // Probing
            // Probing doesn't start here: the provider and permission checks may stop at a dialog
            // or a permission prompt first.
            checkLocationServices(activity);

        } else if (screenManagementModel.getScreenName().equalsIgnoreCase(ExtensionsKt.getResourceString(activity, R.string.home_adapter_staff_training))) { // Staff Training
            FirebaseUtil.logButtonClick("staff_training_button_clicked");
            InvokeActUtil.getDefault().openTraining(activity);

        } else if (screenManagementModel.getScreenName().equalsIgnoreCase(ExtensionsKt.getResourceString(activity, R.string.home_adapter_allergens))) { // Allergens
            FirebaseUtil.logButtonClick("allergens_button_clicked");
            // FromAllergens set here stays true until startProbing resets it to false.
            prefManager.putBoolean("FromAllergens", true);
            InvokeActUtil.getDefault().openAllergens(activity);

        } else if (screenManagementModel.getScreenName().equalsIgnoreCase(ExtensionsKt.getResourceString(activity, R.string.home_adapter_deliveries))) { // Deliveries
            FirebaseUtil.logButtonClick("deliveries_button_clicked");
            openDeliveries(activity);

        } else if (screenManagementModel.getScreenName().equalsIgnoreCase(ExtensionsKt.getResourceString(activity, R.string.home_adapter_management))) { // Management
            FirebaseUtil.logButtonClick("management_button_clicked");
            openManagement(activity, prefManager);

        } else if (screenManagementModel.getScreenName().equalsIgnoreCase(ExtensionsKt.getResourceString(activity, R.string.home_adapter_occurrences))) { // Occurrences
            InvokeActUtil.getDefault().openOccurrences(activity);

        } else if (screenManagementModel.getScreenName().equalsIgnoreCase(ExtensionsKt.getResourceString(activity, R.string.home_adapter_help))) { // Help
            FirebaseUtil.logButtonClick("help_button_clicked");
            openHelp(activity, prefManager);

        } else if (screenManagementModel.getScreenName().equalsIgnoreCase(ExtensionsKt.getResourceString(activity, R.string.probe_management))) { // Probe Management
            FirebaseUtil.logButtonClick("probe_area_management_button_clicked");
            activity.startActivity(new Intent(activity, ProbeManagement.class));

        } else if (screenManagementModel.getScreenName().equalsIgnoreCase(ExtensionsKt.getResourceString(activity, R.string.calibrate_probe))) { // Calibrate Probe button
            FirebaseUtil.logButtonClick("calibrate_button_clicked");
            // Turns calibration mode on and clears the other probe-origin flags, so ScanNfcProbe
            // opens with only calibrate set among them.
            PrefManager.getInstance().putBoolean(Constants.CALIBRATE, true);
            PrefManager.getInstance().putBoolean("ProbingOnly", false);
            PrefManager.getInstance().putBoolean("DeliveriesProbe", false);
            PrefManager.getInstance().putBoolean("FromTaskSchedule", false);
            PrefManager.getInstance().putBoolean("FridgeProbe", false);
            activity.startActivity(new Intent(activity, ScanNfcProbe.class));

        }
    }

    /**
     * Clears leftover probe position, batch and process state, then opens deliveries only when
     * BaseTaskService.supplierRS holds at least one supplier. Old delivery photos are deleted
     * first; a failed delete is logged and the screen still opens. With no suppliers, nothing is
     * deleted and a toast is shown.
     */
    private static void openDeliveries(Activity activity) {
        getPrefManager().remove("ProbingProcessPosition");
        getPrefManager().putBoolean("AutomaticBatch", false);
        getPrefManager().putBoolean("StillBatch", false);
        getPrefManager().remove("ProcessName");
        if (BaseTaskService.supplierRS.getItems().size() > 0) {
            try {
                AdapterClick.deleteDeliveryPhotos(activity);
            } catch (IOException exception) {
                LogUtils.logDebug("Delete file exception:  " + exception.getMessage());
            }
            activity.startActivity(new Intent(activity, MainDeliveriesActivity.class));
        } else {
            AdapterClick.showToast("There are no suppliers set.", activity);
        }
    }

    /**
     * Opens a page only when a network is available, since isInternetAvailable has already shown a
     * toast otherwise. Choice order: the live monitoring URL when LaunchLiveMonitor is true, else
     * a non-empty TaskUrl, else the help centre. Example: LaunchLiveMonitor false and TaskUrl
     * empty opens the help centre.
     */
    private static void openHelp(Activity activity, PrefManager prefManager) {
        if (AdapterClick.isInternetAvailable(activity)) {
            if (prefManager.getBoolean("LaunchLiveMonitor"))
                OpenBrowser.getInstance().openInChrome(activity, BuildUtil.getLiveMonitoringUrl());
            else {
                if (prefManager.getString("TaskUrl", "").equals(""))
                    OpenBrowser.getInstance().openInChrome(activity, BuildUtil.getHelpCentreUrl());
                else
                    OpenBrowser.getInstance().openInChrome(activity, prefManager.getString("TaskUrl", ""));
            }
        }
    }

    /**
     * Only users whose SiteAdminPermission preference is true get the screen; its result returns
     * to the calling activity's onActivityResult with request code 31.
     */
    private static void openManagement(Activity activity, PrefManager prefManager) {
        if (prefManager.getBoolean("SiteAdminPermission")) {
            activity.startActivityForResult(new Intent(activity, TrainingAssistance.class), 31);
        } else {
            AdapterClick.showToast("You don't have the permission for this", activity);
        }
    }


    /**
     * Last step of the probing chain. It first writes a known starting state, with the
     * probe-origin and batch flags false, ProbingOnly true and BatchOrNotBatch set to NotBatch,
     * then picks a screen from the probe counts in BaseTaskService.
     */
    private static void startProbing(Activity activity) {
        FirebaseUtil.logButtonClick("probing_button_clicked");
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        getPrefManager().remove("ProbingProcessPosition");
        getPrefManager().getBoolean("TaskValueType", false);
        getPrefManager().putBoolean("FromAllergens", false);
        getPrefManager().putBoolean("FromTaskSchedule", false);
        getPrefManager().putBoolean("TaskProbe", false);
        getPrefManager().putBoolean("FromCantEat", false);
        getPrefManager().putBoolean("FromCanEat", false);
        getPrefManager().putBoolean("FromMeal", false);
        getPrefManager().putBoolean("StillBatch", false);
        getPrefManager().putBoolean("AutomaticBatch", false);
        getPrefManager().putBoolean("BatchProbe", false);
        getPrefManager().putBoolean(Constants.CALIBRATE, false);
        getPrefManager().putBoolean("DeliveriesProbe", false);
        getPrefManager().putBoolean("FridgeProbe", false);
        getPrefManager().putBoolean("FromDeliveries", false);
        getPrefManager().putBoolean("FromExistingBatch", false);
        getPrefManager().putString("BatchOrNotBatch", "NotBatch");
        getPrefManager().putBoolean("ProbingOnly", true);
        getPrefManager().putBoolean("IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY", false);
        getPrefManager().remove("ProcessName");

        List<ProbeObject> handProbeList = BaseTaskService.handprobeRS.getItems();
        List<ProbeObject> nonContactProbList = BaseTaskService.handprobeNonContactRS.getItems();
        List<CategoryObject> probeCategoryList = BaseTaskService.handprobeCategoryRS.getItems();

        // Cases: no probes of either kind shows a toast; exactly one hand probe and no non-contact
        // probe, or the reverse, opens the control screen for that probe; any other mix, such as
        // one of each or two hand probes, falls to the last branch, where the user picks a probe.
        if ((handProbeList.size() == 0) && (nonContactProbList.size() == 0)) {
            AdapterClick.showToast("No probe associated or connectivity issues", activity);
        } else if (handProbeList.size() == 1 && nonContactProbList.size() == 0) {
            // Bluetooth is switched on only when an adapter exists and is off; with no adapter the
            // screen still opens.
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
            // The probe's number, name, type and uppercased Bluetooth address are stored for later
            // screens; getBtAddress must be non-null here, or toUpperCase throws.
            PrefManager.getInstance().putInt("handprobe_no", handProbeList.get(0).getHandprobeNo());
            PrefManager.getInstance().putString("handprobe_name", handProbeList.get(0).getName());
            PrefManager.getInstance().putString("TypeProbe", handProbeList.get(0).getTypeCode());
            PrefManager.getInstance().putString("BleSet", handProbeList.get(0).getBtAddress().toUpperCase());
            // With exactly one category it is stored and the product step opens directly; zero or
            // several categories open the category step. Example: three categories gives CATEGORY.
            if (probeCategoryList.size() == 1) {
                PrefManager.getInstance().putInt("CategoryId", probeCategoryList.get(0).getCategoryId());
                Intent intent = new Intent(activity, BleGattControlActivity.class);
                intent.putExtra("selectedfragment", FragmentSelection.PRODUCT.getFragmentType());
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, BleGattControlActivity.class);
                intent.putExtra("selectedfragment", FragmentSelection.CATEGORY.getFragmentType());
                activity.startActivity(intent);
            }
        } else if (handProbeList.size() == 0 && nonContactProbList.size() == 1) {
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
            // Same as the hand-probe case except that no Bluetooth address is stored, so BleSet
            // keeps whatever value it held before.
            PrefManager.getInstance().putInt("handprobe_no", nonContactProbList.get(0).getHandprobeNo());
            PrefManager.getInstance().putString("handprobe_name", nonContactProbList.get(0).getName());
            PrefManager.getInstance().putString("TypeProbe", nonContactProbList.get(0).getTypeCode());
            if (probeCategoryList.size() == 1) {
                PrefManager.getInstance().putInt("CategoryId", probeCategoryList.get(0).getCategoryId());
                Intent intent = new Intent(activity, BleGattControlActivity.class);
                intent.putExtra("selectedfragment", FragmentSelection.PRODUCT.getFragmentType());
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, BleGattControlActivity.class);
                intent.putExtra("selectedfragment", FragmentSelection.CATEGORY.getFragmentType());
                activity.startActivity(intent);
            }
        } else {
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
            // ScanNfcActivated chooses between picking the probe by NFC scan and picking it from a
            // list; unset means the list.
            if (getPrefManager().getBoolean("ScanNfcActivated", false)) {
                activity.startActivity(new Intent(activity, NewScanNfcProbe.class));
            } else {
                activity.startActivity(new Intent(activity, ProbeListActivity.class));
            }
        }
    }

    /**
     * Only called from handleItemClick, with a null task object and position 0. It resets
     * comments, the corrective action code and every flow flag before opening tasks.
     */
    private static void startTodaysTasks(ScreenManagementModel screenManagementModel, Activity activity, TaskAndInstructionObject taskAndInstructionObjectValue, int pos, DailyTaskFunction dailyTaskFunction) {
        FirebaseUtil.logButtonClick("todays_task_button_clicked");
        writeTaskLog("Click : " + screenManagementModel.getScreenName());
        BaseMainActivity.mainactivity = false;
        getPrefManager().putBoolean("StillConnected", false);
        getPrefManager().putString("CommentTask", "");
        getPrefManager().remove("ProbingProcessPosition");
        getPrefManager().putString("CorrectiveActionsCode", "");
        ArrayList<ProbeObject> nonContactProbe = new ArrayList<>();
        ArrayList<ProbeObject> handProbe = new ArrayList<>();

        getPrefManager().putBoolean("FromDiary", false);
        getPrefManager().putBoolean("StillBatch", false);
        getPrefManager().putBoolean("SingleProcedureinArea", false);
        getPrefManager().putBoolean("FromExistingBatch", false);
        getPrefManager().putBoolean("FromMeal", false);
        getPrefManager().putBoolean("FromSettings", false);
        getPrefManager().putBoolean("FromCanEat", false);
        getPrefManager().putBoolean("AutomaticBatch", false);
        getPrefManager().putBoolean("FromCantEat", false);
        PrefManager.getInstance().putBoolean("TaskSequence", false);
        getPrefManager().putBoolean("BatchProbe", false);
        getPrefManager().putBoolean(Constants.CALIBRATE, false);
        getPrefManager().putBoolean("ProbingOnly", false);
        getPrefManager().putBoolean("DeliveriesProbe", false);
        getPrefManager().putBoolean("SkipReading", false);
        getPrefManager().putBoolean("FromDeliveries", false);
        // Task selection starts only when the device reports a Bluetooth adapter; without one, the
        // flags above are still reset but nothing opens.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
        } else TaskCounterUtil.startTaskSelection(activity, pos, taskAndInstructionObjectValue, dailyTaskFunction);
    }

    /**
     * The hosting activity must call this from its own permission callback, or a newly granted
     * permission never starts probing. Only request code 1 and the first result are checked; a
     * denial or an empty result array, as when the prompt is dismissed, does nothing.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startProbing(activity);
            }
        }
    }

    /**
     * Enable opens the system location settings and Cancel just closes the dialog; neither button
     * goes on into probing, so the tile has to be tapped again once location is on.
     */
    private static void showLocationServicesDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Location Services");
        builder.setMessage("Location services are required for this app. Please enable location services.");
        builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Arguments come as message then activity, the reverse of the order ToastUtil.showToast takes.
     */
    public static void showToast(String message, Activity activity) {
        ToastUtil.getInstance().showToast(activity, message);
    }
}
