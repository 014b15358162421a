/*
 * Process-wide holder of two preference stores: the default shared preferences for most keys and
 * an encrypted store for passwords. init opens both stores and must run before any getter or
 * setter. It also keeps weak references to the current main activity and to the task, process and
 * product objects of an open submit, which the clear methods drop. The put/get(key, default) names
 * forward to the set/getWithDefault methods, so both spellings reach the same keys. Model lists
 * are stored as JSON strings under a key the caller chooses.
 */
package com.quadarix.app.mono.main.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadarix.app.mono.cooking_and_chilling.ProcessObject;
import com.quadarix.app.mono.cooking_and_chilling.Product;
import com.quadarix.app.mono.deliveries.MainDeliveriesModel;
import com.quadarix.app.mono.main.BaseMainActivity;
import com.quadarix.app.mono.main.login.EncryptedSharedPref;
import com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PrefManager {
    private static final PrefManager instance = new PrefManager();
    /**
     * Null until init; every plain setter and getter goes through it.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Filled by init from EncryptedSharedPref and read by the encrypted getters and setters.
     */
    private SharedPreferences mEncPreference;
    public static final String BACKGROUND_PREF_KEY = "BackgroundPrefKey";
    /**
     * Weak references do not keep their objects alive, so get() can return null after collection,
     * and the field itself is null after a clear.
     */
    WeakReference<BaseMainActivity> mMainActivity;
    WeakReference<ProcessObject> mProcessObject;
    WeakReference<Product> mProductObject;
    WeakReference<TaskAndInstructionObject> mTaskObject;

    public static PrefManager getInstance() {
        return instance;
    }

    // Setters
    public void setVersionCode(int versionCode) {
        // apply updates the in-memory values at once and writes to disk in the background, so an
        // immediate read sees the new value.
        mSharedPreferences.edit().putInt("VersionCode", versionCode).apply();
    }

    public void setBackgroundPref(boolean isBackground) {
        setBoolean(BACKGROUND_PREF_KEY, isBackground);
    }

    public void setMainActivity(BaseMainActivity activity) {
        mMainActivity = new WeakReference<>(activity);
    }

    public void setProcessObject(ProcessObject processObject) {
        mProcessObject = new WeakReference<>(processObject);
    }

    public void setProductObject(Product productObject) {
        mProductObject = new WeakReference<>(productObject);
    }

    public void setTaskObject(TaskAndInstructionObject taskObject) {
        mTaskObject = new WeakReference<>(taskObject);
    }

    public void setFloat(String key, float value) {
        mSharedPreferences.edit().putFloat(key, value).apply();
    }

    public void setInt(String key, int value) {
        mSharedPreferences.edit().putInt(key, value).apply();
    }

    public void setLong(String key, long value) {
        mSharedPreferences.edit().putLong(key, value).apply();
    }

    public void setString(String key, String value) {
        mSharedPreferences.edit().putString(key, value).apply();
    }

    public void setEncryptedString(String key, String value) {
        mEncPreference.edit().putString(key, value).apply();
    }

    public void setBoolean(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }

    // Callers across the app use the put*/get*(key, default)/remove names for the same stores.
    public void putBoolean(String key, boolean value) { setBoolean(key, value); }

    public void putString(String key, String value) { setString(key, value); }

    public void putInt(String key, int value) { setInt(key, value); }

    public void putFloat(String key, float value) { setFloat(key, value); }

    public void putLong(String key, long value) { setLong(key, value); }

    /**
     * Forwards to remove2, which removes the key from the plain store only.
     */
    public void remove(String key) { remove2(key); }

    public String getString(String key, String default_value) { return getStringWithDefault(key, default_value); }

    public boolean getBoolean(String key, boolean default_value) { return getBooleanWithDefault(key, default_value); }

    public int getInt(String key, int default_value) { return getIntWithDefault(key, default_value); }

    public String getUserName() { return getUsername(); }

    public String getUserFullName() { return getUserSet(); }

    public String getComment() { return getCommentTask(); }

    public void saveProcessObject(ProcessObject processObject) { setProcessObject(processObject); }

    public void saveProduct(Product productObject) { setProductObject(productObject); }

    public void clearProcessObject() {
        // Sets the field itself to null, so getProcessObject returns null afterwards rather than
        // an empty reference.
        getInstance().mProcessObject = null;
    }

    /**
     * Drops the live objects of a finished submit (task, process and product); the preference
     * values stay.
     */
    public void clearSubmitData() {
        // Clears all three references; the preference values stay in place.
        clearTaskObject();
        clearProcessObject();
        clearProductObject();
    }

    /**
     * Clears the flags that drive a pending submit of a probe reading.
     */
    public void clearSubmitState() {
        // Removing a key that is not stored has no effect, so this can run whether or not a submit
        // is pending.
        remove2("IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY");
        remove2("SUBMIT_WORK_GET_SQL");
        remove2("SUBMIT_WORK_UPDATE_LIST");
    }

    /**
     * Ends the signed-in session: drops the live objects of the last screens. Server, tenant and
     * user preferences stay.
     */
    public void resetSession() {
        // Drops the main-activity reference as well as the submit objects, so anything looking up
        // the main activity afterwards gets null.
        clearMainActivity();
        clearSubmitData();
    }

    /**
     * True while syncing is switched off (key "SyncSuspended"); nothing sets it by default.
     */
    public boolean isSyncSuspended() {
        // A missing key reads as false.
        return getBoolean("SyncSuspended");
    }

    public void remove2(String key) {
        mSharedPreferences.edit().remove(key).apply();
    }

    public void clearMainActivity() {
        getInstance().mMainActivity = null;
    }

    public void clearProductObject() {
        getInstance().mProductObject = null;
    }

    public void clearTaskObject() {
        getInstance().mTaskObject = null;
    }

    //Getters
    public int getVersionCode() {
        // Returns 0 when no version has been stored.
        return mSharedPreferences.getInt("VersionCode", 0);
    }

    public boolean isBackgroundPref() {
        return getBoolean(BACKGROUND_PREF_KEY);
    }

    public WeakReference<BaseMainActivity> getMainActivity() {
        return mMainActivity;
    }

    public WeakReference<ProcessObject> getProcessObject() {
        return mProcessObject;
    }

    public WeakReference<Product> getProductObject() {
        return mProductObject;
    }

    public WeakReference<TaskAndInstructionObject> getTaskObject() {
        return mTaskObject;
    }

    public float getFloat(String key, float default_value) {
        return mSharedPreferences.getFloat(key, default_value);
    }

    public int getInt(String key) {
        return mSharedPreferences.getInt(key, 0);
    }

    public int getIntWithDefault(String key, int default_value) {
        return mSharedPreferences.getInt(key, default_value);
    }

    /**
     * Returns a boxed Long and 0 when the key is missing.
     */
    public Long getLong(String key) {
        return mSharedPreferences.getLong(key, 0);
    }

    public String getString(String key) {
        // The empty-string default means a missing key and an empty stored value look the same to
        // callers.
        return mSharedPreferences.getString(key, "");
    }

    public String getStringWithDefault(String key, String default_value) {
        return mSharedPreferences.getString(key, default_value);
    }

    public String getEncryptedString(String key) {
        return mEncPreference.getString(key, "");
    }

    public String getEncryptedStringWithDefault(String key, String default_value) {
        return mEncPreference.getString(key, default_value);
    }

    public String getCommentTask() {
        return getInstance().getStringWithDefault("CommentTask", "");
    }

    public boolean getBoolean(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }

    public boolean getBooleanWithDefault(String key, boolean default_value) {
        return mSharedPreferences.getBoolean(key, default_value);
    }

    public String getUsername() {
        return getInstance().getString("username");
    }

    public String getEncryptedPassword() {
        // The key joins the prefix password- with the stored username, so each user has their own
        // entry; user staff1 reads password-staff1.
        return mEncPreference.getString("password-" + getUsername(), "");
    }

    public String getUserSet() {
        // Falls back to "User" when no name is stored.
        return getInstance().getStringWithDefault("UserSet", "User");
    }

    public void init(Context context) {
        // Opens both stores; calling init again replaces them.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEncPreference = EncryptedSharedPref.getEncryptedPrefs(context);
    }

    public boolean isFirstTimeLogin() {
        // True when FirstTimeLogin is missing or stored as an empty string, which is what
        // DeepSettingActivity writes to force setup again.
        return getInstance().getString("FirstTimeLogin").equals("");
    }

    public void saveScreenManagementModels(ArrayList<ScreenManagementModel> models, String fileName, Context context) {
        // A fresh default preferences object for the given context, so the JSON lands in the same
        // store the plain getters read.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(models);
        editor.putString(fileName, json);
        editor.apply();
    }

    public void saveMainDeliveriesModels(List<MainDeliveriesModel> models, String fileName, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(models);
        editor.putString(fileName, json);
        editor.apply();
    }

    public ArrayList<ScreenManagementModel> getScreenManagementModels(String fileName, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // A missing key yields null JSON, and Gson returns null for null input, so callers get
        // null rather than an empty list.
        String json = preferences.getString(fileName, null);
        // The TypeToken keeps the generic element type, so Gson builds ScreenManagementModel
        // objects instead of plain maps.
        Type type = new TypeToken<ArrayList<ScreenManagementModel>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    public ArrayList<MainDeliveriesModel> getMainDeliveriesModels(String fileName, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // Same handling as the screen-management reader: a missing key returns null.
        String json = preferences.getString(fileName, null);
        Type type = new TypeToken<ArrayList<MainDeliveriesModel>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

}
