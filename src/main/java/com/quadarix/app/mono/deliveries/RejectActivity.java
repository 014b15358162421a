/*
 * Rejection screen of the delivery receiving flow. It lists the reject reasons from
 * BaseTaskService as a single-choice list and turns the current products into stored rejection
 * records. RejectReasonAdapter writes the chosen reason to the "Reject" preference, and each of
 * the three buttons checks that preference before doing anything. A button press shows the loading
 * overlay and runs saveDeliveries on a CustomThread worker, which reads the first delivery photo,
 * builds one receipt_item_rejected query text per product and appends a MainDeliveriesModel for
 * each to the "deliveriesList" preference. The button then resets its own set of preferences and
 * starts the next screen in a cleared task.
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
import com.quadarix.app.mono.utils.AdapterClick;
import com.quadarix.app.mono.utils.CustomThread;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class RejectActivity extends BaseActivity {


    Button proceedAndExitButton;

    Button doAnotherButton;
    Button sameAgain;

    RecyclerView recyclerView;
    List<String> rejectReason;



    /**
     * Replaced in onCreate by ReceivingActivity.supplierProducts; saveDeliveries writes one query
     * and one model for each entry, in list order.
     */
    List<SupplierProduct> listProducts = new ArrayList<>();
    FrameLayout loadingWheel;
    ImageView topImage;
    TextView username, subtitle1, subtitle2;

    /**
     * Query texts built by saveDeliveries, one per product in listProducts order; the model loop
     * reads them back by the same index, so it relies on this list being empty when a save starts.
     */
    ArrayList<String> listDeliveries = new ArrayList<>();
    MainDeliveriesModel mainDeliveriesModel;
    /**
     * Starts empty in onCreate and is replaced by the stored deliveriesList, when there is one,
     * before new models are appended.
     */
    ArrayList<MainDeliveriesModel> modelArrayList;

    int oldNewValue = 0;



    String siteCode;


    /**
     * Temperature of the last save: 0 when no reading was stored, otherwise the parsed
     * TemperatureDetected value, shared by every product's model.
     */
    double temperature = 0d;
    private Toast toast;

    String useby = "";

    private void setupLayout() {
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);
        // OldNewConfig values 1 and -2 select the old layout; anything else, including the default
        // -1, selects the new one.
        if (oldNewValue != 1 && oldNewValue != -2) {
            setContentView(R.layout.activity_reject);
        } else {
            setContentView(R.layout.activity_reject_old);
        }
    }

    private void loadUsebyDate() {
        useby = PrefManager.getInstance().getString("UsebyDate", "");
        // The bare label Use by: means no date was entered, so it is stored as an empty string.
        if (useby.equals("Use by:")) {
            useby = "";
        }
    }

    /**
     * Each byte is masked with 0xFF so negative bytes become 128 to 255, and single hex digits get
     * a leading zero. For example, {10, -1} gives \x0aff, and an empty array gives just \x.
     */
    public String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        String hex;
        for (byte aByte : bytes) {
            hex = Integer.toHexString(0xFF & aByte);
            if (hex.length() < 2)
                hexString.append("0");
            hexString.append(Integer.toHexString(0xFF & aByte));
        }
        hex = "\\x" + hexString.toString();

        return hex;

    }

    /**
     * Builds the rejection records but runs no SQL itself: each query text ends up inside a
     * MainDeliveriesModel. It runs on the worker each button starts, and any exception propagates
     * to that worker's catch.
     */
    void saveDeliveries() throws SQLException {
        String query;


        // If this directory or its file listing is null, the resulting NullPointerException is
        // logged and rethrown by the catch below, so the caller's failure path runs.
        File directory = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);


        try {
            Bitmap thumbImage = null;
            Bitmap fullImage = null;
            // Only the first entry listFiles returns is used, and File.listFiles guarantees no
            // order. With no files both bitmaps stay null and encode to the bare prefix.
            if (Objects.requireNonNull(directory.listFiles()).length != 0) {
                File f = Objects.requireNonNull(directory.listFiles())[0];

                // Two separate decodes are needed because encodeBitmap recycles the bitmap it
                // encodes. The thumbnail is scaled and cropped to 150 by 200 pixels.
                thumbImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(directory + "/" + f.getName()), 150, 200);
                fullImage = BitmapFactory.decodeFile(directory + "/" + f.getName());
            }
            String encodedOriginal = encodeBitmap(fullImage);
            Log.d("original thumbnail:", encodedOriginal);

            String thumbnailStringImage = encodeBitmap(thumbImage);


            for (int i = 0; i < listProducts.size(); i++) {
                Product product = listProducts.get(i);

                // An empty TemperatureDetected means no probe reading: the temperature argument
                // becomes the unquoted word null, and the field is reset to 0 for the models.
                if (PrefManager.getInstance().getString("TemperatureDetected", "").equals("")) {
                    temperature = 0d;
                    // Text fields have their single quotes doubled, so O'Brien becomes 'O''Brien';
                    // the replaceAll calls do the same doubling. getFormattedTime(i) adds i hours
                    // to now, so three products get now, now+1h and now+2h.
                    query = "SELECT receipt_item_rejected('" + quoteLiteral(siteCode) + "'," + PrefManager.getInstance().getInt("Supplier_no", 0) + "," + product.getProductId() + ", " + null + "," + PrefManager.getInstance().getInt("handprobe_no", 0) + ",'" + quoteLiteral(getFormattedTime(i)) + "','" + quoteLiteral(PrefManager.getInstance().getString("getProcess", "None")) + "','" + quoteLiteral(PrefManager.getInstance().getString("getMetric", "None")) + "','" + quoteLiteral(PrefManager.getInstance().getString("getRange", "None")) + "','" + quoteLiteral(encodedOriginal) + "','" + quoteLiteral(thumbnailStringImage) + "','" + quoteLiteral(getCurrentTime()) + "','" + PrefManager.getInstance().getString("ReferenceNumber", "").replaceAll("'", "''") + "','" + PrefManager.getInstance().getString("Reject", "").replaceAll("'", "''") + "','" +
                            quoteLiteral(useby) + "','" + PrefManager.getInstance().getString("CommentDelivery", "").replaceAll("'", "''") + "');";
                    Log.d("final query", query);

                } else {

                    // A non-numeric TemperatureDetected makes parseDouble throw
                    // NumberFormatException, which the catch logs and rethrows before anything is
                    // added.
                    temperature = Double.parseDouble(PrefManager.getInstance().getString("TemperatureDetected", ""));
                    Log.d("temp: ", "value: " + temperature);
                    query = "SELECT receipt_item_rejected('" + quoteLiteral(siteCode) + "'," + PrefManager.getInstance().getInt("Supplier_no", 0) + "," + product.getProductId() + ", " + temperature + "," + PrefManager.getInstance().getInt("handprobe_no", 0) + ",'" + quoteLiteral(getFormattedTime(i)) + "','" + quoteLiteral(PrefManager.getInstance().getString("getProcess", "None")) + "','" + quoteLiteral(PrefManager.getInstance().getString("getMetric", "None")) + "','" + quoteLiteral(PrefManager.getInstance().getString("getRange", "None")) + "','" + quoteLiteral(encodedOriginal) + "','" + quoteLiteral(thumbnailStringImage) + "','" + quoteLiteral(getCurrentTime()) + "','" + PrefManager.getInstance().getString("ReferenceNumber", "").replaceAll("'", "''") + "','" + PrefManager.getInstance().getString("Reject", "").replaceAll("'", "''") + "','" + quoteLiteral(useby) + "','"
                            + PrefManager.getInstance().getString("CommentDelivery", "").replaceAll("'", "''") + "');";
                    Log.d("final query", query);

                }
                listDeliveries.add(query);

            }


        } catch (Exception e) {
            LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
            throw e;
        }


        // The stored list is kept only when non-null; otherwise the empty list from onCreate is
        // used, so new models are appended after any saved ones.
        if (PrefManager.getInstance().getMainDeliveriesModels("deliveriesList", getApplicationContext()) != null) {

            modelArrayList = PrefManager.getInstance().getMainDeliveriesModels("deliveriesList", getApplicationContext());

        }
        Log.d("deliveries:", "list : " + PrefManager.getInstance().getMainDeliveriesModels("deliveriesList", getApplicationContext()));

        // Each model pairs product i with query i, and the whole list is saved after every append,
        // so a failure mid-loop leaves the models added so far in the preference.
        for (int i = 0; i < listProducts.size(); i++) {

            mainDeliveriesModel = new MainDeliveriesModel(PrefManager.getInstance().getString("ReferenceNumber", ""), PrefManager.getInstance().getInt("Supplier_no", 0), PrefManager.getInstance().getString("Supplier_name", ""), PrefManager.getInstance().getInt("CategoryId", 0), PrefManager.getInstance().getString("CategoryName", ""), listProducts.get(i).getProductId(), listProducts.get(i).getProductName(), useby, temperature, PrefManager.getInstance().getInt("handprobe_no", 0), PrefManager.getInstance().getString("getProcess", "None"), PrefManager.getInstance().getString("getMetric", "None"), PrefManager.getInstance().getString("getRange", "None"), PrefManager.getInstance().getString("CommentDelivery", ""), listDeliveries.get(i),
                    PrefManager.getInstance().getString("ActionProbe", ""), PrefManager.getInstance().getBoolean("Range", false));
            modelArrayList.add(mainDeliveriesModel);
            PrefManager.getInstance().saveMainDeliveriesModels(modelArrayList, "deliveriesList", getApplicationContext());


        }


    }

    /**
     * Doubles single quotes for SQL string literals. A null value passes through, and string
     * concatenation then writes it as the text null.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public String getCurrentTime() {
        return TimeUtil.getTimestampFormat().format(new Date());
    }

    /**
     * The argument is an hour offset added to the current time. The result is formatted with
     * TimeUtil's date-time format and passed through TimeUtil.toDatabaseZone.
     */
    public String getFormattedTime(int hours) {
        String string = TimeUtil.getDateTimeFormat().format(org.apache.commons.lang3.time.DateUtils.addHours(new Date(), hours));
        return TimeUtil.toDatabaseZone(string);
    }


    //encode bitmap to string

    public String encodeBitmap(Bitmap bitmap) {
        // A missing bitmap gives the same result as an empty byte array does in bytesToHex.
        if (bitmap == null) {
            return "\\x";
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();


        // JPEG at quality 50. The bitmap is recycled right after, so the caller must not use it
        // again.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] byteArray = baos.toByteArray();
        bitmap.recycle();
        String img = bytesToHex(byteArray);

        LogUtils.log(img);
        return img;
    }


    // A save on the worker failed: the overlay goes and the user is told.
    private void saveFailed() {
        // saveFailed is called from the worker thread, so the overlay and the toast are handled on
        // the UI thread.
        runOnUiThread(() -> {
            loadingWheel.setVisibility(View.GONE);
            showToast("Saving failed, try again");
        });
    }

    /**
     * Reuses one Toast so repeated messages replace the text instead of stacking; this.toast is
     * the field, and the parameter is the message. The field is null until the first toast, so
     * that call lands in the catch, which builds and shows a new Toast. Any other exception from
     * the reuse path falls back the same way.
     */
    public void showToast(final String toast) {
        try {
            this.toast.setText(toast);
            if (!this.toast.getView().isShown()) {
                this.toast.show();
            }


        } catch (Exception e) {
            LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
            this.toast = Toast.makeText(this, toast, Toast.LENGTH_SHORT);
            this.toast.show();
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById, since the views come from whichever layout it sets.
        setupLayout();
        // A new screen starts with no choice; a resume keeps the one its list shows.
        PrefManager.getInstance().remove("Reject");
        // Assigns the same list object ReceivingActivity holds; saveDeliveries reads it later.
        listProducts = ReceivingActivity.supplierProducts;
        doAnotherButton = findViewById(R.id.proceedbtn);
        loadingWheel = findViewById(com.quadarix.app.R.id.progress_overlay);
        recyclerView = findViewById(R.id.list_reason);

        username = findViewById(com.quadarix.app.R.id.user);
        subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);
        topImage = findViewById(com.quadarix.app.R.id.pa_image);
        // A fresh screen starts with no queued queries and an empty model list.
        listDeliveries.clear();
        modelArrayList = new ArrayList<>();

        sameAgain = findViewById(R.id.sameagain);


        siteCode = PrefManager.getInstance().getString("userCode", "");  // Get userCode from shared preferences
        Typeface st = TypefaceUtil.getSourceSansTypeface(this);
        username.setTypeface(st);
        subtitle2.setTypeface(st);
        subtitle1.setTypeface(st);
        proceedAndExitButton = findViewById(R.id.proceedexit);


        username.setText(PrefManager.getInstance().getString("UserSet", "User"));
        subtitle1.setText(R.string.activity_reject_subtitle1_text);
        subtitle2.setText(R.string.activity_reject_subtitle2_text);
        topImage.setImageResource(R.drawable.dleivery);
        // The adapter stores the tapped reason under Reject, which the buttons below test.
        rejectReason = BaseTaskService.rejectReasonRS.getList();

        RejectReasonAdapter adapter = new RejectReasonAdapter(rejectReason);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter.notifyDataSetChanged();

        loadUsebyDate();

        // Same again: saves, clears only the probe and Bluetooth flags and sets SameAgain.
        // ReferenceNumber, CommentDelivery, UsebyDate and the other delivery preferences are left
        // in place.
        sameAgain.setOnClickListener(view -> {

            if (PrefManager.getInstance().getString("Reject", "").equals("")) {            // If user hasn't selected a reject reason

                showToast("Select an Option and try again later!");
            } else {                                // else save and go back to receiving

                loadingWheel.setVisibility(View.VISIBLE);
                // On success the worker stops itself and finishes this screen. On failure
                // saveFailed hides the overlay and shows a toast.
                CustomThread.getInstance().startThread(() -> {
                    try {
                        saveDeliveries();

                        PrefManager.getInstance().putBoolean("TempDetected", false);
                        PrefManager.getInstance().putBoolean("StillConnected", false);

                        CallbackBle.shouldContinue = false;
                        PrefManager.getInstance().putBoolean("BTContinue", false);
                        PrefManager.getInstance().putBoolean("SameAgain", true);
                        Intent intent = new Intent(RejectActivity.this, ReceivingActivity.class);
                        // NEW_TASK with CLEAR_TASK drops the current task, so Back from the
                        // receiving screen does not return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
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


        // Do another: saves, then clears the whole delivery state (reference number, process,
        // metric, range, use-by, comment and more). It also sets FromDeliveries, deletes the
        // delivery photos and restarts receiving.
        doAnotherButton.setOnClickListener(view -> {
            if (PrefManager.getInstance().getString("Reject", "").equals("")) {            // If user hasn't selected a reject reason

                showToast("Select an Option");
            } else {                                // else save and start another delivery

                loadingWheel.setVisibility(View.VISIBLE);
                CustomThread.getInstance().startThread(() -> {
                    try {
                        saveDeliveries();
                        PrefManager.getInstance().putBoolean("BTContinue", false);
                        PrefManager.getInstance().putBoolean("BatchProbe", false);
                        CallbackBle.shouldContinue = false;
                        PrefManager.getInstance().putBoolean("TempDetected", false);
                        PrefManager.getInstance().putBoolean("StillConnected", false); //resetting it

                        PrefManager.getInstance().putBoolean("FromCanEat", false);
                        PrefManager.getInstance().putBoolean("FromCantEat", false);
                        PrefManager.getInstance().putBoolean("FridgeProbe", false);
                        PrefManager.getInstance().putBoolean("FromSettings", false);
                        PrefManager.getInstance().putBoolean("FromMeal", false);
                        PrefManager.getInstance().putBoolean("FromDeliveries", true);
                        PrefManager.getInstance().putBoolean("FromAllergens", false);
                        PrefManager.getInstance().remove("WeightSelected");
                        PrefManager.getInstance().remove("IncidentName");
                        PrefManager.getInstance().remove("ProductSupplierId");
                        PrefManager.getInstance().remove("CategorySupplierId"); // reset categoryId
                        PrefManager.getInstance().remove("Peso1");
                        PrefManager.getInstance().remove("Peso2");
                        PrefManager.getInstance().putString("TempValue", "");
                        PrefManager.getInstance().remove("ReferenceNumber"); // reset referenceNumber
                        PrefManager.getInstance().remove("getProcess");
                        PrefManager.getInstance().remove("getMetric");
                        PrefManager.getInstance().remove("UsebyDate");
                        PrefManager.getInstance().remove("getRange");
                        PrefManager.getInstance().remove("ProductSupplierName");
                        PrefManager.getInstance().remove("userChoiceSpinner");
                        PrefManager.getInstance().remove("CommentDelivery");
                        PrefManager.getInstance().putBoolean("SameAgain", false);
                        Intent intent = new Intent(RejectActivity.this, ReceivingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        PrefManager.getInstance().putString("TemperatureDetected", "");
                        AdapterClick.getInstance();
                        // Photos are deleted only after a successful save, because saveDeliveries
                        // reads the first one.
                        AdapterClick.deleteDeliveryPhotos(this);
                        startActivity(intent);
                        CustomThread.getInstance().stopThread();
                        runOnUiThread(() -> loadingWheel.setVisibility(View.GONE));
                        finish();
                    } catch (Exception e) {
                        // Unlike the other two buttons, a failure here hides the overlay without
                        // showing a toast.
                        LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
                        CustomThread.getInstance().stopThread();
                        runOnUiThread(() -> loadingWheel.setVisibility(View.GONE));

                    }

                });
            }

        });
        // Proceed and exit: saves, sets Receipt_no to 0, clears comment, temperature, metric,
        // range and process, deletes the photos and opens MainDeliveriesActivity. ReferenceNumber
        // and UsebyDate are left as they are.
        proceedAndExitButton.setOnClickListener(view -> {

            if (PrefManager.getInstance().getString("Reject", "").equals("")) {            // If user hasn't selected a reject reason

                showToast("Select an Option");
                Log.d("option-selected", "none");
            } else {                                // else save and go to the deliveries screen

                loadingWheel.setVisibility(View.VISIBLE);
                CustomThread.getInstance().startThread(() -> {
                    try {
                        saveDeliveries();
                        PrefManager.getInstance().putInt("Receipt_no", 0);
                        PrefManager.getInstance().putString("CommentDelivery", "");
                        PrefManager.getInstance().putString("TemperatureDetected", "");
                        PrefManager.getInstance().remove("getMetric");
                        PrefManager.getInstance().remove("getRange");
                        PrefManager.getInstance().remove("getProcess");
                        Intent intent = new Intent(this, MainDeliveriesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        PrefManager.getInstance().putBoolean("SameAgain", false);
                        AdapterClick.deleteDeliveryPhotos(this);
                        startActivity(intent);
                        CustomThread.getInstance().stopThread();
                        finish();

                    } catch (Exception e) {
                        CustomThread.getInstance().stopThread();
                        saveFailed();
                        LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
                    }
                });
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
