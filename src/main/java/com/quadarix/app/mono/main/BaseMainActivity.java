/*
 * Drives background sync for the app's main dashboard and mirrors its state on screen; subclasses
 * supply prepareSync, refreshUi and handleAlertAcknowledged. onCreate reads the layout mode from a
 * preference, wires the views and requests permissions. It also starts RxJava interval timers that
 * keep calling startTaskService and starting ExecuteQueryService. startTaskService passes a chain
 * of gates before asking ServiceUtil to start a sync, and the service's broadcasts come back
 * through the inner Receiver, which updates the cloud icon and routes state through
 * onTaskServiceState and onLastAttemptStatus. The icon state is also saved as CloudIconStatus (1
 * after a load, 2 after a failure, 3 while syncing) so updateConnectionIcon can restore it on
 * resume. The lifecycle methods keep registration balanced: onResume registers receivers and
 * rebuilds disposed timers, onPause unregisters, onStop disposes the timers and onDestroy releases
 * the rest.
 */
package com.quadarix.app.mono.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.SyncLoader;
import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.equipment_management.AlertsTab;
import com.quadarix.app.mono.main.login.ReLoginActivity;
import com.quadarix.app.mono.main.services.ExecuteQueryService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.ui.PowerConnectionReceiver;
import com.quadarix.app.mono.main.utility.BuildUtil;
import com.quadarix.app.mono.main.utility.InternetUtil;
import com.quadarix.app.mono.main.utility.MainTaskListUtil;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.ServiceUtil;
import com.quadarix.app.mono.management.daily_diary.TodayTaskSelectAreaPage;
import com.quadarix.app.mono.management.help_and_support.WebPage;
import com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel;
import com.quadarix.app.mono.todays_checks.FirebaseUtil;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.todays_checks.TaskCounterUtil;
import com.quadarix.app.mono.upgrade_ble_work.utility.Utils;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.CustomDialog;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.ToastUtil;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Only the newest instance, the one with the highest myInstanceNo, keeps scheduling sync; older
 * instances release their receivers and timers the next time their timers fire.
 */
public abstract class BaseMainActivity extends BaseActivity
{
	public static final String NO_INTERNET_CONNECTION = "No internet connection!";
	RecyclerView oldRecyclerViewGrid, oldRecyclerViewVertical, newRecyclerView;
	MainAdapterHorizontal oldListAdapterGrid;
	MainAdapterVertical oldListAdapterVertical;
	MainAdapter newListAdapter;
	protected List<ScreenManagementModel> oldListGrid, oldListVertical, newArrayList;
	boolean isFirstDateTimeCheck = true;
	/* instanceCount - incremented in onCreate() and decremented in onDestroy() */
	static AtomicInteger instanceCount = new AtomicInteger(0);
	/* instanceCountTotal - incremented in onCreate(), counts the instances created */
	static AtomicInteger instanceCountTotal = new AtomicInteger(0);
	/* mUiHandler - the activity's UI Handler - used for calling UI code on the main thread */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Holds the interval subscriptions from scheduleTaskServiceReload and scheduleQueryService. A
	 * disposed CompositeDisposable immediately disposes anything added later, so once onStop or
	 * the background branch of startTaskService disposes it, onResume must replace it before
	 * rescheduling.
	 */
	io.reactivex.disposables.CompositeDisposable compositeDisposable = new io.reactivex.disposables.CompositeDisposable();
	AtomicInteger onCreateCallCount = new AtomicInteger(0);
	/**
	 * Time of the last startTaskService call that got past the debounce; calls within 5000 ms of
	 * it return early.
	 */
	long lastStartTaskServiceCallTimeMS = 0; // Debounce.
	static public Boolean mainactivity = true;
	/**
	 * alarmUnackned is reset to 0 when a pending unacted or acknowledge alert opens AlertsTab.
	 */
	public  static int alarmUnackned = 0,alarmUnacted = 0;
	/* true until the task service data has been loaded for the first time */
	public static boolean isFirstTime = true;
	public static final int WRITE_EXTERNAL_STORAGE = 100;
	public static final int PACKAGE_USAGE_STATS = 101;
	RelativeLayout connectionStatusLayout;
	RelativeLayout connectionFailedLayout;
	/**
	 * The registered flags keep register and unregister calls paired, because unregistering a
	 * receiver that is not registered throws IllegalArgumentException.
	 */
	PowerConnectionReceiver powerConnectionReceiver;
	boolean powerConnectionReceiverRegistered = false;
	boolean taskServiceReceiverRegistered = false;
	Receiver myReceiver;
	ProgressBar progressBar, taskProgress, pBar;
	TextView progressPercentage,bannerFailedSync;
	/**
	 * Built once in onCreate as a non-cancelable notification dialog; the lifecycle methods in
	 * this class only dismiss it.
	 */
	Dialog dialogMessage = null;
	BroadcastReceiver receiver = null;
	LinearLayout refreshConnection;
	boolean isFocused, isPaused;
	FrameLayout loadingWheel;
	private SyncLoader syncLoader;
	/**
	 * The whole array is requested three times in onCreate, under request codes 200,
	 * ACCESS_FINE_LOCATION and REQUEST_PERMISSION.
	 */
	String[] perms = {"android.permission.CAMERA", "android.permission.READ_PHONE_STATE",
			"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
			"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.PACKAGE_USAGE_STATS"};
	/**
	 * pendingIntentQueryService is set by scheduleQueryService so that the old-instance cleanup in
	 * startTaskService can cancel it through AlarmManager.
	 */
	PendingIntent pendingIntentQueryService = null, pendingIntentTaskService = null;
	public static final int REQUEST_PERMISSION = 1;
	/* Serial number of this instance; an instance older than the newest one stops scheduling work */
	int myInstanceNo = 0;
//This variable stores which UI has to be shown
	int layoutValue = 0;
	View customView;
	ImageView userSetting,userLogOut;

	TextView titleReminder;

	TextView txtSites, username;
	/**
	 * Static, so every instance shares one icon reference, which points at the view found by the
	 * most recent onCreate.
	 */
	static ImageView connectionStatus;
	public static PrefManager getPrefManager() {
		return PrefManager.getInstance();
	}

	/**
	 * Stores the device id right away when READ_PHONE_STATE is granted; otherwise it requests the
	 * permission under REQUEST_PERMISSION, and onRequestPermissionsResult stores the id once it is
	 * granted.
	 */
	private void ensureDeviceIdPermission() {

		if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
				|| androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION);
		} else {
			storeDeviceImei();
		}
	}

	/**
	 * Starts a task selection pass whose result goes to DailyTaskFunction; it runs after a
	 * reminder dialog is acted on.
	 */
	protected void refreshDailyTaskCounter()
	{
		TaskCounterUtil.startTaskSelection(this, 0, null, new DailyTaskFunction(this));
	}

	/**
	 * Receives the two task-service broadcasts registered in registerTaskServiceReceiver. It is an
	 * inner class so it can call the activity's methods and update the shared icon.
	 */
	public class Receiver extends BroadcastReceiver {
		public static final String ACTION_TASK_SERVICE_DATA_LOADED = "TaskServiceDataLoaded";
		public static final String ACTION_TASK_SERVICE_STATE_CHANGED = "TaskServiceStateChanged";

		@Override
		public void onReceive(Context context, Intent intent) {
			logInstanceMessage("BroadcastReceiver: Action: " + intent.getAction());

			// A data-loaded broadcast ends the sync: the icon returns to grey and CloudIconStatus
			// is set to 1.
			if (intent.getAction() != null && intent.getAction().equals(ACTION_TASK_SERVICE_DATA_LOADED)) {
				onSyncDataLoaded();
				getPrefManager().setInt("CloudIconStatus",1);
				LogUtils.logError("MON015 [Tomas] ", ""+getPrefManager().getInt("CloudIconStatus",1));
				connectionStatus.setImageResource(R.drawable.grey_connection);
			} else if (intent.getAction().equals(ACTION_TASK_SERVICE_STATE_CHANGED)) {
				// Any state change first shows the yellow syncing icon with status 3; the state
				// handling below may replace it.
				getPrefManager().setInt("CloudIconStatus",3);
				LogUtils.logError("MON015 [Tomas] ", ""+getPrefManager().getInt("CloudIconStatus",1));
				connectionStatus.setImageResource(R.drawable.yellow_connection);
				// The state and the last attempt status arrive as serializable extras under these
				// two keys.
				BaseTaskService.State state = (BaseTaskService.State) intent.getSerializableExtra("Message_State");
				BaseTaskService.LastAttemptStatus lastAttemptStatus = (BaseTaskService.LastAttemptStatus) intent.getSerializableExtra("Message_LastAttemptStatus");
				logInstanceMessage( "BroadcastReceiver: TaskServiceStateChanged: State=" + BaseTaskService.stateToString(state) +
						" LastAttemptStatus=" + BaseTaskService.attemptStatusToString(lastAttemptStatus) );
				// Each failed connection attempt is appended to the task service log with the
				// current time; NOT_ATTEMPTED and COMPLETED are not logged.
				if ( state == BaseTaskService.State.NOT_CONNECTED )
				{
					switch ( lastAttemptStatus )
					{
						case FAILED_AUTH:
						case FAILED_NETWORK_AVAILABILITY:
						case FAILED_NETWORK_SPEED:
						case FAILED_SOCKET:
						case FAILED_SET_TENANT:
						case FAILED_OTHER:
							String output = new Date().toString() + ": Connect failed: " + BaseTaskService.attemptStatusToString(lastAttemptStatus);
							ExtensionsKt.writeToTaskServiceLog(output);
							break;
						default:
							break;
					}
				}
				// Only a broadcast whose state still matches the service's current state is acted
				// on, so a stale broadcast that arrives after the state has moved on is ignored.
				if (state == BaseTaskService.getState())
				{
					onTaskServiceState(state, lastAttemptStatus);
					return;
				}

			}
		}
	}

	/**
	 * When offline, reminders are updated without a server sync; this runs from the reminder alarm
	 * listener set in syncOnStart.
	 */
	private void startSyncIfOffline()
	{
		if ( !hasInternetConnection() )
			BaseTaskService.updateTaskReminders();
	}

	/**
	 * Drops the alert at the head of the task list, then shows the dialog for whatever alert is
	 * now at the head, so acting on or cancelling one dialog brings up the next.
	 */
	private void refreshTaskAlerts()
	{
		MainTaskListUtil.getInstance().removeHeadAndStopTask();
		showAlertDialog();
	}

	private void setRefreshVisibility(int visibility) {
		if (refreshConnection != null) refreshConnection.setVisibility(visibility);

	}

	/**
	 * Registers for power connected and disconnected broadcasts once; it does nothing until
	 * onCreate has created powerConnectionReceiver.
	 */
	private void registerPowerReceiver() {
		if (!powerConnectionReceiverRegistered) {
			// for battery status notification
			try {
				IntentFilter filter1 = new IntentFilter();
				filter1.addAction(Intent.ACTION_POWER_CONNECTED);
				filter1.addAction(Intent.ACTION_POWER_DISCONNECTED);

				if (powerConnectionReceiver != null) {
					powerConnectionReceiverRegistered = true;
					registerReceiver(powerConnectionReceiver, filter1);
				}
			} catch (IllegalArgumentException e) {
				LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
			} catch (Exception e) {
				LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
			}
		}
	}

	/**
	 * Registers myReceiver for both task-service actions, at most once until
	 * unregisterTaskServiceReceiver clears the flag. The retry banners and the refresh button call
	 * this to resume listening after a failure has unregistered it.
	 */
	private void registerTaskServiceReceiver() {
		logInstanceMessage("registerTaskServiceReceiver: taskServiceRegistered=" + taskServiceReceiverRegistered);

		if (!taskServiceReceiverRegistered) {
			try {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Receiver.ACTION_TASK_SERVICE_DATA_LOADED);
				filter.addAction(Receiver.ACTION_TASK_SERVICE_STATE_CHANGED);
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				// The sync broadcasts come from this app only; API 33+ asks for an export flag.
				if (Build.VERSION.SDK_INT >= 33) registerReceiver(myReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(myReceiver, filter);
				taskServiceReceiverRegistered = true;
			} catch (IllegalArgumentException e) {
				LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
			} catch (Exception e) {
				LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
			}
		}
	}

	/**
	 * Every log line carries this instance's serial number, so output from overlapping instances
	 * can be told apart.
	 */
	protected void logInstanceMessage(String message) {
		LogUtils.logInfo( "BaseMainActivity!" + myInstanceNo + " " + message );
	}

	private ObjectAnimator objectAnimator;

	private ConnectivityManager mConnectivityManager;

	/**
	 * Registers mNetworkCallBack for the default network; unregisterNetworkCallback removes it in
	 * onDestroy.
	 */
	private void registerNetworkCallback()
	{
		mConnectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(mConnectivityManager != null) mConnectivityManager.registerDefaultNetworkCallback(mNetworkCallBack);
	}

	private final ConnectivityManager.NetworkCallback mNetworkCallBack = new ConnectivityManager.NetworkCallback(){
		@Override
		public void onAvailable(Network network) {
			super.onAvailable(network);
			LogUtils.logInfo("onNetworkStateChanged onAvailable");
			scheduleQueryService();
		}
		@Override
		public void onLost(Network network) {
			super.onLost(network);
			LogUtils.logInfo("onNetworkStateChanged onLost");
		}
	};

	/**
	 * Runs on the main thread from the data-loaded broadcast. It hides the loading indicator, the
	 * notification with id 2312, the retry banner and the blinking refresh button.
	 */
	private void onSyncDataLoaded()
	{
		setLoading(false);
		if (ServiceUtil.mNotifyMgr != null) ServiceUtil.mNotifyMgr.cancel(2312); // null: no "syncing" notification was posted
		getPrefManager().setInt("CloudIconStatus",1);
		LogUtils.logError("MON015 [Tomas] ", ""+getPrefManager().getInt("CloudIconStatus",1));
		connectionStatus.setImageResource(R.drawable.grey_connection);
		setConnectionStatusVisible(false);
		setRefreshVisibility(View.GONE);
		cancelRefreshAnimation();
		// On the first successful load only, it clears isFirstTime, which also opens the 30-minute
		// gate in startTaskService, and brings MainActivity to the front while clearing the
		// activities above it.
		if (isFirstTime) {
			isFirstTime = false;
			ReLoginActivity.Companion.setFirstTimeRelogin(false);
			FirebaseUtil.logDashboardScreen("Syncing_Stop");
			Intent intent = new Intent(BaseMainActivity.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
	}

	/**
	 * Records the last connection outcome in LastConnectionAttempt; the failure and completed
	 * branches of onLastAttemptStatus write Error and NotConnected,ok to the same key.
	 */
	protected void onConnected()
	{
		getPrefManager().setString("LastConnectionAttempt","Connected");
	}

	/**
	 * Empty hook for subclasses, called from onTaskServiceState in the CONNECTING state.
	 */
	protected void onConnecting() {
	}

	private void cancelRefreshAnimation() {
		if (objectAnimator != null) {
			objectAnimator.cancel();
			objectAnimator = null;
		}
	}

	/* Fades the refresh button in, then hands over to the fade-out, so the button keeps blinking */
	private void fadeInRefreshConnection() {
		// Each fade stores its animator in objectAnimator so that cancelRefreshAnimation reaches
		// the current one; 500 ms per half gives one full blink per second.
		objectAnimator = ObjectAnimator.ofFloat(refreshConnection, "alpha", 0.0f, 1.0f);
		objectAnimator.setDuration(500);
		objectAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				fadeOutRefreshConnection();
			}
		});
		objectAnimator.start();
	}

	/**
	 * Mirror of the fade-in: alpha goes from 1 to 0 over 500 ms, then control passes back to the
	 * fade-in.
	 */
	private void fadeOutRefreshConnection() {
		objectAnimator = ObjectAnimator.ofFloat(refreshConnection, "alpha", 1.0f, 0.0f);
		objectAnimator.setDuration(500);
		objectAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				fadeInRefreshConnection();
			}
		});
		objectAnimator.start();
	}

	/**
	 * Shows or hides the retry banner; it does nothing when the current layout has no
	 * connectionStatusLayout.
	 */
	private void setConnectionStatusVisible(boolean visible) {
		if (connectionStatusLayout != null) connectionStatusLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void unregisterNetworkCallback()
	{
		if(mConnectivityManager != null) mConnectivityManager.unregisterNetworkCallback(mNetworkCallBack);
	}

	/**
	 * Handles the NOT_CONNECTED state according to the reason for the last attempt.
	 */
	protected void onLastAttemptStatus( BaseTaskService.LastAttemptStatus lastAttemptStatus )
	{
		switch ( lastAttemptStatus )
		{
			// Network and auth failures reset the loading state and then, with no break, fall
			// through to the shared failure handling below.
			case FAILED_AUTH:
			case FAILED_NETWORK_AVAILABILITY:
			case FAILED_NETWORK_SPEED:
			case FAILED_SOCKET:
				resetSyncState();
			case FAILED_SET_TENANT:
			case FAILED_OTHER:
				setLoading(false);

				// With internet available, the retry banner is shown and the receiver is
				// unregistered, and tapping the banner registers it again; without internet the
				// banner stays hidden.
				if ( hasInternetConnection() )
				{
					setConnectionStatusVisible( true );
					unregisterTaskServiceReceiver();
					taskServiceReceiverRegistered = false;

				}
				else
				{
					setConnectionStatusVisible( false );
				}
				// Only the old layout records status 2, so updateConnectionIcon restores the
				// failed icon on resume for that layout alone.
				if(isOldLayout()) {
					getPrefManager().setInt("CloudIconStatus", 2);
					LogUtils.logError("MON015 [Tomas] ", "" + getPrefManager().getInt("CloudIconStatus", 1));
					connectionStatus.setImageResource(R.drawable.connection_failed);
				} else {
					connectionStatus.setImageResource(R.drawable.ic_connection_failed);
				}
				getPrefManager().setString("LastConnectionAttempt","Error");
				refreshUi();
				break;
			// NOT_ATTEMPTED only resets the loading state and leaves the icon as it is.
			case NOT_ATTEMPTED:
				resetSyncState();
				break;
			// COMPLETED shows the completed icon only in the new layout; the old layout keeps
			// whatever icon is current.
			case COMPLETED:
				if(!isOldLayout()) {
					connectionStatus.setImageResource(R.drawable.ic_connection_complete);
				}
				getPrefManager().setString("LastConnectionAttempt","NotConnected,ok");
				refreshUi();
				break;
		}
	}

	/**
	 * Sends a service state to one of three hooks. It is called by the Receiver, and once at the
	 * end of onCreate with the service's current state so the screen shows it without waiting for
	 * a broadcast.
	 */
	protected void onTaskServiceState( BaseTaskService.State state, BaseTaskService.LastAttemptStatus lastAttemptStatus )
	{
		switch ( state )
		{
			case NOT_CONNECTED:
				onLastAttemptStatus(lastAttemptStatus );
				break;
			case CONNECTING:
				onConnecting();
				break;
			case CONNECTED:
				onConnected();
				break;
		}
	}

	/**
	 * Opens the downloaded APK through the app's FileProvider, whose authority is the package name
	 * plus .provider, and grants the installer read access; a missing file shows a toast with the
	 * path. It is triggered by the download-complete receiver registered in onCreate.
	 */
	public void installDownloadedApk() {
		File file = new File(BuildUtil.getApkDownloadPath());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (file.exists()) {
			intent.setData(FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(intent, 1);
		} else {
			Toast.makeText(this, "Doesn't exist: " + BuildUtil.getApkDownloadPath(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Adds a 10-second interval on the main thread that calls startTaskService on each tick; the
	 * debounce and the 30-minute gate in startTaskService decide whether a sync actually starts.
	 */
	public void scheduleTaskServiceReload() {
		logInstanceMessage("[ reloadTaskService ]");
		// Nothing is added once the container already holds eight subscriptions; that count
		// includes the query-service timers.
		if (compositeDisposable.size() == 8) {
			return;
		}

		Long time = Long.valueOf(10);
		compositeDisposable.add(io.reactivex.Observable
				.interval(time, TimeUnit.SECONDS)
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.doOnNext(data -> {
					LogUtils.logInfo("iq4: onNext called for startTaskService ( every 60s )");
				})
				.subscribe(data -> {
					startTaskService();
				}));
	}

	public void showSyncingStatus() {
		runOnUiThread(() -> {
			getPrefManager().setInt("CloudIconStatus",3);
			LogUtils.logError("MON015 [Tomas] ", ""+getPrefManager().getInt("CloudIconStatus",1));
			connectionStatus.setImageResource(R.drawable.yellow_connection);
		});
	}

	public void updateConnectionIcon() {
		switch(getPrefManager().getInt("CloudIconStatus",1)){
			case 1:
				connectionStatus.setImageResource(R.drawable.grey_connection);
				break;
			case 2:
				connectionStatus.setImageResource(R.drawable.connection_failed);
				break;
			case 3:
				connectionStatus.setImageResource(R.drawable.yellow_connection);
				break;
		}
	}

	public abstract void prepareSync();

	/**
	 * Hides the loading indicator; the failure branches of onLastAttemptStatus also use it.
	 */
	public void resetSyncState() {
		hasInternetConnection();
		setLoading(false);
	}

	/**
	 * Backdates the last successful update to 1,800,001 ms ago, which is not below 1,800,000, so
	 * the 30-minute gate in startTaskService passes; the debounce and in-progress checks still
	 * apply.
	 */
	protected void forceSync(Boolean status) {
		setLoading(status);
		BaseTaskService.lastSuccessfulUpdate = System.currentTimeMillis() - 1800000L - 1;
		startTaskService();
	}

	/**
	 * Keeps the PendingIntent for ExecuteQueryService so the old-instance cleanup can cancel it,
	 * then starts ExecuteQueryService as a foreground service every 60 seconds on the main thread.
	 */
	public void scheduleQueryService() {
		Intent intentqueryservice = new Intent(this, ExecuteQueryService.class);
		pendingIntentQueryService = PendingIntent.getService(this, 0, intentqueryservice, PendingIntent.FLAG_IMMUTABLE);

		Long time = Long.valueOf(60);
		compositeDisposable.add(io.reactivex.Observable
				.interval(time, TimeUnit.SECONDS)
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.doOnNext(data -> {
					LogUtils.logInfo("iq4: onNext called for startTaskService ( every 60s )");
				})
				.subscribe(data -> {
					startForegroundService(new Intent(this, ExecuteQueryService.class));
				}));
	}

	/**
	 * Creates taskCompleted.txt in internal storage if it is absent; when the file already exists,
	 * createNewFile returns false and the method only logs.
	 */
	public void createTaskCompletedMarker() {
		File file = new File(this.getApplicationContext().getFilesDir(), "taskCompleted.txt");
		try {
			if (file.createNewFile()) {
				LogUtils.logInfo("New file created successfully.");
			} else {
				LogUtils.logInfo("File already exist.");
			}
		} catch (IOException e) {
			LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Requests PACKAGE_USAGE_STATS under request code 101 when it is not granted; the result is
	 * only logged.
	 */
	private void requestUsageStatsPermission() {
		if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.PACKAGE_USAGE_STATS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.PACKAGE_USAGE_STATS},
					PACKAGE_USAGE_STATS);
		}
	}

	/**
	 * The old layout shows or dismisses the SyncLoader dialog, so syncLoader must already have
	 * been created in onCreate; the new layout toggles the p_bar progress bar when it is present.
	 */
	public void setLoading(boolean loading) {
		if(isOldLayout()) {
			if (loading) {
				syncLoader.showDialog();
			} else {
				syncLoader.dismissDialog();
			}
		} else {
			if(progressBar != null) {
				progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * The gates run in this order and each returns early: no internet, app in background, a call
	 * within 5 seconds of the last one, a newer instance exists, a sync already in progress, and a
	 * last successful update less than 30 minutes ago unless this is the first run.
	 */
	protected void startTaskService() {
		// The receiver is registered first so that broadcasts from a sync started by this call, or
		// one already running, reach this activity.
		registerTaskServiceReceiver();
		if (!hasInternetConnection()) {
			logInstanceMessage("app does not have an internet connection");
			setLoading(false);
			return;
		}
		if (getPrefManager().isBackgroundPref()) {
			logInstanceMessage("app in background");
			FirebaseUtil.logDashboardScreen("reloadTaskServiceStop");
			// Disposing, unlike clearing, stops all interval timers for good; onResume sees
			// isDisposed and rebuilds them.
			compositeDisposable.dispose();
			return;
		}
		// Math.abs makes a clock that was set backwards also count as inside the window. With
		// calls at t and t+3000 ms, the second is ignored; a call at t+6000 ms passes.
		if (Math.abs(System.currentTimeMillis() - lastStartTaskServiceCallTimeMS) < 5000L) {
			logInstanceMessage("[ startTaskService ] ignoring (debounce)");
			return;
		}
		lastStartTaskServiceCallTimeMS = System.currentTimeMillis();
		logInstanceMessage("[ startTaskService ]");
		// An older instance only releases its receivers, schedules and alarms
		if (myInstanceNo < instanceCountTotal.get()) {
			// instanceCountTotal only grows, so after a newer onCreate every earlier instance
			// takes this branch on its next timer tick; clear leaves its container reusable.
			logInstanceMessage("[ startTaskService ]: old instance: cleaning up ####################");
			unregisterTaskServiceReceiver();
			unregisterPowerReceiver();
			compositeDisposable.clear();
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (pendingIntentQueryService != null) {
				alarmManager.cancel(pendingIntentQueryService);
			}
			if (pendingIntentTaskService != null) {
				alarmManager.cancel(pendingIntentTaskService);
			}
			return;
		}
		// The subclass hook runs only after all the earlier gates have passed.
		prepareSync();
		long timeSinceTaskCompleted = System.currentTimeMillis() - BaseTaskService.taskServiceTime;
		long timeSinceUpdate = System.currentTimeMillis() - BaseTaskService.lastSuccessfulUpdate;
		logInstanceMessage("[ startTaskService ]: time since last task completed = " + timeSinceTaskCompleted / 1000L);
		logInstanceMessage("[ startTaskService ]: time since last successful update = " + timeSinceUpdate / 1000L);
		// A sync that is already running is never restarted; one that has been running for over
		// 180000 ms (3 minutes) is logged.
		if (BaseTaskService.inProgress.get()) {
			logInstanceMessage("[ startTaskService ]: ignoring: already in progress.");
			if (timeSinceTaskCompleted > 180000L) {
				logInstanceMessage("[ startTaskService ]: in progress for: " + timeSinceTaskCompleted);
			}
			return;
		}
		// A negative timeSinceUpdate, caused by a clock set back, skips this gate and lets a sync
		// start. A last update 10 minutes ago gives 600,000 ms, which is under 1,800,000, so
		// nothing starts.
		if (!isFirstTime && timeSinceUpdate >= 0L && timeSinceUpdate < 1800000L) {
			logInstanceMessage("[ startTaskService ]: ignoring, not yet time.");
			setLoading(false);
			return;
		}
		try {
			// The background preference is checked again just before starting, but this time the
			// timers are left running.
			if (getPrefManager().isBackgroundPref()) {
				logInstanceMessage("[ startTaskService ]: starting.. app in background");
				return;
			}
			logInstanceMessage("[ startTaskService ]: starting..");
			if (isFirstTime) {
				logInstanceMessage("[ startTaskService ]: isFirstTime = true");
			} else {
				logInstanceMessage("[ startTaskService ]: isFirstTime = false");
			}
			ServiceUtil.getInstance().startTaskService(this);
			FirebaseUtil.logDashboardScreen("Service_Syncing_Start");
		} catch (Exception e) {
			setLoading(false);
			LogUtils.logInfo(e.getMessage());
			ExtensionsKt.writeToTaskServiceLog("Not allowed to start service Intent");
			LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Permission request codes. REQUEST_CAMERA is the code of the first full perms request in
	 * onCreate, and its result handler stores the device id.
	 */
	public static final int ACCESS_FINE_LOCATION = 2;
	public static final int ACCESS_COARSE_LOCATION = 1;
	public static final int REQUEST_CAMERA = 200;
	public static final int READ_PHONE_STATE_REQUEST = 37;

	private void requestPhoneStatePermission() {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST);

	}

	/**
	 * checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so any result
	 * other than -1 means granted.
	 */
	private boolean hasPhoneStatePermission() {
		return androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != -1;
	}

	private boolean isPhoneStateAllowed()
	{
		return hasPhoneStatePermission();
	}

	/**
	 * Delegates to ServiceUtil's on-resume start; syncOnStart calls this even inside the 30-minute
	 * window.
	 */
	private void requestSyncService() {
		ServiceUtil.getInstance().startTaskServiceOnResume(this);
	}

	@Override
	public boolean hasInternetConnection() {
		return InternetUtil.isOnline(this);
	}

	/**
	 * Runs at the start of onCreate to follow a pending navigation request stored in
	 * alertMoveScreen.
	 */
	public void openPendingAlertScreen() {

		if (getPrefManager().getString("").equalsIgnoreCase("")) {

			// unacted and acknowledge open AlertsTab with LaunchLiveMonitor set, and reminder
			// opens the area selection page. The key is cleared after navigating so the next
			// onCreate does not repeat the move.
			if (getPrefManager().getString("alertMoveScreen").
					equalsIgnoreCase("unacted") || getPrefManager().getString("alertMoveScreen").
					equalsIgnoreCase("acknowledge")) {

				alarmUnackned = 0;
				getPrefManager().setBoolean("LaunchLiveMonitor", true);
				startActivity(new Intent(BaseMainActivity.this, AlertsTab.class));
				getPrefManager().setString("alertMoveScreen", "");
			} else if (getPrefManager().getString("alertMoveScreen").
					equalsIgnoreCase("reminder")) {

				Intent intent = new Intent(BaseMainActivity.this, TodayTaskSelectAreaPage.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);

				getPrefManager().setString("alertMoveScreen", "");

			}
		}
	}

	/**
	 * Converts dp to pixels using the screen density and rounds the result; 16 dp at density 2.0
	 * gives 32 px.
	 */
	int dpToPx(int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics()));
	}

	/**
	 * Stops the ringtone and releases the shared alert dialog; onStop calls this.
	 */
	public void dismissAlerts() {
		CustomDialog.stopRingtone();
		CustomDialog.getInstance().releaseDialog();
	}

	/**
	 * Picks the dialog type from the alert at the head of the task list, checking acknowledge,
	 * then unacted, then reminder; if none matches, no dialog is shown. The dialog is posted to
	 * mUiHandler so it opens on the main thread.
	 */
	protected void showAlertDialog() {

		CustomDialog.AlertType alertType = null;

		MainTaskListUtil.getInstance().markTaskStarted();

		if (MainTaskListUtil.getInstance().isAlertsPopupHead()) {

			alertType = CustomDialog.AlertType.ACKNOWLEDGE;

		} else if (MainTaskListUtil.getInstance().isAlertsUnactedPopupHead()) {

			alertType = CustomDialog.AlertType.UN_ACTED;

		} else if (MainTaskListUtil.getInstance().isRemindersPopupHead()) {

			alertType = CustomDialog.AlertType.REMINDER;
		}

		if (alertType != null) {
			CustomDialog.AlertType finalAlertType = alertType;
			mUiHandler.post(() -> {
				CustomDialog.getInstance().showDialog(this, finalAlertType);
			});
		}
	}

	protected abstract void handleAlertAcknowledged();

	/*Refreshes the screen's contents*/
	public abstract void  refreshUi();

	/**
	 * Called from onStart. Inside the 30-minute window, after the first run, it still asks
	 * ServiceUtil for the on-resume sync. In every case it drops the current alert head and starts
	 * reminder polling, whose listener runs startSyncIfOffline on the UI handler; onStop stops
	 * that polling.
	 */
	public void syncOnStart() {
		long timeSinceUpdate = System.currentTimeMillis() - BaseTaskService.lastSuccessfulUpdate;
		if ( timeSinceUpdate >= 0 && timeSinceUpdate < 1800000L && !isFirstTime ) {
			logInstanceMessage( "[ onStart Syncing Full ]: ignoring, not yet time." );


			requestSyncService(); // start regardless
		}
		MainTaskListUtil.getInstance().removeHeadAndStopTask();

		InvokeActUtil.getDefault().loadWithDefaultDelay(this, InvokeActUtil.DIRECTION.REMINDER_ALARM_DIR);
		InvokeActUtil.getDefault().setReminderAlarmListener(
				() -> getUiHandler().post(() -> startSyncIfOffline()));
	}

	/**
	 * Requests WRITE_EXTERNAL_STORAGE under code 100 when it is not granted; the result is only
	 * logged.
	 */
	private void requestStoragePermission() {
		if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					WRITE_EXTERNAL_STORAGE);
		}
	}

	/**
	 * Logs the text it shows, then builds a titleless dialog whose OK button opens the system date
	 * settings and whose other button just closes it. The dialog is not shown if the activity is
	 * finishing.
	 */
	private void showDateTimeDialog(String date) {
		ExtensionsKt.writeToTaskServiceLog(date);
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.updatedatetime);
		TextView text_notification = dialog.findViewById(R.id.message_notification);
		text_notification.setText("Date and Time is over a minute out with the server date and time:"+date);

		final Button cancel_btn_notification = dialog.findViewById(R.id.button2_notification);

		final Button ok_btn_notification = dialog.findViewById(R.id.button1_notification);

		cancel_btn_notification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		ok_btn_notification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
				startActivity(intent);
			}
		});
		if (!isFinishing()) {
			dialog.show();
		}
	}

	/*Compares the device date, time and time zone with the server's */
	private void checkDateTimeWithServer() throws SQLException {
		// Cleared first so that onCreate does not run the check again, even if the queries below
		// fail.
		isFirstDateTimeCheck = false;
		// Both statements and the connection are closed in finally; a failure while closing them
		// is shown as a toast.
		Connection conn = DbConnectionFactory.openConnectionFromPreferences();
		PreparedStatement preparedStatement1 = null;
		PreparedStatement preparedStatement2 = null;
		try {
			// First query: the site's current date-time for the stored userCode, to be compared
			// with the device clock.
			preparedStatement2 = conn.prepareStatement("select site_current_dtm(?);");
			preparedStatement2.setString(1, getPrefManager().getString("userCode", ""));

			ResultSetWrapper rs2 = new ResultSetWrapper(preparedStatement2.executeQuery());

			if (rs2.next())
			{
				SimpleDateFormat dateFormat = Constants.createDateFormat("yyyy-MM-dd HH:mm:ss");
				LogUtils.logInfo("iq5: datetime from DB: " + rs2.readString(1));
				String time = rs2.readString(1);
				// keep only the "yyyy-MM-dd HH:mm:ss" part
				String sub = time.substring(0,19);
				LogUtils.logInfo("iq6 time: " +time);
				Date dateDB = dateFormat.parse(sub);
				long timestamp1 = dateDB.getTime();

				String str_date = dateDB.toString();

				Date date = new Date();
				LogUtils.logInfo("iq5: dateDB: " + dateDB);
				LogUtils.logInfo("iq5: timestamp1: " + timestamp1);

				long timestamp2 = date.getTime();

				LogUtils.logInfo("iq5: timestamp2: " + timestamp2);

				// The difference is absolute, so a device clock ahead of or behind the server
				// counts the same. A 45,000 ms gap passes; 61,000 ms shows the dialog with the
				// server time.
				long differenceInMilliSecond = Math.abs(timestamp1 - timestamp2);
				if (differenceInMilliSecond < TimeUnit.MINUTES.toMillis(1)) {
					LogUtils.logInfo("iq5: the dates within 1 minute");
					ExtensionsKt.writeToTaskServiceLog("The PA time is within 1 minute of db time");
				} else {
					ExtensionsKt.writeToTaskServiceLog("The PA time is greater than 1 minute of db time");
					showDateTimeDialog(str_date);
				}
			}

			// Second query: the site's time zone name, compared exactly with the device's default
			// time zone ID.
			preparedStatement1 = conn.prepareStatement("SELECT time_zone_name FROM site WHERE site_code = ?;");
			preparedStatement1.setString(1, getPrefManager().getString("userCode", ""));

			ResultSetWrapper rs1 = new ResultSetWrapper(preparedStatement1.executeQuery());
			if (rs1.next()) {
				String timezone = rs1.readString(1);

				LogUtils.logInfo("iq5: timezoneDB: " + timezone);

				TimeZone defaultTimeZone = TimeZone.getDefault();

				LogUtils.logInfo("iq5: timezone: TimeZone   " + defaultTimeZone.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + defaultTimeZone.getID());

				if (!timezone.equals(defaultTimeZone.getID())) {

					LogUtils.logInfo("iq5: showDialogTimezone called");

					// new Handler() uses the calling thread's looper. After 450 ms the date-time
					// dialog is reused, through runOnUiThread, with the zone name as its text.
					new Handler().postDelayed(()-> showDateTimeDialogOnUi(timezone),450);
				}
			}
		} catch (Exception e) {
			LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
		} finally {
			try {
				if (preparedStatement2 != null) preparedStatement2.close();
				if (preparedStatement1 != null) preparedStatement1.close();
				conn.close();
			} catch (SQLException sqle) {
				Toast.makeText(this, sqle.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Lets a caller on any thread show the date-time dialog on the main thread.
	 */
	public void showDateTimeDialogOnUi(String datetime) {
		runOnUiThread(() -> {
			showDateTimeDialog(datetime);
		});
	}

	/**
	 * Runs checkDateTimeWithServer for onCreate and logs any SQLException that escapes it.
	 */
	private void runDateTimeCheck() {
		isFirstDateTimeCheck = false;

		try {
			checkDateTimeWithServer();
		} catch (SQLException e) {
			LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * The old layout values load activity_main_new and its progress overlay; every other value
	 * loads the new design and the p_bar progress bar that setLoading uses.
	 */
	private void applyLayoutForMode() {
		if (isOldLayout()) {
			setContentView(R.layout.activity_main_new);
			loadingWheel = findViewById(com.quadarix.app.R.id.progress_overlay);
		} else {
			setContentView(R.layout.activity_main_new_design);
			progressBar = findViewById(R.id.p_bar);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openPendingAlertScreen();
		FirebaseUtil.logDashboardMainScreen("BaseMainActivity");

		// The counters are bumped before anything that logs or schedules, because myInstanceNo
		// decides in startTaskService whether this instance is the newest.
		int localInstanceCount = instanceCount.addAndGet(1);
		myInstanceNo = instanceCountTotal.addAndGet(1);
		logInstanceMessage( "[ onCreate ] instanceCount = " + localInstanceCount);
		logInstanceMessage( "[ onCreate ] instanceCountTotal = " + myInstanceNo);
		logInstanceMessage( "[ onCreate ] onCreateCallCount = " + onCreateCallCount.addAndGet(1));

		// The layout mode defaults to the new UI without option when the preference is unset. It
		// must be read before applyLayoutForMode and before any isOldLayout check.
		layoutValue = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getValue());
		applyLayoutForMode();

		pBar = findViewById(R.id.progressBar);

		refreshConnection = findViewById(R.id.refresh_connection);
		// A refresh tap while offline shows a toast. Online, it stops the blinking, shows loading
		// and re-registers the receiver so the next sync's broadcasts arrive.
		refreshConnection.setOnClickListener(view -> {
			if (!hasInternetConnection()) {
				ToastUtil.getInstance().showToast(BaseMainActivity.this, NO_INTERNET_CONNECTION);
			} else {
				setRefreshVisibility(View.GONE);
				cancelRefreshAnimation();
				setLoading(true);
				registerTaskServiceReceiver();
			}
		});

		// Created after the layout is set and before any setLoading call in the listeners can run.
		syncLoader = new SyncLoader(this);

		ExtensionsKt.writeToTaskServiceLog("-----------Main Screen (re)starting-----------");
		ExtensionsKt.writeToTaskServiceLog(new Date().toString());

		// The server time check runs at most once per instance, and only after the first sync has
		// completed.
		if (!isFirstTime && isFirstDateTimeCheck) {
			runDateTimeCheck();
		}

		// for battery status notification
		powerConnectionReceiver = new PowerConnectionReceiver();

		// Created here, but registered in onResume and startTaskService.
		myReceiver = new Receiver();

		connectionStatus = findViewById(R.id.connection_status);
		connectionStatusLayout = findViewById(R.id.connectionStatusLayout);
		connectionFailedLayout = findViewById(R.id.connectionFailedLayout);
		bannerFailedSync = findViewById(R.id.failedText);

		setConnectionStatusVisible(false);
		// The banner and the failed-sync text share one retry action: hide the banner, show
		// loading and re-register the task-service receiver. Offline, they only show a toast.
		connectionStatusLayout.setOnClickListener(view -> {
			if (hasInternetConnection()) {
				setConnectionStatusVisible(false);
				setLoading(true);
				registerTaskServiceReceiver();
			} else {
				ToastUtil.getInstance().showToast(BaseMainActivity.this, NO_INTERNET_CONNECTION);
			}
		});

		bannerFailedSync.setOnClickListener(view -> {
			if (hasInternetConnection()) {
				setConnectionStatusVisible(false);
				setLoading(true);
				registerTaskServiceReceiver();
			} else {
				ToastUtil.getInstance().showToast(BaseMainActivity.this, NO_INTERNET_CONNECTION);
			}
		});
		titleReminder = findViewById(R.id.title_3);

		dialogMessage = new Dialog(BaseMainActivity.this);
		dialogMessage.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogMessage.setContentView(R.layout.notification_alert_layout);
		dialogMessage.setCancelable(false);
		dialogMessage.setCanceledOnTouchOutside(false);

		userSetting = findViewById(R.id.imageView15);
		userSetting.setOnClickListener(v -> startActivity(new Intent(this, SettingConnection.class)));
		userLogOut = findViewById(R.id.signOut);

		PrefManager.getInstance().setBoolean("ReloginReboot", true);
		PrefManager.getInstance().setBoolean("BTContinue", false);
		// The whole perms array is requested under three request codes in a row; only the
		// REQUEST_CAMERA and REQUEST_PERMISSION results store the device id.
		requestPermissions(perms, 200);
		requestPermissions(perms, ACCESS_FINE_LOCATION);
		requestPermissions(perms, REQUEST_PERMISSION);
		ensureDeviceIdPermission();

		requestStoragePermission();
		requestUsageStatsPermission();
		username = findViewById(R.id.textView5);
		txtSites = findViewById(R.id.txt_sites);
		Typeface typeface = TypefaceUtil.getSourceSansTypeface(this);
		if (layoutValue == EnumLayoutChange.NEW_UI_WITH_OPTION.getValue() || layoutValue == EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getValue()) {
			progressPercentage = findViewById(R.id.pregress_percentage);
			txtSites.setTypeface(typeface);
		}
		taskProgress = findViewById(R.id.task_progress);
		taskProgress.setOnClickListener(view -> {
			PrefManager.getInstance().setBoolean("DailyTaskFromMain", true);
			startActivity(new Intent(BaseMainActivity.this,WebPage.class));
		});

		username.setTypeface(typeface);

		// Shows the saved user name, or User when none is saved; onResume refreshes it.
		String usr = PrefManager.getInstance().getString("UserSet", "User");
		username.setText(usr);

		PrefManager.getInstance().setBoolean("StillConnected", false);

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);

		// Startup sequence: create the marker file, start the 10-second reload timer, listen for
		// finished downloads, start the 60-second query timer, then try a sync straight away.
		createTaskCompletedMarker();

		scheduleTaskServiceReload();

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				installDownloadedApk();
			}
		};
		// Sent by the system download provider, another app: API 33+ asks for an export flag.
		if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED); else registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		scheduleQueryService();
		startTaskService();

		// Shows the current service state at once instead of waiting for the next broadcast.
		onTaskServiceState(
				BaseTaskService.getState(),
				BaseTaskService.getLastAttemptStatus() );

		// A thread policy applies to the whole main thread, not just this activity, and stays in
		// force after the activity is destroyed.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
				permitAll().build();

		StrictMode.setThreadPolicy(policy);

		registerNetworkCallback();
		PrefManager.getInstance().setMainActivity(this);

		refreshUi();
	}

	@Override
	protected void onDestroy() {

		CustomDialog.getInstance().dismissIfShowing();

		super.onDestroy();

		CustomDialog.stopRingtone();

		// Only instanceCount goes down; instanceCountTotal keeps growing so instance numbers stay
		// unique.
		int localInstanceCount = instanceCount.decrementAndGet();
		LogUtils.logInfo( "logUsage BaseMainActivity onDestroy called : [ onDestroy ] instanceCount = " + localInstanceCount);

		// Protect against receiver not registered error.
		unregisterPowerReceiver();
		unregisterTaskServiceReceiver();

		unregisterReceiver(receiver);

		unregisterNetworkCallback();

		dialogMessage.dismiss();

		logInstanceMessage( "[ onDestroy ] compositeDisposable.clear()" );
		compositeDisposable.clear();

		FirebaseUtil.logDashboardScreen("Service_Stop");
		stopService(new Intent(this, TaskService.class));
	}

	/**
	 * Unregisters only when the flag says the receiver is registered; the flag is cleared only
	 * after a successful unregister.
	 */
	private void unregisterPowerReceiver() {
		if (powerConnectionReceiverRegistered) {
			try {
				unregisterReceiver(powerConnectionReceiver);
				powerConnectionReceiverRegistered = false;
			} catch (Exception e) {
				LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
			}
		}
	}

	private void unregisterTaskServiceReceiver() {

		logInstanceMessage("unregisterTaskServiceReceiver: taskServiceRegistered=" + taskServiceReceiverRegistered);

		// The flag is cleared before unregistering, so even a failed unregister leaves the
		// receiver marked as not registered, and the next register call will try again.
		if (taskServiceReceiverRegistered) {
			taskServiceReceiverRegistered = false;
			try {
				unregisterReceiver(myReceiver);
			} catch (IllegalArgumentException e) {
				LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
			} catch (Exception e) {
				LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
			}
		}
	}

	@Override
	protected void onPause() {
		LogUtils.logInfo( "logUsage BaseMainActivity onPause called : [ onPause ] instanceCount = " + instanceCount.get());
		super.onPause();
		// Receivers are held only while resumed. Broadcasts sent while paused are missed, and
		// updateConnectionIcon in onResume restores the icon from CloudIconStatus.
		unregisterTaskServiceReceiver();
		unregisterPowerReceiver();

		isPaused = true;


		if (!isFinishing()) {
			if (dialogMessage != null) {
				dialogMessage.dismiss();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// REQUEST_CAMERA (200) and REQUEST_PERMISSION (1) both end in storeDeviceImei. The first
		// checks READ_PHONE_STATE directly, the second checks the first grant result, and other
		// codes such as ACCESS_FINE_LOCATION do nothing.
		switch (requestCode) {
			case REQUEST_CAMERA:
				if (hasPhoneStatePermission()) {
					storeDeviceImei();
				}
				break;
			case REQUEST_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					storeDeviceImei();
				}
				break;
			case WRITE_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					LogUtils.logInfo("Tomas permission granted");
				} else {
					LogUtils.logInfo("Tomas permission denied");
				}
				break;
			case PACKAGE_USAGE_STATS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					LogUtils.logInfo("PACKAGE_USAGE_STATS granted");
				} else {
					LogUtils.logInfo("PACKAGE_USAGE_STATS denied");
				}
				break;
		}
	}

	/**
	 * From Android 10 (API 29) the ANDROID_ID setting is used. On earlier versions
	 * READ_PHONE_STATE is required from API 23, and an empty string is returned without it. The
	 * IMEI comes from getImei on API 26 and up, or from getDeviceId below that, and ANDROID_ID is
	 * used when the telephony manager reports no device id.
	 */
	@SuppressLint("HardwareIds")
	public static String getDeviceId(Context ctx) {
		String deviceId = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		} else {
			final TelephonyManager mTelephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
						PackageManager.PERMISSION_GRANTED) {
					return "";
				}
			}
			if (mTelephony.getDeviceId() != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					deviceId = mTelephony.getImei();
				} else {
					deviceId = mTelephony.getDeviceId();
				}
			} else {
				deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
		Log.d("deviceId", deviceId);
		return deviceId;
	}

	/**
	 * Saves the id under deviceIMEI; it can be empty on pre-Q devices when the permission is
	 * missing.
	 */
	public void storeDeviceImei() {
		String deviceImei = getDeviceId(this);
		PrefManager.getInstance().setString("deviceIMEI", deviceImei);

	}

	@Override protected void onResume() {
		super.onResume();

		FirebaseUtil.logScreenSelect("ProbeSelectionActivity");

		Utils.logDebug("onResume MainActivity");

		String usr = PrefManager.getInstance().getString("UserSet", "User");
		username.setText(usr);

		// The shared dialog's listener is set again on every resume so actions reach the current
		// instance. Reminders refresh the daily counter, alert types go to the subclass, and every
		// outcome moves on to the next alert.
		CustomDialog.getInstance().setListener(new CustomDialog.CustomDialogOnInputListener() {
			@Override
			public void onAction(CustomDialog.AlertType alertType) {
				switch (alertType) {
					case REMINDER:
						refreshDailyTaskCounter();
						refreshTaskAlerts();
						break;
					case UN_ACTED:
					case ACKNOWLEDGE:
						handleAlertAcknowledged();
						refreshTaskAlerts();
						break;
				}
			}

			@Override
			public void onCancel() {
				refreshTaskAlerts();
			}
		});

		// don't reset the timer if we're still running down the timeout
		if ( compositeDisposable.isDisposed() && !PrefManager.getInstance().isBackgroundPref() )
		{
			// A disposed container cannot be reused, so a new one is made before both timers are
			// scheduled again; while in the background they stay off.
			compositeDisposable = new io.reactivex.disposables.CompositeDisposable();
			scheduleTaskServiceReload();

			scheduleQueryService();
			FirebaseUtil.logDashboardScreen("reloadTaskServiceStart");
		}
		int localInstanceCount = instanceCount.get();
		LogUtils.logInfo( "logUsage BaseMainActivity onResume called : [ onResume ] instanceCount = " + localInstanceCount);

		// Registers again what onPause released.
		registerTaskServiceReceiver();
		registerPowerReceiver();

		mainactivity = true;
		if (!isFinishing()) {
			if (dialogMessage != null) {
				dialogMessage.dismiss();
			}
		}
		// LaunchLiveMonitor, which openPendingAlertScreen sets when it opens AlertsTab, and
		// TaskUrl are reset whenever the main screen comes back to the front.
		getPrefManager().setBoolean("LaunchLiveMonitor", false);
		getPrefManager().setString("TaskUrl", "");

		isPaused = false;

		// Restores the icon from CloudIconStatus, since broadcasts were not received while paused.
		updateConnectionIcon();

		isPhoneStateAllowed();
	}


	@Override

	protected void onStart()

	{
		int localInstanceCount = instanceCount.get();
		LogUtils.logInfo( "logUsage BaseMainActivity onStart called : [ onStart ] instanceCount = " + localInstanceCount);
		super.onStart();
		// Asks for READ_PHONE_STATE on every start while it is missing, under
		// READ_PHONE_STATE_REQUEST (37).
		requestPhoneStatePermissionIfNeeded();
		syncOnStart();
	}

	private void requestPhoneStatePermissionIfNeeded() {

		if (!hasPhoneStatePermission()) {
			requestPhoneStatePermission();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is overridden without calling super, so pressing it does not leave this screen; the
		// press is only logged with the time.
		ExtensionsKt.writeToTaskServiceLog("back button pressed :" + new SimpleDateFormat("HH:mm:ss").format(new Date()));
	}

	@Override

	protected void onStop()

	{
		int localInstanceCount = instanceCount.get();
		LogUtils.logInfo( "logUsage BaseMainActivity onStop called : [ onStop ] instanceCount = " + localInstanceCount);
		// Disposing stops both kinds of timer until onResume rebuilds the container; alerts and
		// reminder polling also stop while the screen is hidden.
		compositeDisposable.dispose();
		dismissAlerts();
		InvokeActUtil.getDefault().stopPolling();
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		this.isFocused = hasFocus;
	}

	/**
	 * Two of the layout mode values select the old layout; any other value, including the default,
	 * selects the new design.
	 */
	boolean isOldLayout() {
		return layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getValue() || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getValue();
	}
}
