package com.quadarix.app.mono;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.quadarix.app";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "UniversalVersion";

  public static final int VERSION_CODE = 476;

  public static final String VERSION_NAME = "1.0.476";

  public static final String BASE_URL = "https://www.vendor.example";

  public static final String ADD_CERTIFICATES = "ON";

  public static final String LOGOUT = "ON";

  public static final String MONIKA_LOGO = "ON";

  public static final boolean PENDING_QUEUE_SERVICE = true;

  public static final String PRIME_OR_GO = "prime";

  public static final long RELOGIN_DURATION = 7200000L;

  public static final String REMINDER = "ON";

  public static final String REMINDER3_FREQUENCY_MINS = "60";

  public static final String SERVER_URL = "203.0.113.10";

  public static final String SERVER_PORT = "7450";

  public static final String TASK_EXPIRY_TIME_MINS = "10";

  public static final boolean POPUP_SOUNDS = true;

  public static final String apk_filename = "app-primeUniversalVersion-release.apk";

  public static final String weeklysurvey = "https://s.surveyplanet.com/boarpuV";

  public static final String helppage = "https://www.vendor.example/help-centre/";

  public static final String mymonikaweblink = "https://vendor-web.customer.example/prime/";

  public static final String live_monitoring = "https://ozmulti.vendor.example/prime/index.php/dashboard/region/0/site/1220/live_monitoring";

  public static final String json_upload_filename = "/wp-content/uploads/VendorPrime/customer/app-primeCUSTOMERVersion-release.json";

  public static final String versionUiConfiguration = "-2";

  public static final String APK_NAME = "UN";

  public static final String versionBuild = "476";

  public static final String versionMajorBuild = "1";

  public static final String versionMinorBuild = "0";

  public static final String versionPatchBuild = "476";
}
