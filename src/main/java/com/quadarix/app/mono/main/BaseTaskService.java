/*
 * Runs the app's background data sync as an IntentService: each request either reloads a subset of
 * data on resume or runs a full sync over a JDBC connection from DbConnectionFactory. The loaded
 * data lives in many static result-set objects, and the static invalidate and reset helpers act on
 * groups of them. A load call that reports true triggers follow-up work: bus events, lists pushed
 * to the application object, or items serialized as JSON into preferences. Connection state and
 * last-attempt status are static and broadcast on each change. Cache writes are staged on one
 * shared editor and committed when a load ends, and a static flag stops full syncs from
 * overlapping.
 */
package com.quadarix.app.mono.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.quadarix.app.mono.db.DBAdmin;
import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.db.DbSetTenant;
import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.db.SQLExceptionInterpretter;
import com.quadarix.app.mono.db.dbstore.AcceptConditionRS;
import com.quadarix.app.mono.db.dbstore.ActionRS;
import com.quadarix.app.mono.db.dbstore.AlarmCurrentRS;
import com.quadarix.app.mono.db.dbstore.AlarmPastRS;
import com.quadarix.app.mono.db.dbstore.AllergenRS;
import com.quadarix.app.mono.db.dbstore.AreaPrimeRS;
import com.quadarix.app.mono.db.dbstore.AreaRS;
import com.quadarix.app.mono.db.dbstore.AreaTagRS;
import com.quadarix.app.mono.db.dbstore.BatchRS;
import com.quadarix.app.mono.db.dbstore.CategoryRS;
import com.quadarix.app.mono.db.dbstore.ContainerTypeRS;
import com.quadarix.app.mono.db.dbstore.HandprobeActionRS;
import com.quadarix.app.mono.db.dbstore.HandprobeCategoryRS;
import com.quadarix.app.mono.db.dbstore.HandprobeNonContactRS;
import com.quadarix.app.mono.db.dbstore.HandprobeProductRS;
import com.quadarix.app.mono.db.dbstore.HandprobeRS;
import com.quadarix.app.mono.db.dbstore.HandprobeReadingRS;
import com.quadarix.app.mono.db.dbstore.IncidentActionRS;
import com.quadarix.app.mono.db.dbstore.IncidentCommentRS;
import com.quadarix.app.mono.db.dbstore.IncidentRS;
import com.quadarix.app.mono.db.dbstore.IncidentTypeRS;
import com.quadarix.app.mono.db.dbstore.ObjectResultSet;
import com.quadarix.app.mono.db.dbstore.ProcedureRS;
import com.quadarix.app.mono.db.dbstore.ProductAllergenCardRS;
import com.quadarix.app.mono.db.dbstore.ProductAllergenRS;
import com.quadarix.app.mono.db.dbstore.ProductBatchRS;
import com.quadarix.app.mono.db.dbstore.ProductRS;
import com.quadarix.app.mono.db.dbstore.PurchaseOrderProductRS;
import com.quadarix.app.mono.db.dbstore.PurchaseOrderRS;
import com.quadarix.app.mono.db.dbstore.RangeRS;
import com.quadarix.app.mono.db.dbstore.RejectReasonRS;
import com.quadarix.app.mono.db.dbstore.SensorRS;
import com.quadarix.app.mono.db.dbstore.SeverityRS;
import com.quadarix.app.mono.db.dbstore.SupplierCategoryRS;
import com.quadarix.app.mono.db.dbstore.SupplierProductRS;
import com.quadarix.app.mono.db.dbstore.SupplierRS;
import com.quadarix.app.mono.db.dbstore.TaskActionRS;
import com.quadarix.app.mono.db.dbstore.TaskOccurrencePrimeRS;
import com.quadarix.app.mono.db.dbstore.TopicsRS;
import com.quadarix.app.mono.db.dbstore.UserQualificationRS;
import com.quadarix.app.mono.db.dbstore.UserRS;
import com.quadarix.app.mono.db.dbstore.UsersListNoSiteRS;
import com.quadarix.app.mono.db.dbstore.UsersListRS;
import com.quadarix.app.mono.equipment_management.SensorReading2;
import com.quadarix.app.mono.main.models.Events;
import com.quadarix.app.mono.main.models.InternetChecker;
import com.quadarix.app.mono.main.ui.MonikaApplication;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.ServiceUtil;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.Metrics;
import com.quadarix.app.mono.utils.NetworkStatsHelper;
import com.quadarix.app.mono.utils.PackageManagerHelper;

import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * As an IntentService, each request is handled in onHandleIntent on a worker thread. The static
 * fields below are shared by every instance and read directly by other classes.
 */
public class BaseTaskService extends IntentService {

    /**
     * All cache writes are staged on this editor. It is assigned only in onHandleIntent's
     * full-sync path and is null until then. Nothing is persisted until commit runs in beginLoad,
     * loadOnResumeData or onHandleIntent's finally block.
     */
    static SharedPreferences.Editor editor;
    /**
     * Extra keys under which broadcastState places the State and LastAttemptStatus enums in the
     * "TaskServiceStateChanged" broadcast.
     */
    public static final String MESSAGE_STATE = "Message_State";
    public static final String MESSAGE_LAST_ATTEMPT_STATUS = "Message_LastAttemptStatus";
    /**
     * Flipped by initSharedPrefsCache through getAndSet, so the default cache entries are written
     * at most once per process.
     */
    public final static AtomicBoolean sharedPrefsInitialised = new AtomicBoolean(false);
    /**
     * Default SharedPreferences, assigned by loadServerSettings. It is read by getUserCode,
     * isDailyRefreshDue and the data-total bookkeeping in onHandleIntent, so it must be assigned
     * before any of them runs.
     */
    static SharedPreferences preferences;
    /**
     * Holds the state most recently passed to broadcastState. beginLoad's catch block reads it to
     * tell whether the failure happened after the connection had opened.
     */
    private static State state = State.NOT_CONNECTED;
    private static LastAttemptStatus lastAttemptStatus = LastAttemptStatus.NOT_ATTEMPTED;
    /**
     * Count of task occurrences that are both critical and new, computed by updateTaskReminders
     * and cached as "ContTask".
     */
    static int contTask = 0;
    /**
     * Holds the user code read from preferences and is passed to every loadForSite call in the
     * static helpers. It is set by loadFullSync or loadOnResumeData, so loadAlarmData and
     * loadReminderTasks see an empty string if they run before either.
     */
    static String sitecode = "";
    static int callCount = 0;
    /**
     * Guards against overlapping full syncs. onHandleIntent acquires it with compareAndSet; its
     * finally block or checkNetworkUnavailable(true) releases it.
     */
    static final AtomicBoolean inProgress = new AtomicBoolean(false);
    static long taskServiceTime = System.currentTimeMillis();
    /**
     * Traffic figures in kilobytes, filled by collectNetworkStats only when the daily refresh is
     * due. On an instance where collection did not run they remain 0.
     */
    long networkStatsAllRx, networkStatsAllTx, networkStatsAllWifiRx, networkStatsAllWifiTx, networkStatsAllMobileRx, networkStatsAllMobileTx;
    long networkStatsPackageWifiRx, networkStatsPackageWifiTx, networkStatsPackageMobileRx, networkStatsPackageMobileTx;
    String packageName;
    int uid;
    String ipAddress = "", port = "";
    /**
     * Initialised when the class loads, then reset each time beginLoad returns without throwing.
     */
    public static long lastSuccessfulUpdate = System.currentTimeMillis();
    /**
     * Connection for the current load. beginLoad's finally block closes it, as does
     * closeConnection on the resume path.
     */
    private Connection conn = null;
    int instanceServiceCallCount = 0;
    /**
     * instanceNo is prefixed to every logMessage line.
     */
    int instanceNo = 0, instanceCount = 0;
    protected ResultSetWrapper rs;
    protected Statement st;
    protected String sql;
    long beforeDownload = 0;

    /**
     * These shared result sets are public static final, so the same objects are loaded here,
     * invalidated or cleared by the helpers below, and read from other classes. Loads call load(c)
     * for some sets and loadForSite(c, sitecode) for others.
     */
    public static final TaskOccurrencePrimeRS taskOccurrencePrimeRS = new TaskOccurrencePrimeRS();
    public static final AreaPrimeRS areaPrimeRS = new AreaPrimeRS();
    public static final AcceptConditionRS acceptConditionRS = new AcceptConditionRS();
    public static final AllergenRS allergenRS = new AllergenRS();
    public static final AreaRS areaRS = new AreaRS();
    public static final AreaTagRS areaTagRS = new AreaTagRS();
    public static final CategoryRS categoryRS = new CategoryRS();
    public static final ContainerTypeRS containerTypeRS = new ContainerTypeRS();
    public static final HandprobeActionRS handprobeActionRS = new HandprobeActionRS();
    public static final HandprobeCategoryRS handprobeCategoryRS = new HandprobeCategoryRS();
    public static final HandprobeRS handprobeRS = new HandprobeRS(false);
    public static final HandprobeNonContactRS handprobeNonContactRS = new HandprobeNonContactRS();
    public static final HandprobeProductRS handprobeProductRS = new HandprobeProductRS();
    public static final HandprobeReadingRS handprobeReadingRS = new HandprobeReadingRS();
    public static final IncidentCommentRS incidentCommentRS = new IncidentCommentRS();
    public static final IncidentRS incidentRS = new IncidentRS();
    public static final IncidentTypeRS incidentTypeRS = new IncidentTypeRS();
    public static final ProcedureRS procedureRS = new ProcedureRS();
    public static final UsersListRS usersListRS = new UsersListRS();
    public static final UsersListNoSiteRS usersListNoSiteRS = new UsersListNoSiteRS();
    public static final ProductAllergenRS productAllergenRS = new ProductAllergenRS();
    public static final ProductAllergenCardRS productAllergenCardRS = new ProductAllergenCardRS();
    /**
     * Two separate ProductRS instances, one constructed with a string argument and one without;
     * they are loaded and invalidated independently.
     */
    public static final ProductRS productFridgeRS = new ProductRS("Refrigeration Checks");
    public static final ProductRS productAll = new ProductRS();
    public static final PurchaseOrderRS purchaseOrderRS = new PurchaseOrderRS();
    public static final PurchaseOrderProductRS purchaseOrderProductRS = new PurchaseOrderProductRS();
    public static final RangeRS rangeRS = new RangeRS();
    public static final RejectReasonRS rejectReasonRS = new RejectReasonRS();
    public static final SeverityRS severityRS = new SeverityRS();
    public static final SupplierRS supplierRS = new SupplierRS();
    public static final SupplierCategoryRS supplierCategoryRS = new SupplierCategoryRS();
    public static final SupplierProductRS supplierProductRS = new SupplierProductRS();
    public static final TaskActionRS taskActionRS = new TaskActionRS();
    public static final ActionRS actionRS = new ActionRS();
    public static final IncidentActionRS incidentActionRS = new IncidentActionRS();
    public static final TopicsRS topicsRS = new TopicsRS();
    public static final UserRS userRS = new UserRS();
    public static final UserQualificationRS userQualificationRS = new UserQualificationRS();
    public static final BatchRS batchRS = new BatchRS();
    public static final ProductBatchRS productBatchRS = new ProductBatchRS();
    public static final SensorRS sensorRS = new SensorRS();
    public static final AlarmCurrentRS alarmCurrentRS = new AlarmCurrentRS();
    public static final AlarmPastRS alarmPastRS = new AlarmPastRS();

    /**
     * Each invalidate helper calls invalidate on a fixed group of the shared result sets. The
     * groups overlap, so a set such as taskOccurrencePrimeRS is reached from several helpers.
     */
    public static void invalidateUserCaches() {

        topicsRS.invalidate();
        userQualificationRS.invalidate();
        userRS.invalidate();
        usersListRS.invalidate();

    }

    /**
     * This group is also reached through invalidateReferenceCaches and invalidateProductCaches.
     */
    public static void invalidateSupplierCaches( ) {

        supplierRS.invalidate();
        supplierProductRS.invalidate();
        supplierCategoryRS.invalidate();

    }

    /**
     * Starts with the area-task group, so taskOccurrencePrimeRS, areaPrimeRS and areaRS are
     * covered as well as the sets listed here.
     */
    public static void invalidateCheckCaches( ) {
        invalidateAreaTaskCaches();

        procedureRS.invalidate();
        handprobeRS.invalidate();
        handprobeNonContactRS.invalidate();
        categoryRS.invalidate();
        handprobeProductRS.invalidate();
        productFridgeRS.invalidate();

        productAll.invalidate();
        rangeRS.invalidate();
        handprobeActionRS.invalidate();
        taskActionRS.invalidate();
        actionRS.invalidate();
    }

    /**
     * Returns true when InternetChecker reports no network. With the flag true it also records
     * NOT_CONNECTED with FAILED_NETWORK_AVAILABILITY and releases inProgress, because the
     * full-sync path acquires that flag before checking. The resume path passes false because it
     * never holds the flag.
     */
    private boolean checkNetworkUnavailable(boolean updateStateOnNetUnavailable) {

        boolean netUnavailable = !(new InternetChecker(this).isNetworkAvailable());
        if (netUnavailable) {
            if (updateStateOnNetUnavailable) {
                updateState(State.NOT_CONNECTED, LastAttemptStatus.FAILED_NETWORK_AVAILABILITY);
                inProgress.set(false);
            }
        }
        return netUnavailable;
    }

    /**
     * Connection phase as broadcast by beginLoad: CONNECTING before the connection is opened,
     * CONNECTED once it is open, and NOT_CONNECTED after the load completes or fails.
     */
    public enum State {
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Outcome of the latest attempt. updateState sets it from checkNetworkUnavailable, from
     * beginLoad's catch block, or to COMPLETED after a full sync succeeds.
     */
    public enum LastAttemptStatus {
        NOT_ATTEMPTED,
        COMPLETED,
        FAILED_NETWORK_AVAILABILITY,
        FAILED_NETWORK_SPEED,
        FAILED_SOCKET,
        FAILED_AUTH,
        FAILED_SET_TENANT,
        FAILED_OTHER
    }

    /**
     * Maps each constant to a fixed label. The default branch gives ret a definite value and
     * labels any constant not listed. A null argument throws NullPointerException at the switch.
     */
    public static String attemptStatusToString(LastAttemptStatus lastAttemptStatus) {
        String ret;
        switch (lastAttemptStatus) {
            case COMPLETED:
                ret = "Completed";
                break;
            case FAILED_AUTH:
                ret = "Failed_Auth";
                break;
            case FAILED_NETWORK_AVAILABILITY:
                ret = "Failed_NetworkAvailability";
                break;
            case FAILED_NETWORK_SPEED:
                ret = "Failed_NetworkSpeed";
                break;
            case FAILED_OTHER:
                ret = "Failed_Other";
                break;
            case FAILED_SET_TENANT:
                ret = "Failed_SetTenant";
                break;
            case FAILED_SOCKET:
                ret = "Failed_Socket";
                break;
            case NOT_ATTEMPTED:
                ret = "NotAttempted";
                break;
            default:
                ret = "Unknown";
                break;
        }
        return ret;
    }

    /**
     * Runs from loadFullSync when the daily refresh is due or the first-time flag is set. It
     * combines the sensor, reference and check groups with individually named sets, so some sets
     * are invalidated more than once in one call.
     */
    public static void invalidateAllCaches( ) {
        LogUtils.debug("BaseTaskService Full Sync invalidateAll() called");

        invalidateSensorCaches();
        areaRS.invalidate();
        areaTagRS.invalidate();
        containerTypeRS.invalidate();
        handprobeCategoryRS.invalidate();
        handprobeProductRS.invalidate();
        handprobeReadingRS.invalidate();
        purchaseOrderRS.invalidate();
        purchaseOrderProductRS.invalidate();

        invalidateReferenceCaches();
        userRS.invalidate();
        batchRS.invalidate();
        productBatchRS.invalidate();

        usersListRS.invalidate();
        usersListNoSiteRS.invalidate();

        invalidateCheckCaches();
    }

    /**
     * The area-tag and area-prime sets are invalidated together.
     */
    public static void invalidateAreaTagCaches( ) {
        areaTagRS.invalidate();
        areaPrimeRS.invalidate();
    }

    public static void invalidateAllergenCaches( ) {
        allergenRS.invalidate();
        productAllergenRS.invalidate();
        productAllergenCardRS.invalidate();
    }

    /**
     * The task group pairs task occurrences with procedures. invalidateTaskOccurrenceCaches below
     * touches only the occurrences.
     */
    public static void invalidateTaskCaches( ) {
        taskOccurrencePrimeRS.invalidate();
        procedureRS.invalidate();
    }

    public static void invalidateTaskOccurrenceCaches( ) {
        taskOccurrencePrimeRS.invalidate();
    }

    public static void invalidateAreaTaskCaches( ) {
        taskOccurrencePrimeRS.invalidate();
        areaPrimeRS.invalidate();
        areaRS.invalidate();
    }

    /**
     * Private group made of the supplier group plus the handprobe, accept-condition and
     * reject-reason sets. Only invalidateAllCaches and loadOnResumeData use it.
     */
    private static void invalidateReferenceCaches( ) {
        invalidateSupplierCaches();
        handprobeRS.invalidate();
        handprobeNonContactRS.invalidate();
        acceptConditionRS.invalidate();
        rejectReasonRS.invalidate();
    }

    public static void invalidateSensorCaches( ) {
        sensorRS.invalidate();
        alarmCurrentRS.invalidate();
        alarmPastRS.invalidate();
    }

    /**
     * The incident group has only incidents and comments. invalidateIncidentDetailCaches adds
     * areas, actions, types and severities.
     */
    public static void invalidateIncidentCaches( ) {
        incidentRS.invalidate();
        incidentCommentRS.invalidate();
    }

    public static void invalidateIncidentDetailCaches( ) {
        areaRS.invalidate();
        incidentRS.invalidate();
        incidentCommentRS.invalidate();
        incidentActionRS.invalidate();
        incidentTypeRS.invalidate();
        severityRS.invalidate();
    }

    /**
     * onHandleIntent calls this when the daily refresh is due. It also pulls in the supplier
     * group.
     */
    public static void invalidateProductCaches( ) {
        productFridgeRS.invalidate();
        productAllergenRS.invalidate();
        handprobeActionRS.invalidate();
        actionRS.invalidate();
        invalidateSupplierCaches();
    }

    public static void invalidateHandprobeCaches( ) {
        handprobeRS.invalidate();
        handprobeNonContactRS.invalidate();
    }

    public static void invalidateHandprobeReadingCaches( ) {
        handprobeReadingRS.invalidate();
    }

    public static void invalidateProductAllergenCardCaches( ) {
        productAllergenCardRS.invalidate();
    }

    /**
     * Task occurrences together with the whole sensor group.
     */
    public static void invalidateSensorTaskCaches( ) {
        taskOccurrencePrimeRS.invalidate();
        sensorRS.invalidate();
        alarmCurrentRS.invalidate();
        alarmPastRS.invalidate();
    }

    /**
     * Each of the three loadForSite calls uses the static sitecode, and its result is published
     * only when the call returns true. Sensors go to the application's equipment list, current
     * alarms go through postAlarmEvents, and past alarms go to the application's past list. An
     * SQLException propagates to the caller.
     */
    public static void loadAlarmData(Connection c) throws SQLException {
        if (sensorRS.loadForSite(c, sitecode)) {
            MonikaApplication.Companion.setListaEquipmentMonitoring(sensorRS.getItems());
        }
        if (alarmCurrentRS.loadForSite(c, sitecode)) {
            postAlarmEvents();
        }
        if (alarmPastRS.loadForSite(c, sitecode)) {
            postPastAlarmEvents();
        }

    }

    /**
     * Resume-path reload on a fresh connection with the tenant set. The sensor and reference
     * groups are invalidated before loadAlarmData and loadSupplierData run on them. The check
     * group is invalidated just before loadSiteData.
     */
    private void loadOnResumeData() throws SQLException {
        try {
            conn = openConnection();
            DbSetTenant.setTenant(conn);

            // sitecode has to be refreshed before any loadForSite call below, because they all
            // read the static field.
            sitecode = getUserCode();
            LogUtils.debug("logUsage BaseTaskService loadOnStartData() called");
            invalidateSensorCaches();
            invalidateReferenceCaches();

            loadAlarmData(conn);
            loadSupplierData(conn);
            invalidateCheckCaches();
            loadSiteData(conn);

            logMessage("[ load service data successfully on resume");

        } catch (SQLException e) {
            logMessage("[ loadOnResumeData ] caught exception SQLException");
            ServiceUtil.setLoadResume(false);
            closeConnection();
            stopSelf();

        } finally {
            logMessage("[ loadOnResumeData ] cleaning up..");

            // Persists everything loadSiteData staged, such as "jsonPrimeArea", "ListaProcedure",
            // "jsonPrimeTasks" and "ContTask". This relies on the static editor set by an earlier
            // full sync.
            editor.commit();
            ServiceUtil.setLoadResume(false);
            closeConnection();
            stopSelf();


        }
    }

    /**
     * Static entry point for callers that already hold a connection: it loads alarm data first and
     * reminder tasks second, both filtered by the static sitecode.
     */
    public static void checkAlarms(Connection c) throws SQLException {
        LogUtils.debug("logUsage BaseTaskService Check Alarms loadReminderTaskEquipmentAlarm() called");
        loadAlarmData(c);
        loadReminderTasks(c);
    }

    /**
     * updateTaskReminders runs only when the task-occurrence load returns true, so the cached
     * counts and the popup event follow a reported load.
     */
    private static void loadReminderTasks(Connection c) throws SQLException {
        if (taskOccurrencePrimeRS.loadForSite(c, sitecode)) {
            updateTaskReminders();
        }

    }

    /**
     * Publishes current alarms to the application, then counts those with an empty acknowledging
     * user name and those with an empty actioning user name. Example: three alarms, one
     * acknowledged and actioned and one only acknowledged, give unacknowledged 1 and unactioned 2.
     * Both counts are stored on BaseMainActivity.
     */
    protected static void postAlarmEvents() {

        MonikaApplication.Companion.setListaCurrentAlarms(alarmCurrentRS.getItems());
        int unactionedAlerts = 0;
        int unacknowledgedAlerts = 0;

        for (ListIterator<SensorReading2> iterator = MonikaApplication.Companion.getListaCurrentAlarms().listIterator(); iterator.hasNext(); ) {
            SensorReading2 sensorReading = iterator.next();
            if (sensorReading.getAckUserFullName().equals("")) {
                unacknowledgedAlerts++;
            }
            if (sensorReading.getActionUserFullName().equals("")) {
                unactionedAlerts++;
            }
        }
        BaseMainActivity.alarmUnackned = unacknowledgedAlerts;
        BaseMainActivity.alarmUnacted = unactionedAlerts;


        // A positive count posts a popup event only if the matching preference is true; an unset
        // preference counts as true. A zero count always posts the matching "No…" event, whatever
        // the preference says.
        if (unacknowledgedAlerts > 0) {
            if (PrefManager.getInstance().getBoolean("unacknowledgedPopup", true)) {
                MonikaApplication.Companion.getInstance().getBus().post(new Events.AlertsPopupEvent());
            }
        } else if (unacknowledgedAlerts == 0) {
            MonikaApplication.Companion.getInstance().getBus().post(new Events.NoAlertsPopupEvent());
        }

        if (unactionedAlerts > 0) {
            if (PrefManager.getInstance().getBoolean("unactionedPopup", true)) {
                MonikaApplication.Companion.getInstance().getBus().post(new Events.UnactionAlertEvent());
            }
        } else if (unactionedAlerts == 0) {
            MonikaApplication.Companion.getInstance().getBus().post(new Events.NoUnactionAlertEvent());
        }
    }

    protected static void postPastAlarmEvents() {
        MonikaApplication.Companion.setListaPastAlarms(alarmPastRS.getItems());
    }

    /**
     * Stages the total number of occurrences under "jsonPrimeTasks", then counts the critical and
     * new ones. Example: five occurrences of which two are critical and new give contTask 2 and a
     * RemindersPopupEvent, unless "newTasksPopup" is false. Both values are only staged on the
     * static editor until a commit.
     */
    public static void updateTaskReminders() {
        TaskAndInstructionObject taskAndInstructionObject;
        putIntCache("jsonPrimeTasks",taskOccurrencePrimeRS.getItems().size());
        ListIterator<TaskAndInstructionObject> iterator = taskOccurrencePrimeRS.getItems().listIterator();
        contTask = 0;
        while (iterator.hasNext()) {
            taskAndInstructionObject = iterator.next();
            if (taskAndInstructionObject.getCritical() && taskAndInstructionObject.isNew()) {
                contTask++;
            }
        }

        if (contTask > 0) {
            if (PrefManager.getInstance().getBoolean("newTasksPopup", true)) {
                MonikaApplication.Companion.getInstance().getBus().post(new Events.RemindersPopupEvent());
            }
        }

        putIntCache("ContTask", contTask);
    }

    /**
     * The reset helpers call clear on their groups. resetSiteObjects finishes by resetting the
     * incident and alarm groups as well.
     */
    public static void resetAlarmObjects() {
        sensorRS.clear();
        alarmCurrentRS.clear();
        alarmPastRS.clear();
    }

    public static void resetIncidentObjects() {
        areaRS.clear();
        incidentCommentRS.clear();
        incidentRS.clear();
        incidentTypeRS.clear();
    }

    public static void resetSiteObjects() {
        LogUtils.debug("BaseTaskService [ resetSiteObjects ]");
        areaTagRS.clear();
        categoryRS.clear();
        handprobeActionRS.clear();
        handprobeCategoryRS.clear();
        handprobeRS.clear();
        handprobeNonContactRS.clear();
        handprobeProductRS.clear();
        handprobeReadingRS.clear();
        productFridgeRS.clear();
        productAll.clear();
        purchaseOrderRS.clear();
        purchaseOrderProductRS.clear();

        supplierRS.clear();

        usersListNoSiteRS.clear();
        usersListRS.clear();
        taskOccurrencePrimeRS.clear();
        areaPrimeRS.clear();

        actionRS.clear();

        resetIncidentObjects();
        resetAlarmObjects();
    }

    /**
     * The static state is stored before sending, so getState agrees with the broadcast. The intent
     * carries whatever lastAttemptStatus is current at this moment.
     */
    private void broadcastState(State state) {
        BaseTaskService.state = state;

        Intent intent = new Intent();
        intent.setAction("TaskServiceStateChanged");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(MESSAGE_STATE, state);
        intent.putExtra(MESSAGE_LAST_ATTEMPT_STATUS, lastAttemptStatus);
        sendBroadcast(intent);
    }

    /**
     * The reason is assigned before broadcastState runs, so the broadcast carries the new status
     * along with the new state.
     */
    private void updateState(State state, LastAttemptStatus reason) {
        BaseTaskService.lastAttemptStatus = reason;
        broadcastState(state);
    }

    public static String stateToString(State state) {
        String ret;
        switch (state) {
            case NOT_CONNECTED:
                ret = "NotConnected";
                break;
            case CONNECTING:
                ret = "Connecting";
                break;
            case CONNECTED:
                ret = "Connected";
                break;
            default:
                ret = "Unknown";
                break;
        }
        return ret;
    }

    /**
     * Static counterpart of writeIntCache for the static helpers. It logs through LogUtils because
     * no instance is available for logMessage. The value is only staged until a commit.
     */
    protected static void putIntCache( String elementName, int value) {
        LogUtils.debug("[ writeCache ]: elementName = " + elementName + " value = " + value);
        editor.putInt(elementName, value);
    }

    /**
     * Closes the connection only when it is non-null. The log text names loadOnResumeData because
     * that method is its only caller.
     */
    private void closeConnection() throws SQLException {
        if (conn != null) {
            conn.close();
        } else {
            logMessage("[ loadOnResumeData ] connection was null, nothing to do.");
        }
    }

    /**
     * Stats are collected only when the usage-stats permission check passes and the API level is
     * at least M (23); otherwise nothing is read. The helper is built with the package's UID from
     * PackageManagerHelper.
     */
    private void collectNetworkStats() {
        if (hasUsageStatsPermission()) {

            int tempPackageId = PackageManagerHelper.getPackageUid(this, packageName);

            /*
             * Read stats from NetworkStatsManager if Android version is Marshmallow or newer
             */
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkStatsManager networkStatsManager = (NetworkStatsManager) getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
                NetworkStatsHelper networkStatsHelper = new NetworkStatsHelper(networkStatsManager, tempPackageId);

                collectAllNetworkStats(networkStatsHelper);
                collectPackageNetworkStats(networkStatsHelper);
            }

        }
    }

    /**
     * Each byte count is divided by 1024 with integer division. Example: 5,243,000 bytes becomes
     * 5120 KB. The Rx total is the sum of the already divided mobile and Wi-Fi figures. On a
     * SecurityException the fields assigned before the throw keep their new values.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void collectAllNetworkStats(NetworkStatsHelper networkStatsHelper) {

        try {

            networkStatsAllMobileRx = (networkStatsHelper.getMobileRxBytes(this) / 1024);
            networkStatsAllWifiRx = (networkStatsHelper.getWifiMonthlyRxBytes() / 1024);
            networkStatsAllRx = networkStatsAllMobileRx + networkStatsAllWifiRx;
            networkStatsAllMobileTx = (networkStatsHelper.getMobileTxBytes(this) / 1024);
            networkStatsAllWifiTx = (networkStatsHelper.getWifiMonthlyTxBytes() / 1024);
            networkStatsAllTx = networkStatsAllMobileTx + networkStatsAllWifiTx;

            // The Tx total is recomputed by summing raw bytes before dividing, so it can differ
            // from the sum of the divided parts. Example: 1536 mobile bytes and 1536 Wi-Fi bytes
            // give parts 1 + 1 but a total of 3072 / 1024 = 3.
            networkStatsAllTx = (networkStatsHelper.getMobileTxBytes(this) + networkStatsHelper.getWifiMonthlyTxBytes()) / 1024;
        } catch (SecurityException e) {
            LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Per-application counterparts, using the UID the helper was built with. They are converted to
     * kilobytes the same way.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void collectPackageNetworkStats(NetworkStatsHelper networkStatsHelper) {

        try {

            networkStatsPackageMobileRx = (networkStatsHelper.getMobileRxBytesForUid(this) / 1024);
            networkStatsPackageWifiRx = (networkStatsHelper.getWifiRxBytesForUid() / 1024);
            networkStatsPackageMobileTx = (networkStatsHelper.getMobileTxBytesForUid(this) / 1024);
            networkStatsPackageWifiTx = (networkStatsHelper.getWifiTxBytesForUid() / 1024);
        } catch (SecurityException e) {
            LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Both load paths go through this single method for their connection.
     */
    private Connection openConnection() throws SQLException {
        return DbConnectionFactory.openConnectionFromPreferences();
    }

    public static LastAttemptStatus getLastAttemptStatus() {
        return lastAttemptStatus;
    }

    public static State getState() {
        return state;
    }

    /**
     * Broadcasts CONNECTING, opens the connection, broadcasts CONNECTED, sets the tenant and runs
     * loadFullSync. On success it records COMPLETED with NOT_CONNECTED.
     */
    protected void beginLoad() throws SQLException {
        broadcastState(State.CONNECTING);
        try {
            conn = openConnection();
            broadcastState(State.CONNECTED);
            DbSetTenant.setTenant(conn);
            loadFullSync(conn);
            updateState(State.NOT_CONNECTED, LastAttemptStatus.COMPLETED);
        } catch (SQLException e) {
            logMessage("[ loadBegin ] caught exception SQLException");

            // The interpreter classifies the failure: a connection failure maps to FAILED_SOCKET
            // and an authentication failure maps to FAILED_AUTH.
            SQLExceptionInterpretter interpretter = new SQLExceptionInterpretter(e);
            if (interpretter.hasConnectionFailure()) {
                updateState(State.NOT_CONNECTED, LastAttemptStatus.FAILED_SOCKET);
            } else if (interpretter.isAuthenticationFailure()) {
                updateState(State.NOT_CONNECTED, LastAttemptStatus.FAILED_AUTH);
            } else {
                // A state of CONNECTED means openConnection succeeded, so the error came from
                // setTenant or from inside loadFullSync. Both cases are reported as
                // FAILED_SET_TENANT; anything earlier is FAILED_OTHER.
                if (state == State.CONNECTED) {
                    updateState(State.NOT_CONNECTED, LastAttemptStatus.FAILED_SET_TENANT);
                } else {
                    updateState(State.NOT_CONNECTED, LastAttemptStatus.FAILED_OTHER);
                }
            }
            // Rethrowing makes onHandleIntent skip the data-loaded broadcast and the
            // lastSuccessfulUpdate stamp.
            throw e;
        } finally {

            logMessage("[ loadBegin ] cleaning up..");
            // The staged cache writes are committed only on this non-null branch, together with
            // closing the connection.
            if (conn != null) {
                conn.close();
                editor.commit();
            } else {
                logMessage("[ loadBegin ] connection was null, nothing to do.");
            }
        }
    }

    /**
     * Supplier and reference data: some sets load without a site and others load for the static
     * sitecode.
     */
    protected void loadSupplierData(Connection c) throws SQLException {
        supplierRS.load(c);
        supplierProductRS.loadForSite(c, sitecode);
        acceptConditionRS.load(c);
        rejectReasonRS.load(c);
        handprobeRS.loadForSite(c, sitecode);
        handprobeNonContactRS.loadForSite(c, sitecode);
    }

    /**
     * Reminder tasks load first. Area-prime and procedure items are serialized into preferences
     * only when their loads return true.
     */
    protected void loadSiteData(Connection c) throws SQLException {
        loadReminderTasks(c);
        if (areaPrimeRS.loadForSite(c, sitecode)) {
            writeResultSetCache("jsonPrimeArea", areaPrimeRS);
        }
        if (procedureRS.load(c)) {
            writeResultSetCache("ListaProcedure", procedureRS);
        }
        handprobeRS.loadForSite(c, sitecode);
        handprobeNonContactRS.loadForSite(c, sitecode);
        categoryRS.load(c);
        // When the product load returns true, categories are invalidated and reloaded so they
        // follow the products for the same site.
        if (handprobeProductRS.loadForSite(c, sitecode)) {
            handprobeCategoryRS.invalidate();
            handprobeCategoryRS.loadForSite(c, sitecode);
        }
        productFridgeRS.load(c);
        productAll.load(c);
        rangeRS.load(c);
        handprobeActionRS.loadForSite(c, sitecode);
        taskActionRS.load(c);
        actionRS.load(c);
    }

    /**
     * Returns without doing anything when given no connection. Otherwise it reads the user code
     * into sitecode before any site load. It invalidates every group when the daily refresh is due
     * or on first run, then loads site, supplier and alarm data followed by the remaining sets.
     */
    protected void loadFullSync(Connection c) throws SQLException {
        if (c == null) {
            return;
        }
        String currentUsercode = getUserCode();
        sitecode = currentUsercode;
        LogUtils.debug("logUsage BaseTaskService Full Sync load() called");


        // once a day or on first run, invalidate all the caches
        if (isDailyRefreshDue() || BaseMainActivity.isFirstTime ) {
            invalidateAllCaches();
        }

        loadSiteData(c);
        loadSupplierData(c);

        loadAlarmData(c );
        containerTypeRS.load(c);
        // The batch and product-batch sets are kept in step. If product batches report true,
        // batches are invalidated and reloaded. Otherwise, if batches report true, product batches
        // are invalidated and reloaded.
        if (productBatchRS.loadForSite(c, currentUsercode)) {
            batchRS.invalidate();
            batchRS.load(c);
        } else {
            if (batchRS.load(c)) {
                productBatchRS.invalidate();
                productBatchRS.loadForSite(c, currentUsercode);
            }
        }
        supplierRS.load(c);
        userRS.load(c);
        usersListRS.loadForSite(c, currentUsercode);
        // The users list is serialized under "UsersListRS" on every full sync, whatever its load
        // returned.
        writeResultSetCache("UsersListRS", usersListRS);
        usersListNoSiteRS.load(c);
        areaTagRS.loadForSite(c, currentUsercode);
        handprobeReadingRS.loadForSite(c, currentUsercode);

        // load purchase order data
        purchaseOrderRS.loadForSite(c, currentUsercode);
        purchaseOrderProductRS.loadForSite(c, currentUsercode);
    }

    /**
     * Each line is prefixed with the runtime class's simple name, so a subclass shows its own
     * name, then "!" and the instance number.
     */
    protected void logMessage(String message) {
        LogUtils.debug(this.getClass().getSimpleName() + "!" + instanceNo + " " + message);
    }

    /**
     * The threshold is 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int. On first run the
     * stored value defaults to 0, so now − 0 exceeds the threshold and the method returns true.
     */
    public boolean isDailyRefreshDue() {
        long time = preferences.getLong("ONCE_A_DAY", 0);
        long now = System.currentTimeMillis();

        if ((now - time) >= 24 * 60 * 60 * 1000) {
            // The new stamp is only staged on the shared editor and persisted by the next commit.
            SharedPreferences.Editor edit = editor;
            // Until that commit, a second call in the same run also returns true, so loadFullSync
            // still sees the refresh as due after onHandleIntent has checked.
            edit.putLong("ONCE_A_DAY", now);
            return true;
        }
        return false;
    }

    /**
     * Instance version of putIntCache; it logs through logMessage and only stages the value.
     */
    protected void writeIntCache( String elementName, int value) {
        logMessage("[ writeCache ]: elementName = " + elementName + " value = " + value);
        editor.putInt(elementName, value);
    }

    /**
     * Stages the Gson JSON of the result set's items under the given key. The items are serialized
     * a second time for the log line, so the whole payload also appears in the debug log.
     */
    protected void writeResultSetCache(String elementName, ObjectResultSet objectResultSet) {
        logMessage("[ writeCache ]: elementName = " + elementName + " objectResultSetClass = " + objectResultSet.getClass().getSimpleName() + " count = " + objectResultSet.size());
        editor.putString(elementName, new Gson().toJson(objectResultSet.getItems()));
        logMessage("[ writeCache ]: data = " + new Gson().toJson(objectResultSet.getItems()));
    }

    /**
     * Gson serializes the raw list, so an empty list is stored as "[]".
     */
    protected void writeListCache( String elementName, List list) {
        logMessage("[ writeCache ]: elementName = " + elementName);
        editor.putString(elementName, new Gson().toJson(list));
    }

    /**
     * Returns an empty string when "userCode" has never been saved, and that empty value then
     * becomes sitecode.
     */
    String getUserCode( ) {
        return preferences.getString("userCode", "");
    }

    /**
     * Any result other than PERMISSION_DENIED counts as granted.
     */
    private boolean hasUsageStatsPermission() {

        return ContextCompat.checkSelfPermission(this, Manifest.permission.PACKAGE_USAGE_STATS) != PackageManager.PERMISSION_DENIED;

    }

    /**
     * IntentService requires a name for its worker thread; an empty one is passed here.
     */
    public BaseTaskService() {
        super("");

        instanceNo = ++instanceCount;

        logMessage("[ CONSTRUCT ] : InstanceCount = " + instanceCount);
    }

    /**
     * Assigns the static preferences from the application context. The IP address and port fall
     * back to the DBAdmin defaults and are kept only in this instance's fields.
     */
    protected void loadServerSettings( ) {
        preferences = PreferenceManager.getDefaultSharedPreferences(MonikaApplication.instance.getApplicationContext());
        ipAddress = preferences.getString("IPAddress", DBAdmin.defaultIp);
        port = preferences.getString("Port", DBAdmin.defaultPort);


    }

    /**
     * The first call in a process stages an empty JSON list or a zero for each listed key through
     * the static editor. onHandleIntent assigns that editor just before calling, and the same
     * commits as the rest of the cache persist these entries.
     */
    public void initSharedPrefsCache(SharedPreferences.Editor editor) {
        boolean alreadyInitialised = sharedPrefsInitialised.getAndSet(true);
        if (!alreadyInitialised) {
            // force writing of the correct type onto the cache.
            List l = new ArrayList();
            writeListCache("AcceptCondition", l);
            writeListCache("ListAllergensName", l);
            writeListCache("jsonContainerType", l);
            writeListCache("ListIncidentType", l);
            writeListCache("RejectReason", l);
            writeListCache("ListSeverity", l);
            writeListCache("ListCatAll", l);
            writeListCache("ListaProcedure", l);
            writeListCache("ListFridge", l);
            writeListCache("ListProductAllerge", l);
            writeListCache("ListAllergens", l);
            writeListCache("ListaProcess", l);
            writeListCache("ListSupplier", l);
            writeListCache("SupplierProduct", l);
            writeListCache("SupplierCategory", l);
            writeListCache("ListActionTask", l);
            writeListCache("ListActionIncident", l);
            writeListCache("Topics", l);
            writeListCache("UserQual", l);
            writeListCache("ListUserQualify", l);
            writeListCache("ListArea", l);
            writeListCache("ListAreaRfid", l);
            writeListCache("ActionList", l);
            writeListCache("ListProbe", l);
            writeListCache("ListNoContact", l);
            writeListCache("CategoryList", l);
            writeListCache("ProductList", l);
            writeListCache("jsonlistReportHandprobe", l);
            writeListCache("IncidentList", l);
            writeListCache("ListCommentOccurrences", l);
            writeListCache("ListCleaningSchedule", l);
            writeListCache("ListaClosing", l);
            writeIntCache("ContClosing", 0);
            writeListCache("jsonRefrigeration", l);
            writeListCache("ListaOpening", l);
            writeIntCache("ContOpening", 0);
            writeListCache("ListaTask", l);
            writeListCache("jsonOrderPurchase", l);
            writeListCache("jsonReportDelivery", l);
            writeIntCache("ContSuccessOpening",0);
            writeIntCache("ContSuccessClosing",0);
            writeListCache("UsersList",l);
        }
    }

    /*
     Handles a service request: either an on-resume load or a full sync
     with metrics and traffic logging.
    */
    @Override
    protected void onHandleIntent(Intent intent) {

        // The suspension check comes before both paths, so while sync is suspended no request does
        // any work.
        if ( PrefManager.getInstance().isSyncSuspended() ) return;

        // The resume path is chosen when the "keyOnResumeLoad" extra is present; its value is
        // never read.
        if (intent != null && intent.hasExtra("keyOnResumeLoad")) {

            try {

                // The network is checked without updating state, and the load-resume flag is
                // cleared before returning.
                if (checkNetworkUnavailable(false)) {
                    ServiceUtil.setLoadResume(false);
                    return;
                }

                // This path reads the static preferences and writes through the static editor (via
                // loadSiteData). Only the full-sync path assigns both, so one full sync must have
                // run first. loadOnResumeData commits what it stages.
                loadOnResumeData();

            } catch (SQLException e) {
                LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
            }
            return;
        }

        instanceServiceCallCount++;

        logMessage("#################################################################");
        logMessage("Task Service called, inside onHandleIntent, inProgress=" + inProgress);

        logMessage("Instance service call count=" + instanceServiceCallCount);

        // compareAndSet acquires the flag atomically, so if a full sync is already running
        // anywhere in the process this request leaves without touching state.
        boolean alreadyInProgress = !inProgress.compareAndSet(false, true);

        if (alreadyInProgress) {
            logMessage("[ onHandleIntent ] Already in progress, exiting.");
            return;
        }

        taskServiceTime = System.currentTimeMillis();

        // preferences must be assigned here, before the network check and before the editor is
        // created from it further down.
        loadServerSettings();
        callCount++;

        if (checkNetworkUnavailable(true)) {
            return;
        }

        packageName = getPackageName();
        logMessage("package name: " + packageName);


        // This process's UID is used for the per-application TrafficStats reads taken before and
        // after the load.
        uid = android.os.Process.myUid();

        Date d0 = new Date();

        contTask = 0;

        logMessage("Task Service");

        // permit all policies so that DB and network operations are allowed
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        // Each full sync replaces the shared static editor with a new one, which every later
        // staged write in this run goes through.
        editor = preferences.edit();
        initSharedPrefsCache(editor);

        // Once a day, product caches are invalidated and traffic statistics are collected for the
        // current instance.
        if (isDailyRefreshDue()) {
            invalidateProductCaches();

            collectNetworkStats();
        }


        //data for total device
        long dataBeforeTotalAppDown = TrafficStats.getTotalRxBytes();
        long dataBeforeTotalAppUp = TrafficStats.getTotalTxBytes();

        //data for mobile network
        long dataMonoMobileUp = TrafficStats.getMobileTxBytes();
        long dataMonoMobileDown = TrafficStats.getMobileRxBytes();

        logMessage("Task Service Data ( bytes )TOTAL before download : " + (dataBeforeTotalAppDown) / 1024);
        logMessage("Task Service Data ( bytes )TOTAL before upload : " + (dataBeforeTotalAppUp) / 1024);

        long monoUploadData = TrafficStats.getUidTxBytes(uid);
        long monoDownloadData = TrafficStats.getUidRxBytes(uid);

        logMessage("Task Service Data ( bytes )Mono before download : " + (monoDownloadData) / 1024);
        logMessage("Task Service Data ( bytes )Mono before upload : " + (monoUploadData) / 1024);

        // Download bytes from the application's traffic counter are stored in beforeDownload at
        // this point.
        beforeDownload = ((MonikaApplication) getApplicationContext()).getTrafficCop().getDownloadBytes();

        try {
            // Success sends "TaskServiceDataLoaded", stamps lastSuccessfulUpdate and stops the
            // service. Any SQLException skips all three.
            beginLoad();
            logMessage("Sending data-loaded broadcast..");
            Intent dataLoadedIntent = new Intent();
            dataLoadedIntent.setAction("TaskServiceDataLoaded");
            dataLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(dataLoadedIntent);
            lastSuccessfulUpdate = System.currentTimeMillis();

            stopSelf();
        } catch (SQLException e) {
            LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
            inProgress.set(false);
            broadcastState(State.NOT_CONNECTED);
        } finally {
            // The flag is always released here, so the next request can start a sync even after a
            // failure.
            inProgress.set(false);
            Date d1 = new Date();
            // Duration is end minus start in milliseconds. Example: a 1200 ms run against a stored
            // maximum of 900 raises the maximum to 1200.
            Metrics.taskServiceDuration = d1.getTime() - d0.getTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

            Metrics.taskServiceLastUpdate = dateFormat.format(d1);
            Metrics.taskServiceRunning = false;
            Metrics.taskServiceCounter++;
            if (Metrics.taskServiceDuration > Metrics.taskServiceMaxDuration) {
                Metrics.taskServiceMaxDuration = Metrics.taskServiceDuration;
            }

            logMessage("Task Service last update : " + Metrics.taskServiceLastUpdate);
            logMessage("Task Service took : " + Metrics.taskServiceDuration + "ms");
            logMessage("Task Service took (max) : " + Metrics.taskServiceMaxDuration + "ms");
            logMessage("Task Service called : " + Metrics.taskServiceCounter + " times");

            long dataAfterTotalAppDown = TrafficStats.getTotalRxBytes();
            long dataAfterTotalAppUp = TrafficStats.getTotalTxBytes();

            logMessage("Task Service Data downloaded : " + (dataAfterTotalAppDown - dataBeforeTotalAppDown) / 1024 + " KB");
            logMessage("Task Service Data uploaded : " + (dataAfterTotalAppUp - dataBeforeTotalAppUp) / 1024 + " KB");
            // Device-wide download plus upload delta in KB. Example: 3,145,728 bytes down and
            // 1,048,576 bytes up give 4,194,304 / 1024 = 4096.
            long TotalAppData = ((dataAfterTotalAppDown - dataBeforeTotalAppDown) + (dataAfterTotalAppUp - dataBeforeTotalAppUp)) / 1024;
            logMessage("Task Service Data TOTAL  : " + TotalAppData + " KB");
            // The KB figure is added to the running total stored under "TotalTaskServiceData",
            // which accumulates across runs.
            long dataTotalTaskService = preferences.getLong("TotalTaskServiceData", 0);
            // This put is staged after beginLoad has already committed the editor, so it is
            // committed here.
            editor.putLong("TotalTaskServiceData", dataTotalTaskService + TotalAppData);
            editor.commit();


            long monoUploadDataAfter = TrafficStats.getUidTxBytes(uid);
            long monoDownloadDataAfter = TrafficStats.getUidRxBytes(uid);

            logMessage("Task Service Data downloaded : " + ((monoDownloadDataAfter - monoDownloadData) / 1024) + " KB");
            logMessage("Task Service Data uploaded : " + ((monoUploadDataAfter - monoUploadData) / 1024) + " KB");

            long mobileUploadData = TrafficStats.getMobileTxBytes();
            long mobileDownloadData = TrafficStats.getMobileRxBytes();

            logMessage("Task Service Mobile Data downloaded : " + (mobileDownloadData - dataMonoMobileDown) / 1024 + " KB");
            logMessage("Task Service Mobile Data uploaded : " + (mobileUploadData - dataMonoMobileUp) / 1024 + " KB");

            // The Wi-Fi figure is derived as the device-wide delta minus the mobile delta.
            // Example: 3,145,728 bytes in total and 1,048,576 on mobile leave 2,097,152 bytes,
            // logged as 2048 KB.
            logMessage("Task Service Wifi Data downloaded : " + ((dataAfterTotalAppDown - dataBeforeTotalAppDown) - (mobileDownloadData - dataMonoMobileDown)) / 1024 + " KB");
            logMessage("Task Service Wifi Data uploaded : " + ((dataAfterTotalAppUp - dataBeforeTotalAppUp) - (mobileUploadData - dataMonoMobileUp)) / 1024 + " KB");

        }

    }

}
