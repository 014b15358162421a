/*
 * Last step of receiving a delivery: the user picks an acceptance condition, then one of three
 * buttons turns each chosen product into a receipt_item_accepted SQL call and a
 * MainDeliveriesModel, appended to the "deliveriesList" store in PrefManager. Each button requires
 * the "Accept" preference that AcceptConditionAdapter writes, shows the overlay and runs
 * saveDeliveries on the CustomThread worker. The buttons differ in which preferences they reset
 * and which screen opens next. Supplier, reference, probe, temperature and comment are read from
 * PrefManager keys, and the products come from the static ReceivingActivity.supplierProducts. A
 * failure on the worker ends in saveFailed.
 */
package com.quadarix.app.mono.deliveries;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.CallbackBle;
import com.quadarix.app.mono.cooking_and_chilling.Product;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.TimeUtil;
import com.quadarix.app.mono.todays_checks.FirebaseUtil;
import com.quadarix.app.mono.utils.AdapterClick;
import com.quadarix.app.mono.utils.CustomThread;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AcceptActivity extends BaseActivity {

    Button proceedAndExitButton, doAnotherButton, sameAgain;
    TextView userName, subTitle1, subTitle2;
    ImageView topImage;
    RecyclerView recyclerView;
    List<String> acceptCondition;
    private Toast toast;
    /**
     * onCreate replaces this with the very list object held in ReceivingActivity.supplierProducts,
     * and it holds one entry per product to save.
     */
    List<SupplierProduct> listProducts = new ArrayList<>();
    /**
     * Statements built by saveDeliveries, in product order. Entry k is paired with product k when
     * the models are built, which relies on the list being empty when a save starts; onCreate
     * clears it.
     */
    List<String> listDeliveries = new ArrayList<>();
    /**
     * useby holds the use-by text from "UsebyDate", with the text "Use by:" replaced by "infinity"
     * in onCreate.
     */
    String siteCode, useby = "";
    FrameLayout loadingProgress;
    MainDeliveriesModel mainDeliveriesModel;
    ArrayList<MainDeliveriesModel> modelArrayList;
    int oldNewValue = 0;
    /**
     * Temperature copied into each model. saveDeliveries sets it to 0.0 when no temperature was
     * detected, and otherwise to the parsed "TemperatureDetected" value.
     */
    double temperature = 0.0;

    public static PrefManager prefManager() {
        return PrefManager.getInstance();
    }

    public static CustomThread customThread() {
        return CustomThread.getInstance();
    }

    /**
     * The "same again" path. It saves the batch and reopens ReceivingActivity in a fresh task,
     * resetting only the TempDetected, StillConnected and BTContinue flags and
     * CallbackBle.shouldContinue. Unlike the other two buttons it leaves the reference, comment,
     * process, metric, range and the static product list in place, so the next pass sees them
     * again.
     */
    private void startReceiving() {
        // An empty "Accept" means no condition was tapped since onCreate removed the key.
        if (prefManager().getStringWithDefault("Accept", "").equals("")) {
            showToast("Select an Option and try again later!");
        } else {
            loadingProgress.setVisibility(View.VISIBLE);
            // Everything in this block runs off the UI thread. Any exception, including a failed
            // temperature parse inside saveDeliveries, stops the worker and calls saveFailed, so
            // the overlay does not stay up.
            customThread().startThread(() -> {
                try {
                    saveDeliveries();
                    prefManager().setBoolean("TempDetected", false);
                    prefManager().setBoolean("StillConnected", false);
                    CallbackBle.shouldContinue = false;
                    PrefManager.getInstance().setBoolean("BTContinue", false);
                    Intent intent = new Intent(AcceptActivity.this, ReceivingActivity.class);
                    AdapterClick.getInstance();
                    // The photos are deleted only after saveDeliveries has read and encoded the
                    // first one.
                    AdapterClick.deleteDeliveryPhotos(AcceptActivity.this);
                    // CLEAR_TASK together with NEW_TASK empties the task, so the back stack then
                    // holds only the new ReceivingActivity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    customThread().stopThread();
                } catch (Exception e) {
                    customThread().stopThread();
                    saveFailed();
                    Log.e("Exception is ", String.valueOf(e.getMessage()));
                }
            });
        }
    }

    private void setupLayout() {
        oldNewValue = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);
        // "OldNewConfig" set to 1 or -2 selects the old layout. Anything else, including the -1
        // default, selects the new one. Both layouts must supply every view ID that onCreate looks
        // up.
        if (oldNewValue == 1 || oldNewValue == -2) {
            setContentView(R.layout.activity_accept_old);
        } else {
            setContentView(R.layout.activity_accept);
        }
    }

    /**
     * Doubles each single quote so the value fits inside a '...' SQL literal; for example, it's
     * becomes it''s. A null comes back as null, which string concatenation then writes as the text
     * null.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Writes each byte as two lowercase hex digits after a \x prefix. The mask b & 0xff turns a
     * negative byte such as -1 into 255 ("ff"), and values below 16 get a leading zero. So {10,
     * -1} gives \x0aff, and an empty array gives just \x.
     */
    public String encodeBytes(byte[] peso1) {
        StringBuilder imageBytes = new StringBuilder();
        for (byte b : peso1) {
            int i = b & 0xff;
            if (i < 0x10) imageBytes.append("0");
            imageBytes.append(Integer.toHexString(i));
        }
        return "\\x" + imageBytes.toString();
    }

    void saveDeliveries() {
        File allePhotosDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            Bitmap bitmap = null, myBitmapFull = null;
            // Only the first entry returned by listFiles is used, and listFiles does not promise
            // any order.
            if (allePhotosDir.listFiles().length != 0) {
                File sampleFile = allePhotosDir.listFiles()[0];
                // The thumbnail is scaled and center-cropped to 150 by 200 pixels from its own
                // decode of the same file. encodeBitmap recycles each bitmap, so each must be
                // encoded only once.
                bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(allePhotosDir + "/" + sampleFile.getName()), 150, 200);
                myBitmapFull = BitmapFactory.decodeFile(allePhotosDir + "/" + sampleFile.getName());
            }
            // With no photo, both bitmaps stay null and encodeBitmap returns a bare \x for each.
            String image = encodeBitmap(myBitmapFull);
            String thumbnail = encodeBitmap(bitmap);
            // One statement per product. The two branches differ only in the fourth argument, the
            // temperature.
            for (int k = 0; k < listProducts.size(); k++) {
                Product product = listProducts.get(k);
                String saveProductDelivery;
                // With no detected temperature, the Java null is concatenated as the word null, so
                // the SQL gets NULL while the model field falls back to 0.0.
                if (PrefManager.getInstance().getStringWithDefault("TemperatureDetected", "").equals("")) {
                    temperature = 0.0;
                    // The sixth argument is formatUseByDate(k), a timestamp k hours after now,
                    // while the user's use-by text goes in as the second-to-last argument. image
                    // and thumbnail are inserted without escaping because they contain only \x and
                    // hex digits.
                    saveProductDelivery = "SELECT receipt_item_accepted('" + escapeSqlLiteral(siteCode) + "',"
                            + PrefManager.getInstance().getIntWithDefault("Supplier_no", 0) + ","
                            + product.getProductId() + ", "
                            + null + ","
                            + PrefManager.getInstance().getIntWithDefault("handprobe_no", 0) + ","
                            + "'" + escapeSqlLiteral(formatUseByDate(k)) + "',"
                            + "'" + escapeSqlLiteral(PrefManager.getInstance().getStringWithDefault("getProcess", "None")) + "',"
                            + "'" + escapeSqlLiteral(PrefManager.getInstance().getStringWithDefault("getMetric", "None")) + "',"
                            + "'" + escapeSqlLiteral(PrefManager.getInstance().getStringWithDefault("getRange", "None")) + "',"
                            + "'" + image + "',"
                            + "'" + thumbnail + "',"
                            + "'" + escapeSqlLiteral(currentTimestamp()) + "',"
                            + "'" + escapeSqlLiteral(PrefManager.getInstance().getStringWithDefault("ReferenceNumber", "")) + "',"
                            + "'" + escapeSqlLiteral(PrefManager.getInstance().getStringWithDefault("Accept", "")) + "',"
                            + "'" + escapeSqlLiteral(useby) + "',"
                            + "'" + escapeSqlLiteral(PrefManager.getInstance().getStringWithDefault("CommentDelivery", "")) + "');";

                } else {
                    // parseDouble throws NumberFormatException on non-numeric text. That exception
                    // leaves this method through the catch below and reaches saveFailed.
                    temperature = Double.parseDouble(PrefManager.getInstance().getStringWithDefault("TemperatureDetected", ""));
                    saveProductDelivery = "SELECT receipt_item_accepted('" + escapeSqlLiteral(siteCode) + "',"
                            + PrefManager.getInstance().getIntWithDefault("Supplier_no", 0) + ","
                            + product.getProductId() + ", "
                            + temperature + ","
                            + PrefManager.getInstance().getIntWithDefault("handprobe_no", 0) + ","
                            + "'" + escapeSqlLiteral(formatUseByDate(k)) + "',"
                            + "'" + escapeSqlLiteral(PrefManager.getInstance().getStringWithDefault("getProcess", "None")) + "',"
                            + "'" + escapeSqlLiteral(PrefManager.getInstance().getStringWithDefault("getMetric", "None")) + "',"
                            + "'" + escapeSqlLiteral(PrefManager.getInstance().getStringWithDefault("getRange", "None")) + "',"
                            + "'" + image + "',"
                            + "'" + thumbnail + "',"
                            + "'" + escapeSqlLiteral(currentTimestamp()) + "',"
                            + "'" + escapeSqlLiteral(PrefManager.getInstance().getStringWithDefault("ReferenceNumber", "")) + "',"
                            + "'" + escapeSqlLiteral(PrefManager.getInstance().getStringWithDefault("Accept", "")) + "',"
                            + "'" + escapeSqlLiteral(useby) + "',"
                            + "'" + escapeSqlLiteral(PrefManager.getInstance().getStringWithDefault("CommentDelivery", "")) + "');";
                }
                // The statement is only collected here. It is stored in the matching model below
                // and is not run in this method.
                listDeliveries.add(saveProductDelivery);
            }
        } catch (Exception e) {
            // The exception is logged and rethrown so the worker's catch still runs saveFailed. No
            // models are stored when building the statements fails.
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            throw e;
        }

        // A stored list is loaded and extended, so earlier saved deliveries are kept and the new
        // ones appended. Otherwise the empty list created in onCreate is used.
        if (PrefManager.getInstance().getMainDeliveriesModels("deliveriesList", getApplicationContext()) != null) {
            modelArrayList = PrefManager.getInstance().getMainDeliveriesModels("deliveriesList", getApplicationContext());
        }
        for (int k = 0; k < listProducts.size(); k++) {
            // Each model copies the shared delivery preferences plus product k's id, name and
            // statement k. temperature holds the last loop pass's value, which is the same for
            // every product because it comes from one preference.
            mainDeliveriesModel = new MainDeliveriesModel(PrefManager.getInstance().getStringWithDefault("ReferenceNumber", ""),
                    PrefManager.getInstance().getIntWithDefault("Supplier_no", 0),
                    PrefManager.getInstance().getStringWithDefault("Supplier_name", ""),
                    PrefManager.getInstance().getIntWithDefault("CategoryId", 0),
                    PrefManager.getInstance().getStringWithDefault("CategoryName", ""),
                    listProducts.get(k).getProductId(),
                    listProducts.get(k).getProductName(),
                    useby,
                    temperature,
                    PrefManager.getInstance().getIntWithDefault("handprobe_no", 0),
                    PrefManager.getInstance().getStringWithDefault("getProcess", "None"),
                    PrefManager.getInstance().getStringWithDefault("getMetric", "None"),
                    PrefManager.getInstance().getStringWithDefault("getRange", "None"),
                    PrefManager.getInstance().getStringWithDefault("CommentDelivery", ""),
                    listDeliveries.get(k),
                    PrefManager.getInstance().getStringWithDefault("ActionProbe", ""),
                    PrefManager.getInstance().getBooleanWithDefault("Range", false));
            modelArrayList.add(mainDeliveriesModel);
            // The whole list is written back after each append, so a failure midway leaves the
            // models added so far stored.
            PrefManager.getInstance().saveMainDeliveriesModels(modelArrayList, "deliveriesList", getApplicationContext());
        }
    }

    /**
     * The current time in TimeUtil's timestamp format, taken separately for each statement.
     */
    public String currentTimestamp() {
        return TimeUtil.getTimestampFormat().format(new Date());
    }

    /**
     * Adds count hours to now, formats the result and converts it to the database zone. For a
     * batch built at 10:00, products 0, 1 and 2 get 10:00, 11:00 and 12:00 before the zone
     * conversion.
     */
    public String formatUseByDate(int count) {
        String finalDate = TimeUtil.getDateTimeFormat().format(org.apache.commons.lang3.time.DateUtils.addHours(new Date(), count));
        return TimeUtil.toDatabaseZone(finalDate);
    }

    /**
     * Compresses to JPEG at quality 50, hex-encodes the bytes with encodeBytes and recycles the
     * bitmap, so the caller must not draw or reuse it afterwards. A null bitmap yields the bare
     * prefix \x.
     */
    public String encodeBitmap(Bitmap myBitmapFull) {
        if (myBitmapFull == null) {
            return "\\x";
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        myBitmapFull.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] peso1 = stream.toByteArray();
        myBitmapFull.recycle();
        String encoded = encodeBytes(peso1);
        LogUtils.log(encoded);
        return encoded;
    }

    // A save on the worker failed: the overlay goes and the user is told.
    private void saveFailed() {
        // saveFailed is called from the worker, so the view change and the toast are posted to the
        // UI thread.
        runOnUiThread(() -> {
            loadingProgress.setVisibility(View.GONE);
            showToast("Saving failed, try again");
        });
    }

    /**
     * Reuses a single Toast. On the first call toast is null, so setText throws and the catch
     * creates and shows a new one. Later calls only change the text, and show the toast only when
     * it is not already on screen.
     */
    public void showToast(String msg) {
        try {
            toast.setText(msg);
            if (!toast.getView().isShown()) {
                toast.show();
            }
        } catch (Exception e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            toast = Toast.makeText(AcceptActivity.this, msg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupLayout must run before any findViewById, because the chosen layout supplies every
        // view looked up below.
        setupLayout();
        // A new screen starts with no choice; a resume keeps the one its list shows.
        PrefManager.getInstance().remove2("Accept");
        // This assigns a reference, so both names point to one list. When the buttons later point
        // the static field at a new list, listProducts still holds the old one.
        listProducts = ReceivingActivity.supplierProducts;
        loadingProgress = findViewById(com.quadarix.app.R.id.progress_overlay);
        doAnotherButton = findViewById(R.id.proceedbtn);
        sameAgain = findViewById(R.id.sameagain);
        recyclerView = findViewById(R.id.list_reason);
        siteCode = PrefManager.getInstance().getStringWithDefault("userCode", "");
        userName = findViewById(com.quadarix.app.R.id.user);
        subTitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle2 = findViewById(com.quadarix.app.R.id.subtitle2);
        topImage = findViewById(com.quadarix.app.R.id.pa_image);
        // Clearing the statements and creating an empty model list here gives saveDeliveries a
        // clean start and a list to append to when nothing is stored yet.
        listDeliveries.clear();
        modelArrayList = new ArrayList<>();
        Typeface typeface = TypefaceUtil.getSourceSansTypeface(AcceptActivity.this);
        userName.setTypeface(typeface);
        subTitle2.setTypeface(typeface);
        subTitle1.setTypeface(typeface);
        proceedAndExitButton = findViewById(R.id.proceedexit);
        userName.setText(PrefManager.getInstance().getStringWithDefault("UserSet", "User"));
        subTitle1.setText(R.string.activity_accept_subtitle1_text);
        subTitle2.setText(R.string.activity_accept_subtitle2_text);
        topImage.setImageResource(R.drawable.dleivery);
        // The conditions appear as radio rows, and a tap writes the chosen text to "Accept".
        acceptCondition = BaseTaskService.acceptConditionRS.copyList();
        AcceptConditionAdapter adapter;
        adapter = new AcceptConditionAdapter(acceptCondition);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(AcceptActivity.this));
        adapter.notifyDataSetChanged();

        useby = PrefManager.getInstance().getStringWithDefault("UsebyDate", "");
        if (useby.equals("Use by:")) {
            useby = "infinity";
        }

        sameAgain.setOnClickListener(v -> {
            startReceiving();
        });

        // The "do another" path. It saves the batch, then clears the probe flags, source flags,
        // form preferences and the static product list, so ReceivingActivity starts a new delivery
        // from scratch. FromDeliveries is the one flag set to true.
        doAnotherButton.setOnClickListener(v -> {
            if (PrefManager.getInstance().getStringWithDefault("Accept", "").equals("")) {
                showToast("Select an Option and try again later!");
            } else {
                loadingProgress.setVisibility(View.VISIBLE);
                CustomThread.getInstance().startThread(() -> {
                    try {
                        saveDeliveries();

                        PrefManager.getInstance().setBoolean("TempDetected", false);
                        PrefManager.getInstance().setBoolean("StillConnected", false);
                        CallbackBle.shouldContinue = false;
                        PrefManager.getInstance().setBoolean("BTContinue", false);

                        PrefManager.getInstance().setBoolean("BatchProbe", false);
                        PrefManager.getInstance().setBoolean("FridgeProbe", false);
                        PrefManager.getInstance().setBoolean("FromDeliveries", true);
                        PrefManager.getInstance().setBoolean("FromAllergens", false);
                        PrefManager.getInstance().setBoolean("FromCanEat", false);
                        PrefManager.getInstance().setBoolean("FromCantEat", false);
                        PrefManager.getInstance().setBoolean("FromSettings", false);
                        PrefManager.getInstance().setBoolean("FromMeal", false);
                        PrefManager.getInstance().remove2("WeightSelected");
                        PrefManager.getInstance().remove2("Peso1");
                        PrefManager.getInstance().remove2("Peso2");
                        PrefManager.getInstance().remove2("IncidentName");
                        PrefManager.getInstance().remove2("ProductSupplierId");
                        PrefManager.getInstance().remove2("CategorySupplierId");
                        PrefManager.getInstance().remove2("ProductSupplierName");
                        PrefManager.getInstance().remove2("userChoiceSpinner");
                        PrefManager.getInstance().remove2("UsebyDate");
                        PrefManager.getInstance().remove2("CommentDelivery");
                        PrefManager.getInstance().setString("TempValue", "");
                        PrefManager.getInstance().remove2("ReferenceNumber");
                        PrefManager.getInstance().remove2("getProcess");
                        PrefManager.getInstance().remove2("getMetric");
                        PrefManager.getInstance().remove2("getRange");
                        PrefManager.getInstance().setString("TemperatureDetected", "");
                        // Points the static list at a new empty list, while listProducts keeps the
                        // old one.
                        ReceivingActivity.supplierProducts = new ArrayList<>();
                        Intent intent = new Intent(AcceptActivity.this, ReceivingActivity.class);
                        AdapterClick.getInstance();
                        AdapterClick.deleteDeliveryPhotos(AcceptActivity.this);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        CustomThread.getInstance().stopThread();
                        finish();
                    } catch (Exception e) {
                        CustomThread.getInstance().stopThread();
                        saveFailed();
                        Log.e("Exception is ", String.valueOf(e.getMessage()));
                    }
                });
            }
        });

        // The "proceed and exit" path. It saves, sets Receipt_no to 0, clears temperature,
        // comment, process, metric and range, and opens MainDeliveriesActivity in a cleared task.
        // The reference number and supplier preferences stay set.
        proceedAndExitButton.setOnClickListener(v -> {
            if (PrefManager.getInstance().getStringWithDefault("Accept", "").equals("")) {
                showToast("Select an Option and try again later!");
            } else {
                loadingProgress.setVisibility(View.VISIBLE);
                CustomThread.getInstance().startThread(() -> {
                    try {
                        saveDeliveries();
                        PrefManager.getInstance().setInt("Receipt_no", 0);
                        PrefManager.getInstance().setString("TemperatureDetected", "");
                        PrefManager.getInstance().setString("CommentDelivery", "");
                        PrefManager.getInstance().remove2("getProcess");
                        PrefManager.getInstance().remove2("getMetric");
                        PrefManager.getInstance().remove2("getRange");
                        ReceivingActivity.supplierProducts = new ArrayList<>();
                        Intent intent = new Intent(AcceptActivity.this, MainDeliveriesActivity.class);
                        AdapterClick.getInstance();
                        AdapterClick.deleteDeliveryPhotos(AcceptActivity.this);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        CustomThread.getInstance().stopThread();
                        finish();
                    } catch (Exception e) {
                        LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
                        CustomThread.getInstance().stopThread();
                        saveFailed();
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a screen view each time the activity comes to the front.
        FirebaseUtil.logScreenSelect("AcceptActivity");
    }
}
