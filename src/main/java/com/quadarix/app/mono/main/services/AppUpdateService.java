/*
 * Checks a remote JSON file for a newer app build and, when one is found, downloads its APK
 * through the system download manager while running as a foreground service. onHandleIntent reads
 * the JSON file name from default shared preferences and fetches it asynchronously with Retrofit.
 * The callback stores the download URL and version in fields, splits the version into three
 * numbers and compares them with the build numbers held in this class. A newer major or minor
 * number leads through checkWritePermission to downloadApk, which removes earlier APK copies from
 * the Downloads folder and queues the new download from the stored URL.
 */
package com.quadarix.app.mono.main.services;

import android.Manifest;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.management.app_info.GetDataService;
import com.quadarix.app.mono.management.app_info.MonikaGoJSON;
import com.quadarix.app.mono.management.app_info.RetrofitClientInstance;
import com.quadarix.app.mono.utils.LogUtils;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/*
    Servizio utilizzato per verificare lo stato dell'app e di scaricarne l'aggiornamento se esiste
 */
public class AppUpdateService extends IntentService{

    /**
     * Filled by the response callback; downloadApk reads apkUrl, so it must be set before a
     * download is queued.
     */
    private String apkUrl = "", apkVersionServer = "";
    /**
     * Version of this build as three numbers, here 1.0.476, compared part by part with the
     * server's.
     */
    private final int buildMajorVersion = Integer.parseInt("1");
    private final int buildMinorVersion = Integer.parseInt("0");
    private final int buildPatchVersion = Integer.parseInt("476");
    /**
     * Server version parts, overwritten on each parsed response; they stay 0 until a version
     * string is parsed.
     */
    private int serverApkMajorVersion = 0, serverApkMinorVersion = 0, serverApkPatchVersion = 0;
    /**
     * Kept in a field so the pending request outlives onHandleIntent; inside the callback the
     * parameter of the same name shadows it.
     */
    private Call<MonikaGoJSON> call;

    public AppUpdateService() {
        super("");
    }

    /**
     * Creates a low-importance channel and shows an ongoing notification with id 2 so the service
     * can run in the foreground; only called on Android 8.0 and later, where channels exist.
     */
    private void startForegroundNotification(){
        final String CHANNEL_ID = "com.quadarix.app";
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "My Background Service",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        manager.createNotificationChannel(channel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("App is running in background")
                .setSmallIcon(R.mipmap.iconsync)
                .setPriority(1)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(2, notification);
    }

    /**
     * Only starts the download when storage write permission is already granted; otherwise the
     * update is skipped without a message, as nothing here asks for the permission.
     */
    public void checkWritePermission() {
        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            downloadApk();
        }
    }

    /**
     * The argument is appended directly to the external storage root, so it must begin with a
     * separator, e.g. "/Download/x.apk".
     */
    public Boolean externalFileExists(String file) {
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + file);

        return f.exists();
    }

    public void deleteExternalFile(String path) {
        if(externalFileExists( path )) {
            File fdelete = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);
            if (fdelete.delete()) {
                LogUtils.debug("File deleted successfully.");
            } else {
                LogUtils.debug("File already deleted.");
            }
        }
    }

    /**
     * Deletes every file in the folder whose name begins with the APK name minus its extension, so
     * a copy such as "app-primeUniversalVersion-release-1.apk" is removed too.
     */
    public void deleteOldApkFiles( String path ) {
        String apkFile = "app-primeUniversalVersion-release.apk";
        // The regex strips the final dot and everything after it, giving
        // "app-primeUniversalVersion-release".
        String baseFileName = apkFile.replaceFirst("[.][^.]+$", "");
        File folder = new File(path);
        // listFiles returns null when the path isn't a directory or can't be read, and then
        // nothing is deleted.
        if (folder.listFiles() != null) {
            for (File fileEntry : folder.listFiles()) {
                if (fileEntry.getName().startsWith(baseFileName)) {
                    if (fileEntry.delete()) {
                        LogUtils.debug("File deleted successfully.");
                    } else {
                        LogUtils.debug("File already deleted.");
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from Android 8.0, so older versions go foreground with a bare
        // notification under id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        } else {
            // Start the service in the foreground
            startForeground(1, new Notification());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        Retrofit retrofit = RetrofitClientInstance.INSTANCE.getRetrofitInstance();

        // Verifico lo stato del json uploaded
        if (retrofit != null) {
            GetDataService service = retrofit.create(GetDataService.class);
            // The file name comes from the "jsonuploadfile" preference and is null when that key
            // was never stored; the returned call is null-checked below.
            call = service.fetchFromUrl(sharedPref.getString("jsonuploadfile" ,null ));

            if (call != null) {
                // Asynchronous: onHandleIntent returns at once and the result arrives later in
                // onResponse or onFailure, which Retrofit runs on the main thread on Android.
                call.enqueue(new Callback<MonikaGoJSON>() {
                    @Override
                    public void onResponse(Call<MonikaGoJSON> call, Response<MonikaGoJSON> response) {
                        if(response.body() != null) {
                            if(response.body().getPackageInfo() != null) {
                                // A missing URL or version becomes an empty string; an empty
                                // version then fails to parse below and is only logged.
                                apkUrl = response.body().getPackageInfo().getDownloadUrl() != null ? response.body().getPackageInfo().getDownloadUrl() : "";
                                apkVersionServer = response.body().getPackageInfo().getCurrentVersionNumber() != null ? response.body().getPackageInfo().getCurrentVersionNumber() : "";

                                // Splits on literal dots: "1.1.0" gives ["1","1","0"]; a version
                                // with fewer than three parts throws
                                // ArrayIndexOutOfBoundsException at the missing index, caught
                                // below.
                                String[] strings = apkVersionServer.split("\\.");
                                try{
                                    serverApkMajorVersion = Integer.parseInt(strings[0]);
                                    serverApkMinorVersion = Integer.parseInt(strings[1]);
                                    serverApkPatchVersion = Integer.parseInt(strings[2]);

                                    Log.e("Exception is ", serverApkMajorVersion + ">>>>>" + serverApkMinorVersion);

                                    // Trace with build 1.0.476: server "2.0.0" downloads on the
                                    // major check, "1.1.0" on the minor check, "1.0.500" reaches
                                    // the patch branch, and "0.9.999" matches neither branch.
                                    if (buildMajorVersion < serverApkMajorVersion) {
                                        checkWritePermission();
                                    } else if (buildMajorVersion == serverApkMajorVersion) {
                                        if (buildMinorVersion < serverApkMinorVersion) {
                                            checkWritePermission();
                                        } else {
                                            if (buildPatchVersion < serverApkPatchVersion) {
                                                // Patch-level updates do not trigger a download
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    LogUtils.error("Exception is ", String.valueOf(e.getMessage()));
                                    LogUtils.debug("errorDev: " + e.toString());
                                }

                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<MonikaGoJSON> call, Throwable throwable) {
                        LogUtils.error("Exception is ", String.valueOf(throwable.getMessage()));
                        // Shows the failure message to the user as a long toast from the
                        // application context.
                        Toast.makeText(getApplicationContext(), throwable.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    public void downloadApk() {
        // Clears earlier copies from the Downloads folder before a new download with the same file
        // name is queued.
        deleteOldApkFiles( (Environment.getExternalStorageDirectory()) + "/Download" );
        deleteExternalFile(Environment.getExternalStorageDirectory() + "/Download/app-primeUniversalVersion-release.apk");
        // The request accepts only HTTP or HTTPS URIs, so an empty apkUrl throws here; that
        // exception reaches the callback's catch block and is only logged.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        // A standard public folder by its name: "/Download" is refused since Android 10.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "app-primeUniversalVersion-release.apk");
        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

}
