/*
 * Lists the corrective actions for the current hand probe and, when Proceed is pressed, records
 * the reading. initViews does all setup: it clears the Selected flag, loads actions matching the
 * handprobe_no preference into a NewProbingActionPageAdapter and restores the trace counter. On
 * Proceed with Selected set, a normal probe builds a handprobe_add_reading SQL call from
 * preference values, sends it through OutgoingService and then shows SummaryProbeFragment. A
 * delivery probe sends nothing, opens ReceivingActivity and updates several delivery flags.
 * Without Selected set, Proceed only shows a toast.
 */
package com.quadarix.app.mono.upgrade_ble_work.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.CorrectiveActionProbe;
import com.quadarix.app.mono.deliveries.ReceivingActivity;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.upgrade_ble_work.activities.BleGattControlActivity;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewProbingActionPageAdapter;
import com.quadarix.app.mono.upgrade_ble_work.utility.Utils;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

public class ProbingActionPageFragment extends BaseFragment {

    Button proceed;
    RecyclerView recyclerView;
    TextView username;
    /**
     * Filled by loadProbes and handed to the adapter; it is created in initViews just before
     * loading.
     */
    private ArrayList<CorrectiveActionProbe> listaTest;
    /**
     * Last trace number used, loaded from the TraceNumber preference and written back on every
     * advance.
     */
    private int traceNumber = 0;

    public static ProbingActionPageFragment newInstance() {
        return new ProbingActionPageFragment();
    }

    /**
     * Appends rather than replaces, so listaTest must already exist, and calling this twice would
     * list each action twice.
     */
    private void loadProbes() {
        int handprobeNo = BleGattControlActivity.getPrefManager().getIntWithDefault("handprobe_no", 0);
        List<CorrectiveActionProbe> ppp = com.quadarix.app.mono.main.BaseTaskService.handprobeActionRS.getAll();
        for (CorrectiveActionProbe p : ppp) {
            if (p.getHandProbeNo() == handprobeNo) listaTest.add(p);
        }
    }

    /**
     * Counts 1 to 998 and then wraps: from 998 the value becomes 999 and is at once reset, so 0 is
     * returned and saved. A stored value above 999 is neither incremented nor reset. The new value
     * is persisted before returning so later readings continue from it.
     */
    private int nextTraceNumber() {
        if (traceNumber <= 999) traceNumber++;
        if (traceNumber == 999) traceNumber = 0;
        BleGattControlActivity.getPrefManager().setInt("TraceNumber", traceNumber);
        return traceNumber;
    }

    // Doubles single quotes so a value cannot break out of its SQL string literal
    private static String escapeSql(String value) {
        // A null input stays null, and when concatenated between quotes below it becomes the text
        // null, not SQL NULL.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    protected void initData() {
    }

    protected void initViews(View rootView) {
        proceed = rootView.findViewById(R.id.proceedbtn);
        // These ids come from com.quadarix.app.R rather than the module R used for proceedbtn, so
        // activity_probing_action_page must define them under those ids.
        recyclerView = rootView.findViewById(com.quadarix.app.R.id.recyclerview);
        username = rootView.findViewById(com.quadarix.app.R.id.user);
        TextView subtitle1 = rootView.findViewById(com.quadarix.app.R.id.subtitle1);
        TextView subtitle2 = rootView.findViewById(com.quadarix.app.R.id.subtitle2);
        Typeface sourceSans = TypefaceUtil.getSourceSansTypeface(getActivity());
        username.setTypeface(sourceSans);
        subtitle2.setTypeface(sourceSans);
        subtitle1.setTypeface(sourceSans);
        // Cleared each time the view is built, so Proceed is refused until something sets it to
        // true again.
        BleGattControlActivity.getPrefManager().setBoolean("Selected", false);

        // Read once here, so the Proceed handler uses the userCode in effect when the view was
        // built.
        String userCode = BleGattControlActivity.getPrefManager().getStringWithDefault("userCode", null);
        username.setText(BleGattControlActivity.getPrefManager().getStringWithDefault("UserSet", "User"));
        listaTest = new ArrayList<>();
        loadProbes();
        // Restored after loading so nextTraceNumber continues the sequence saved by earlier
        // readings.
        traceNumber = BleGattControlActivity.getPrefManager().getIntWithDefault("TraceNumber", 0);
        NewProbingActionPageAdapter myAdapter = new NewProbingActionPageAdapter(listaTest);
        recyclerView.setAdapter(myAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        myAdapter.notifyDataSetChanged();

        proceed.setOnClickListener(v -> {
            // With no action selected, the else branch only shows a toast, and nothing is sent or
            // navigated.
            if (BleGattControlActivity.getPrefManager().getBooleanWithDefault("Selected", false)) {
                String query;
                // Delivery probing builds no reading here, and sends no query.
                if (BleGattControlActivity.getPrefManager().getBooleanWithDefault("DeliveriesProbe", false)) {
                    LogUtils.log("Don't send the reading");
                    // The empty query is the signal used below to skip starting OutgoingService.
                    query = "";
                } else {
                    String date = Utils.getCurrentTimeString();
                    // Both branches build the same sixteen arguments in the same order and differ
                    // only in the twelfth. Here that argument is the quoted, escaped Batch
                    // preference. Numbers and true go in unquoted, text goes in quotes, and userId
                    // is sent as a quoted string.
                    if (BleGattControlActivity.getPrefManager().getBooleanWithDefault("SwitchBatchSetting", false)) {
                        // nextTraceNumber is called while the string is built, so each reading
                        // built here advances and saves the counter; with a stored 41, this
                        // reading carries 42.
                        query = "SELECT handprobe_add_reading(" + "'" + escapeSql(userCode) + "'" + "," + BleGattControlActivity.getPrefManager().getIntWithDefault("handprobe_no", 0) + "," + "'" + date + "'" + "," + "'" + escapeSql(BleGattControlActivity.getPrefManager().getStringWithDefault("getProcess", "")) + "'" + "," + "'" + escapeSql(BleGattControlActivity.getPrefManager().getStringWithDefault("getMetric", "")) + "'" + "," + "'" + escapeSql(BleGattControlActivity.getPrefManager().getStringWithDefault("getRange", "")) + "'" + "," + "'" + escapeSql(BleGattControlActivity.getPrefManager().getStringWithDefault("TemperatureDetected", "")) + "'" + "," + BleGattControlActivity.getPrefManager().getIntWithDefault("getProductId", 0) + "," + true + "," + "'" + escapeSql(BleGattControlActivity.getPrefManager().getStringWithDefault("getActionCode", "")) + "'" + "," + "'" + "PM" + "'" + "," + "'" + escapeSql(BleGattControlActivity.getPrefManager().getStringWithDefault("Batch", null)) + "'" + "," + nextTraceNumber() + "," + 0 + "," + 0 + "," + "'" + BleGattControlActivity.getPrefManager().getIntWithDefault("userId", 0) + "'" + ");";
                    } else {
                        // Same call without a batch: null is concatenated as the bare word null,
                        // so the SQL receives a NULL value rather than a string.
                        query = "SELECT handprobe_add_reading(" + "'" + escapeSql(userCode) + "'" + "," + BleGattControlActivity.getPrefManager().getIntWithDefault("handprobe_no", 0) + "," + "'" + date + "'" + "," + "'" + escapeSql(BleGattControlActivity.getPrefManager().getStringWithDefault("getProcess", "")) + "'" + "," + "'" + escapeSql(BleGattControlActivity.getPrefManager().getStringWithDefault("getMetric", "")) + "'" + "," + "'" + escapeSql(BleGattControlActivity.getPrefManager().getStringWithDefault("getRange", "")) + "'" + "," + "'" + escapeSql(BleGattControlActivity.getPrefManager().getStringWithDefault("TemperatureDetected", "")) + "'" + "," + BleGattControlActivity.getPrefManager().getIntWithDefault("getProductId", 0) + "," + true + "," + "'" + escapeSql(BleGattControlActivity.getPrefManager().getStringWithDefault("getActionCode", "")) + "'" + "," + "'" + "PM" + "'" + "," + null + "," + nextTraceNumber() + "," + 0 + "," + 0 + "," + "'" + BleGattControlActivity.getPrefManager().getIntWithDefault("userId", 0) + "'" + ");";
                    }
                }

                Intent queryToSend = new Intent(mActivity, OutgoingService.class);
                queryToSend.putExtra("query", query);
                // The intent is built either way but only started when there is a query, so
                // delivery probing never reaches OutgoingService.
                if (!query.isEmpty()) mActivity.startService(queryToSend);

                // DeliveriesProbe is read again here, so the delivery path, which skipped the
                // query above, now leaves for ReceivingActivity.
                if (BleGattControlActivity.getPrefManager().getBooleanWithDefault("DeliveriesProbe", false)) {
                    Intent data = new Intent(mActivity, ReceivingActivity.class);
                    startActivity(data);
                    // Copies the probed product name and resets connection flags in preferences;
                    // no intent extras carry these values.
                    BleGattControlActivity.getPrefManager().setString("ProdName", BleGattControlActivity.getPrefManager().getStringWithDefault("getProductName", ""));
                    BleGattControlActivity.getPrefManager().setBoolean("TempDetected", true);
                    BleGattControlActivity.getPrefManager().setBoolean("StillConnected", false);
                    BleGattControlActivity.getPrefManager().setBoolean("BTContinue", false);

                } else {
                    // Non-delivery readings continue to SummaryProbeFragment via
                    // Utils.replaceFragment.
                    Utils.replaceFragment(mActivity, SummaryProbeFragment.newInstance(), true);
                }
            } else {
                Toast.makeText(mActivity, ExtensionsKt.getResourceString(mActivity, R.string.must_select_at_least_one_corrective_action), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // All setup happens in initViews during view creation; initData is left empty.
        View view = inflater.inflate(R.layout.activity_probing_action_page, container, false);
        initViews(view);
        return view;
    }
}
