/*
 * Shows the deliveries saved under the "deliveriesList" preference key and lets the user delete
 * them, start a new one or submit them all. onCreate loads the saved list once and hands that same
 * ArrayList to MainDeliveriesAdapter. The adapter removes items from it, saves it again and calls
 * onEmptyStateChanged, which swaps the list for the empty-state text. Adding a delivery clears the
 * per-entry preference flags and values, then opens ReceivingActivity as a fresh task. Submitting
 * re-reads the saved list, sends each entry's query to OutgoingService on a background thread,
 * deletes the saved list and returns to MainActivity.
 */
package com.quadarix.app.mono.deliveries;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.CustomThread;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;

/**
 * Implements the adapter's listener so that deleting rows can toggle between the list and the
 * empty-state text.
 */
public class MainDeliveriesActivity extends BaseActivity implements MainDeliveriesAdapter.OnItemClearListener {
    TextView userName;
    TextView subTitle;
    /**
     * Starts empty and is replaced by the saved list in onCreate when one exists; the adapter
     * keeps that instance, while submit reassigns this field to a fresh read and leaves the
     * adapter's instance as it was.
     */
    ArrayList<MainDeliveriesModel> modelArrayList;
    TextView subTitle1;
    TextView noDataFoundTxt;
    ImageView topImage;
    Button submitButton;
    Button addNewButton;
    RecyclerView deliveriesRecycler;
    MainDeliveriesAdapter recyclerAdapter;
    FrameLayout loadingWheel;
    Typeface font;
    PrefManager prefManager;

    /**
     * Called by the adapter after each deletion with true when no items remain; for example,
     * deleting the only saved delivery passes true, which hides the recycler and shows
     * noDataFoundTxt.
     */
    @Override
    public void onEmptyStateChanged(Boolean state) {
        if (state) {
            deliveriesRecycler.setVisibility(View.GONE);
            noDataFoundTxt.setVisibility(View.VISIBLE);
        } else {
            deliveriesRecycler.setVisibility(View.VISIBLE);
            noDataFoundTxt.setVisibility(View.GONE);
        }
    }

    /**
     * Back explicitly opens MainActivity and finishes this screen, instead of returning to
     * whatever lay below it on the stack.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(MainDeliveriesActivity.this, MainActivity.class));
        finish();
    }

    private PrefManager getPrefManager() {
        return PrefManager.getInstance();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_deliveries);
        prefManager = getPrefManager();

        modelArrayList = new ArrayList<>();
        // The header views (user name, subtitles, top image, loading overlay) are looked up
        // through the base app's R class, while the screen's own views use this module's R.
        userName = findViewById(com.quadarix.app.R.id.user);
        subTitle = findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle1 = findViewById(com.quadarix.app.R.id.subtitle2);
        noDataFoundTxt = findViewById(R.id.noDataFoundTxt);
        topImage = findViewById(com.quadarix.app.R.id.pa_image);
        submitButton = findViewById(R.id.btn_submit);
        addNewButton = findViewById(R.id.addNew);
        deliveriesRecycler = findViewById(R.id.deliveriesRecycler);
        loadingWheel = findViewById(com.quadarix.app.R.id.progress_overlay);
        font = TypefaceUtil.getSourceSansTypeface(this);
        subTitle.setTypeface(font);
        subTitle1.setTypeface(font);
        userName.setTypeface(font);
        userName.setText(PrefManager.getInstance().getUserSet());
        subTitle.setText(R.string.activity_deliveries_tab_subtitle1_text);
        subTitle1.setText(R.string.activity_deliveries_tab_subtitle2_text);
        topImage.setImageResource(R.drawable.dleivery);

        // A null result means nothing is saved, and the empty list created above is kept so the
        // size check and the adapter never receive null.
        if (prefManager.getMainDeliveriesModels("deliveriesList", getApplicationContext()) != null) {
            modelArrayList = prefManager.getMainDeliveriesModels("deliveriesList", getApplicationContext());
        }
        //===== for empty state
        if (modelArrayList.size() > 0) {
            noDataFoundTxt.setVisibility(View.GONE);
            deliveriesRecycler.setVisibility(View.VISIBLE);
        } else {
            noDataFoundTxt.setVisibility(View.VISIBLE);
            deliveriesRecycler.setVisibility(View.GONE);
        }


        // The adapter receives this list instance itself, so deletions made in the adapter also
        // shrink modelArrayList here.
        recyclerAdapter = new MainDeliveriesAdapter(modelArrayList, this);
        deliveriesRecycler.setAdapter(recyclerAdapter);
        // The value 1 is the vertical orientation, so a divider is drawn between the stacked rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, 1);
        deliveriesRecycler.addItemDecoration(dividerItemDecoration);

        // Resets the flags and values a previous entry may have left, marks the flow as started
        // from deliveries, and opens ReceivingActivity as the root of a new, cleared task.
        addNewButton.setOnClickListener(v -> {
            Intent nextScreen2 = new Intent(MainDeliveriesActivity.this, ReceivingActivity.class);
            nextScreen2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            prefManager.setBoolean("ProbingOnly", false);
            prefManager.setBoolean("TempDetected", false);
            prefManager.setBoolean("StillConnected", false);
            prefManager.setBoolean("BatchProbe", false);
            prefManager.setBoolean("FridgeProbe", false);
            prefManager.setBoolean("FromDeliveries", true);
            prefManager.setBoolean("FromAllergens", false);
            prefManager.setBoolean("FromCanEat", false);
            prefManager.setBoolean("FromCantEat", false);
            prefManager.setBoolean("FromSettings", false);
            prefManager.setBoolean("FromMeal", false);
            prefManager.setString("TempValue", "");
            prefManager.setBoolean("SameAgain", false);
            prefManager.setString("TemperatureDetected", "");
            prefManager.remove2("WeightSelected");
            prefManager.remove2("UsebyDate");
            prefManager.remove2("Peso1");
            prefManager.remove2("Peso2");
            prefManager.remove2("IncidentName");
            prefManager.remove2("ProductSupplierId");
            prefManager.remove2("CategorySupplierId");
            prefManager.remove2("ProductSupplierName");
            prefManager.remove2("userChoiceSpinner");
            prefManager.remove2("ReferenceNumber");
            prefManager.remove2("CommentDelivery");
            startActivity(nextScreen2);
        });

        // The receiving / supplying tabs open on the page the fragments last stored under "position".
        findViewById(R.id.btn_supplying).setOnClickListener(v -> startActivity(new Intent(this, DeliveriesTab.class)));

        // Submit reads the saved list again instead of using the adapter's list; when nothing is
        // saved it only shows a toast.
        submitButton.setOnClickListener(v -> {
            if (PrefManager.getInstance().getMainDeliveriesModels("deliveriesList", getApplicationContext()) != null) {
                modelArrayList = prefManager.getMainDeliveriesModels("deliveriesList", getApplicationContext());
                // The overlay is shown before the background work starts; on success the activity
                // finishes while it is still visible.
                loadingWheel.setVisibility(View.VISIBLE);
                CustomThread.getInstance().startThread(() -> {
                    try {
                        // Each saved entry gets its own OutgoingService start carrying that
                        // entry's query string, so three saved deliveries give three service
                        // starts.
                        for (int i = 0; i < modelArrayList.size(); i++) {
                            Intent startOutgoingService = new Intent(this,
                                    OutgoingService.class);
                            startOutgoingService.putExtra("query", modelArrayList.get(i).getQueryDetail());
                            this.startService(startOutgoingService);
                        }
                        Intent nextScreen = new Intent(
                                MainDeliveriesActivity.this,
                                MainActivity.class);
                        nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // The saved list is removed only after every service start has been
                        // issued, so an exception inside the loop leaves it stored for another
                        // submit.
                        PrefManager.getInstance().remove2("deliveriesList");
                        startActivity(nextScreen);

                        // The CustomThread singleton is stopped on both the success path and the
                        // exception path.
                        CustomThread.getInstance().stopThread();
                        finish();
                    } catch (Exception e) {
                        // String.valueOf turns a null exception message into the text "null" for
                        // the log.
                        LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
                        CustomThread.getInstance().stopThread();
                    }
                });
            } else {
                Toast.makeText(MainDeliveriesActivity.this, "Please add deliveries first", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Does nothing beyond the base class; the list is loaded only in onCreate, not refreshed on
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();

    }
}
