/*
 * Holds the app's shared text constants: intent, preference and broadcast keys, log and user
 * messages, SQL fragments, timing numbers, date patterns, regional paths and Bluetooth action
 * names. It also holds a few non-final static fields, such as a logout timer and service and
 * connection flags, whose values any code in the same process can change. One helper builds date
 * formatters from pattern strings like the ones kept here. The private constructor stops
 * instances, so every member is reached statically.
 */
package com.quadarix.app.mono.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;

public class Constants {

    public static final String UNIVERSAL_VERSION = "UniversalVersion";
    public static final String WOOLWORTH_VERSION = "WoolWorthVersion";
    /**
     * Both start-up messages share the same bracketed prefix, so filtering logs on that prefix
     * matches either the background case or the no-connection case.
     */
    public static final String APP_IN_BACKGROUND = "[ startTaskService ]: starting.. app in background";
    public static final String INTERNET_DISCONNECTED = "[ startTaskService ]: starting.. No Internet";
    public static final String SKIP_READING = "SkipReading";
    public static String PROBE_LIST = "ProbeList";
    public static final String PROBING_ONLY = "ProbingOnly";
    public static final String POSITIVE = "Positive";
    public static final String IMAGE_FROM_TASK = "ImageFromTask";
    public static final String REJECT = "Reject";
    public static final String ACCEPT = "Accept";
    public static final String OUTGOING = "outgoing";
    public static final String INCOMING = "incoming";

    public static final String NO_SITE_ASSOCIATED = "There is no site associated to this user.";
    public static final String NONE = "";
    /**
     * This is the four-letter text, not a null reference, so comparing against it only matches a
     * value that literally reads NULL.
     */
    public static final String NULL = "NULL";
    public static final String INFINITY = "infinity";
    public static final String NO_INTERNET_MESSAGE = "Please connect to the internet!";
    public static final String SITE_NOT_SELECTED = "Site not selected";
    public static final String SELECT_OPTION = "Select an Option and try again later!";
    public static final String ALLERGEN = "allergen";
    public static final String MSG_NO_SENSOR_EQUIPMENT_MANAGEMENT = "There are no sensors at the moment, please try again later.";

    // Intent and putExtrs
    public static final String QUERY = "query";
    /**
     * The sender and the receiver of an extra must use the identical key string, because a
     * mismatched key makes the extra look absent and the getter returns its default.
     */
    public static final String HANDPROBE_NO = "handprobe_no";
    public static final String Handprobe_name = "handprobe_name";
    public static final String POSITION = "position";
    public static final String ADDRESS = "Address";
    public static final String INDEX_SITE = "IndexSite";

    /**
     * These are bare long counts with no unit attached; the unit comes from the call that receives
     * them, so changing a number changes timing by whatever unit that call applies.
     */
    public static final long ONE_MIN_INITIAL_DELAY = 1L;
    public static final long DAYS_TO_SANITIZE_USERS = 30L;
    public static final long RELOAD_TASK_INTERVAL = 10L;
    public static final long CHECKLIST_TIME_INTERVAL = 60L;
    public static final String IS_LOADER_SHOW = "isLoaderShown";
    public static final String STILL_CONNECTED = "StillConnected";

    /* Logout related static details */
    public static final String KEY_SP_LAST_INTERACTION_TIME = "KEY_SP_LAST_INTERACTION_TIME";
    /**
     * One static timer shared across the process, null until assigned; a java.util.Timer that has
     * been cancelled cannot schedule new tasks, so restarting the countdown needs a new Timer
     * instance.
     */
    public static Timer timerForInactiveLogout;
    public static final String previousTime = "previousTime";
    public static final String STOP_TIMER = "";

    public static final String BATCH_OR_NOTBATCH = "BatchOrNotBatch";
    public static final String SINGLE_USER_NAME = "SingleUserName";
    public static final String GET_PRODUCT_ID = "getProductId";
    public static final String GET_PROCESS = "getProcess";
    public static String NO_GATT_FILE_FOUND = "NO_GATT_FILE_FOUND";
    public static final String GET_RANGE = "getRange";
    public static final String GET_METRIC = "getMetric";
    public static final String GET_MIN = "getMin";
    public static final String GET_MAX = "getMax";
    public static final String FROM_EXISTING_BATCH = "FromExistingBatch";
    public static final String LAUNCH_LIVE_MONITOR = "LaunchLiveMonitor";
    public static final String INTERNET_REQUIRED = "Internet connection required";
    public static String CheckButtonCicked = "CheckButtonCicked";
    public static final String MAIN_LIST = "MainList";


    public static final String BleSet = "BleSet";
    public static final String DELIVERIES = "Deliveries";
    public static final String SINGLE_PROCEDURE = "SingleProcedure";
    public static final String SITE_ADMIN_PERMISSION = "SiteAdminPermission";
    public static final String DB_SUMMARY = "DBSummary";
    public static final String RELOGIN = "Relogin";
    public static final String PROCEDURE = "Procedure";
    public static final String LOGIN_FAILED = "Login Failed";

    public static final String GET_LATEST_VERSION = "Get Latest Version";
    /**
     * The trailing colon and space let a value be appended directly, so adding 4.2 yields "Reading
     * : 4.2"; the next prefix works the same way.
     */
    public static final String READING = "Reading : ";
    public static final String CLICK = "Click : ";
    public static final String SWITCH_VALUE_SETTING = "SwitchValueSetting";
    public static final String RANGE = "Range";
    /**
     * Several stored keys here differ from their constant names, for example SITE_NAME_SET holds
     * "SiteSet" and USER_FULL_NAME holds "UserSet"; saved data is looked up by the text, so
     * changing the text loses access to earlier values.
     */
    public static final String SITE_NAME_SET = "SiteSet";
    public static final String USER_FULL_NAME = "UserSet";
    public static final String SITE_CODE_SET = "userCode";
    public static final String SITE_CODE_INITIAL_SET = "initialUserCode";
    public static final String USER_ADMIN = "UserAdmin";
    public static final String USER_ID = "userId";
    public static final String PASSWORDUSERNAME = "passwordusername";
    public static final String USER_NAME = "username";
    public static final String SAVED_USERS = "savedUsers";
    public static final String AREA_CODE_PRIME = "AreaCodePrime";

    public static final String FRIDGE_PROBE = "FridgeProbe";
    public static final String PM = "PM";
    public static final String TASK_CHECKED = "TasksChecked";
    public static final String TIMER_LOGOUT = "TimerLogout";
    public static final String LOW = "Low";
    public static final String HIGH = "High";
    public static final String SEVERE = "Severe";
    /**
     * Status words are compared as exact text, so the space and capitals in "In Range" are part of
     * the match.
     */
    public static final String IN_RANGE = "In Range";
    public static final String MEDIUM = "Medium";

    public static final String DEVICE_BT_NAME = "DeviceBtName";
    public static final String BT_CONTINUE = "BTContinue";
    public static final int RELOAD_SERVICE_CODE = 31;
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    public static final String CONNECTED = "Connected";
    public static final String PREVIOUS_ADDRESS = "PreAddress";
    public static final String OFF = "OFF";
    public static final String ON_RESUME_LOAD = "keyOnResumeLoad";
    public static final String ALARM_CLOCK = "Alarm Clock Classic";
    public static final String ALARM_BEEP = "Alarm Beeps";
    public static final String SOUND_ON_MAIN = "onlyPlayTasksSoundOnMain";

    public static final String FROM_TASK_SCHEDULE = "FromTaskSchedule";
    public static final String ACTION_PROBE = "ActionProbe";
    public static final String ACTION_FOR_TASK = "ActionForTask";
    public static final String ACTION_RESP = "ok";
    public static final String DONE = "done";

    /**
     * 20000 milliseconds is 20 seconds.
     */
    public static final long TIMEOUT_IN_MILLI = 20000;

    public static final String CONNECTION_ESTABLISHED = "ConnectionEstablished";
    public static final String LAST_CONNECTION_ATTEMPT = "LastConnectionAttempt";
    public static final String FROM_ALLERGENS = "FromAllergens";
    public static final String TEMPERATURE_DETECTED = "TemperatureDetected";
    public static final String TRANSMITTED_DATA = "TransmittedData";
    public static final String TOPIC_TRAINED_CHECK = "TopicTrainedCheck";
    public static final String TRAINING_CHECK = "TrainingCheck";
    public static final String UNTRAINED_CHECK = "UntrainedCheck";

    public static final String TEMP_DETECTED = "TempDetected";
    public static final String DELIVERIES_PROBE = "DeliveriesProbe";
    public static final String IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY = "IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY";
    public static final String NOT_CONNECTED = "Internet Not Connected";
    public static final String OFFLINE = "You are offline";
    public static final String PERMISSION_REQUIRED = "You don't have the right permission";
    public static final String CURRENT_LOADING = "Currently Loading...";
    /**
     * Both log prefixes end in a separator so the value can be appended directly, as in "Exception
     * is " followed by a message.
     */
    public static final String DBCONNECTION_FACTORY_URL = "DBConnectionFactory URL=";
    public static final String EXCEPTION_TEXT = "Exception is ";
    public static final String WRITE_CACHE_ELEMENT_NAME = "[ writeCache ]: elementName = ";
    /**
     * The fragment stops after an open bracket and a quote, so the caller must append the
     * arguments and close both the quote and the bracket before the statement is complete.
     */
    public static final String SELECT_HANDPROBE_ADD_READING = "SELECT handprobe_add_reading('";
    public static final String SELECT_USER_HAS_ROLE = "SELECT user_has_role(";
    /**
     * The user name goes between this part and SQL_PART2, which supplies the closing quote; with
     * user sam the result reads "... where v.user_name='sam' AND v.permission_code='V' AND
     * u.site_code=v.site_code;".
     */
    public static final String SQL_PART1 = "SELECT u.site_code, u.name, u.time_zone_name, u.logo FROM site_v u, site_permission_v v where v.user_name='";
    public static final String SQL_PART2 = "' AND v.permission_code='V' AND u.site_code=v.site_code;";
    /**
     * Ends with an opening quote, so the caller appends the name and then a closing quote.
     */
    public static final String SQL_USER = "SELECT full_name, user_id, user_name, is_admin, pin from user_v where user_name_ex='";
    public static final String ProbsData = "ProbsData";
    public static final String TypeProbe = "TypeProbe";
    /**
     * These three values match the Android BluetoothProfile state numbers for disconnected,
     * connecting and connected, which are 0, 1 and 2.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int INITIAL_POSITION = 0;
    /**
     * -1 lies outside every valid list index, which starts at INITIAL_POSITION 0, so it marks "no
     * selection" without clashing with a real position.
     */
    public static final int UNDEFINED = -1;
    public static final String COMMENT_TASK = "CommentTask";
    public static final String COMMENT_DELIVERY = "CommentDelivery";
    public static final String COMMENT_TO_ADD = "CommentToAdd";
    public static final String CORRECTIVE_ACTIONS_CODE = "CorrectiveActionsCode";
    public static final String PRODUCT_ID_ALLERGEN = "ProductIdAllergen";
    public static final String TASK_SUCCESS = "TaskSuccess";
    public static final String TASK_URL = "TaskUrl";
    public static final String DAILY_TASK_FROM_MAIN = "DailyTaskFromMain";

    public static final String SUBMIT_WORK_GET_SQL = "SUBMIT_WORK_GET_SQL";
    public static final String SUBMIT_WORK_UPDATE_LIST = "SUBMIT_WORK_UPDATE_LIST";
    public static final String USER_CHOICE_SPINNER = "userChoiceSpinner";
    public static final String TASK_ACTION_TO_SHOW = "TaskActionToShow";
    public static final String TASK_PROBE = "TaskProbe";
    public static final String DELIVERIES_LIST = "deliveriesList";
    public static final String LISTA_COMPANY = "ListaCompany";
    public static final String SUPPLIER_NO = "Supplier_no";
    public static final String LISTA_REF_NO = "ListaRefNo";
    /**
     * The trailing hyphen makes this a prefix that another value is appended to, as in "password-"
     * followed by that value.
     */
    public static final String PASSWORD = "password-";
    public static final int RESULT_DATA_CODE = 1;
    public static final String OLD_NEW_CONFIG = "OldNewConfig";
    public static final String PRODUCT_SUPPLIER_ID = "ProductSupplierId";
    public static final String PRODUCT_SUPPLIER_NAME = "ProductSupplierName";
    public static final String INCIDENT_NAME = "IncidentName";
    public static final String REFERENCE_NUMBER = "ReferenceNumber";
    public static final String USEBY_DATE = "UsebyDate";
    public static final String CATEGORY_ID = "CategoryId";
    public static final String SELECTED_FRAGMENT = "selectedfragment";
    public static final String MOVE_SCREEN = "alertMoveScreen";
    /**
     * The stored text is "crash_flag" and not the constant's name; anything already saved under
     * that text depends on it staying unchanged.
     */
    public static final String RUN_FULL_SYNC_WITH_LOADER = "crash_flag";
    /**
     * Leading and trailing slashes let it sit between a storage root and a file name, giving for
     * example root + "/Download/" + "file.json".
     */
    public static final String DOWNLOAD_PATH = "/Download/";
    public static final String WOOLWORTHS_TEXT = "Grocerco";
    /**
     * Used as a message prefix; appending 7 gives "Unexpected value: 7".
     */
    public static final String UNEXPECTED_VALUE = "Unexpected value: ";
    public static final String UN_ACT_RING_TONE = "unactionedRingtone";
    public static final String TASK_REMIND_RG = "taskReminderRingtone";
    public static final long SCHEDULED_SYNC_TIME = 1800L;

    /**
     * The trailing Z makes SimpleDateFormat write an offset such as +0100 directly after the
     * seconds, with no space; the next pattern omits the zone entirely.
     */
    public static final String DATE_TIME = "yyyy-MM-dd HH:mm:ssZ";
    public static final String DATE_TIME_SS = "yyyy-MM-dd HH:mm:ss";

    // Regional server links and spinner titles
    public static final String MY_MONIKA_WEB_LINK = "mymonikaweblink";
    /**
     * Each region has a JSON path, a web link and a spinner title that belong together, so adding
     * a region means adding all three; the JSON entries are host-less paths starting with a slash,
     * while the web links are full HTTPS addresses ending in a slash.
     */
    public static final String AU_GLOBAL_JSON_LINK = "/wp-content/uploads/VendorPrime/australia/app-primeOZVersion-release.json";
    public static final String AU_GLOBAL_SPINNER_TITLE = "AU";
    public static final String AU_GLOBAL_WEB_LINK = "https://ozmulti.vendor.example/prime/";
    public static final String LLC_JSON_LINK = "/wp-content/uploads/VendorPrime/dubai/app-primeDUBAIVersion-release.json";
    public static final String LLC_WEB_LINK = "https://goprime.vendor.example/prime/";
    public static final String LLC_WEB_SPINNER_TITLE = "UAE";
    public static final String UK_JSON_LINK = "/wp-content/uploads/VendorPrime/uk/app-primeUKVersion-release.json";
    public static final String UK_WEB_LINK = "https://connect.vendor.example/prime/";
    public static final String UK_WEB_SPINNER_TITLE = "UK";
    public static final String WOOLWORTH_JSON_LINK = "/wp-content/uploads/VendorPrime/grocerco/app-primeGROCERCOVersion-release.json";
    public static final String WOOLWORTH_SPINNER_TITLE = "Aus Grocerco";
    public static final String WOOLWORTH_WEB_LINK = "https://vendor-web.grocerco.example/prime/";

    // Bluetooth events
    public static String ACTION_CANCEL_SERVICE = "ACTION_CANCEL_SERVICE";
    /**
     * Receivers match action strings exactly, and these do not all share one prefix, since
     * DISCONNECTING and DISCONNECTED_KILLED lack the ".le" segment; filters should therefore use
     * these constants rather than retyped text.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTING = "com.example.bluetooth.ACTION_GATT_DISCONNECTING";
    public static final String ACTION_GATT_DISCONNECTED_KILLED = "com.example.bluetooth.ACTION_GATT_DISCONNECTED_KILLED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * Static booleans start false when the process starts, and they hold whatever value was last
     * assigned until the process ends.
     */
    public static boolean SERVICE_ACTIVE;
    public static boolean GATT_DATA_RECEIVED, GATT_DISCONNECTING;

    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    // Broadcast messages
    public static final String BROADCAST_ACTION_CONNECTION_STATUS = "BROADCAST_ACTION_CONNECTION_STATUS";
    public static final String BROADCAST_VALUE_CONNECTION_STATUS = "BROADCAST_VALUE_CONNECTION_STATUS";

    public static final String VERSION_CODE = "VersionCode";
    public static final String CALIBRATE = "Calibrate";

    public static final String TRAFFIC_COP = "The TrafficCop has been destroyed.";

    /**
     * On Android, posting another notification with the same id replaces the one already shown
     * instead of adding a second.
     */
    public static final int NOTIFICATION_ID = 2312;

    // This method creates a new instance of SimpleDateFormat with the specified pattern and locale
    public static SimpleDateFormat createDateFormat(String pattern) {
        // A fresh SimpleDateFormat is built on each call because instances are not thread-safe, so
        // callers never share one; the default locale is read at call time, so a later locale
        // change affects only formatters created after it.
        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

    // This is a private constructor to prevent instantiation

    private Constants() {
    }
}
