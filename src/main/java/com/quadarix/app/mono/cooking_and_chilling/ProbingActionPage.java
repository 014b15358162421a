/*
 * Shows the corrective actions for the current hand probe and, once one is chosen, queues the
 * reading to be sent and moves on. loadCorrectiveActions filters BaseTaskService's action list
 * into listaTest for ProbingActionPageAdapter, which records the chosen action in PrefManager. The
 * proceed handler builds an SQL call to handprobe_add_reading from values stored in PrefManager,
 * hands it to OutgoingService, then opens ReceivingActivity for deliveries or SummaryProbe
 * otherwise. nextTraceNumber numbers each reading and saves the counter.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.deliveries.ReceivingActivity;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.upgrade_ble_work.utility.Utils;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;

public class ProbingActionPage extends BaseActivity {

    private ArrayList<CorrectiveActionProbe> listaTest;
    /**
     * Counter of submitted readings, restored from the TraceNumber preference in onCreate before
     * any call to nextTraceNumber.
     */
    private int traceNumber = 0;

    private PrefManager getPrefManager(){
        return PrefManager.getInstance();
    }

    /**
     * Appends every action whose hand probe number equals the stored handprobe_no; it adds to
     * listaTest without clearing it, so listaTest must already exist.
     */
    void loadCorrectiveActions() {
        int handID = getPrefManager().getInt("handprobe_no",0);
        for (CorrectiveActionProbe correctiveActionProbe : BaseTaskService.handprobeActionRS.getList()) {
            if(correctiveActionProbe.getHandProbeNo() == handID) {
                listaTest.add(correctiveActionProbe);
            }
        }


    }

    /**
     * Advances the counter, wraps it to 0 on reaching 999 and saves it. Example: 5 gives 6; 998
     * becomes 999, is reset, and 0 is returned. A value above 999 is returned unchanged.
     */
    public int nextTraceNumber() {
        if (traceNumber <= 999) {
            traceNumber++;
        }
        if (traceNumber == 999) {
            traceNumber = 0;
        }
        PrefManager.getInstance().setInt("TraceNumber",traceNumber);
        return traceNumber;
    }

    // Doubles single quotes so a value can be placed inside an SQL string literal.
    private static String escapeSql(String value) {
        // A null value stays null; for example it's becomes it''s.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_probing_action_page);
        Button btbam= findViewById(R.id.proceedbtn);
        RecyclerView probeRecyclerView= findViewById(com.quadarix.app.R.id.recyclerview);
        TextView user = findViewById(com.quadarix.app.R.id.user);
        TextView probingActionPageText=findViewById(com.quadarix.app.R.id.subtitle1);
        TextView probingActionPageText2=findViewById(com.quadarix.app.R.id.subtitle2);
        Typeface tf = TypefaceUtil.getSourceSansTypeface(this);
        user.setTypeface(tf);
        probingActionPageText2.setTypeface(tf);
        probingActionPageText.setTypeface(tf);


        // Cleared on each creation so the proceed button waits for a selection made on this visit.
        PrefManager.getInstance().setBoolean("Selected",false);
        String currentUser= getPrefManager().getString("userCode",null);
        user.setText(getPrefManager().getString("UserSet","User"));


        //Show corrective actions recycler view
        listaTest = new ArrayList<>();
        loadCorrectiveActions();
        // Restored so trace numbers continue across visits rather than restarting at 0.
        traceNumber = getPrefManager().getInt("TraceNumber",0);
        ProbingActionPageAdapter adapter = new ProbingActionPageAdapter(listaTest);
        probeRecyclerView.setAdapter(adapter);
        probeRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter.notifyDataSetChanged();

        btbam.setOnClickListener((v)->{
            // Selected is raised by ProbingActionPageAdapter when a row is tapped.
            if(getPrefManager().getBoolean("Selected",false)){

                // For delivery readings no statement is built, so this empty string is what gets
                // passed on.
                String query = "";
                if (getPrefManager().getBoolean("DeliveriesProbe", false))
                    // Readings taken for deliveries are not sent from here.
                    LogUtils.logDebug("Don't send the reading");
                else {
                    if (getPrefManager().getBoolean("SwitchBatchSetting", false)) {
                        String batch = getPrefManager().getString("Batch", null);
                        // Arguments in order: user code, probe number, current time, process,
                        // metric, range, detected temperature, product id, true, action code, PM,
                        // the batch or an unquoted SQL null, the next trace number, 0, 0 and the
                        // user id as a quoted string. Text values go through escapeSql; calling
                        // nextTraceNumber here advances and saves the counter on every submission.
                        query = "SELECT handprobe_add_reading('" + escapeSql(currentUser) + "',"
                                + getPrefManager().getInt("handprobe_no", 0)
                                + ",'" + Utils.getCurrentTimeString() + "','" + escapeSql(getPrefManager().getString("getProcess", "")) + "','" + escapeSql(getPrefManager().getString("getMetric", ""))
                                + "','" + escapeSql(getPrefManager().getString("getRange", "")) + "','" + escapeSql(getPrefManager().getString("TemperatureDetected", "")) + "',"
                                + getPrefManager().getInt("getProductId", 0) + ",true," + "'" + escapeSql(getPrefManager().getString("getActionCode", ""))
                                + "','PM'," + (batch == null ? "null" : "'" + escapeSql(batch) + "'") + "," + nextTraceNumber() + ",0,0,'" + getPrefManager().getInt("userId", 0) + "');";

                    } else
                        query = "SELECT handprobe_add_reading('" + escapeSql(currentUser) + "',"
                                + getPrefManager().getInt("handprobe_no", 0)
                                + ",'" + Utils.getCurrentTimeString() + "','" + escapeSql(getPrefManager().getString("getProcess", "")) + "','" + escapeSql(getPrefManager().getString("getMetric", ""))
                                + "','" + escapeSql(getPrefManager().getString("getRange", "")) + "','" + escapeSql(getPrefManager().getString("TemperatureDetected", "")) + "',"
                                + getPrefManager().getInt("getProductId", 0) + ",true," + "'" + escapeSql(getPrefManager().getString("getActionCode", ""))
                                + "','PM',"+null+"," + nextTraceNumber() + ",0,0," + "'" + getPrefManager().getInt("userId", 0) + "');";

                }

                // OutgoingService receives the statement in the query extra.
                Intent intent = new Intent(this, OutgoingService.class);
                intent.putExtra("query", query);
                startService(intent);
                // Delivery readings return to ReceivingActivity, mark the temperature as taken and
                // clear the Bluetooth session flags; other readings go to SummaryProbe.
                if (getPrefManager().getBoolean("DeliveriesProbe", false)) {
                    Intent i = new Intent(ProbingActionPage.this, ReceivingActivity.class);
                    startActivity(i);
                    PrefManager.getInstance().setString("ProdName", getPrefManager().getString("getProductName", ""));
                    PrefManager.getInstance().setBoolean("TempDetected", true);
                    PrefManager.getInstance().setBoolean("StillConnected", false);
                    PrefManager.getInstance().setBoolean("BTContinue", false);

                } else {
                    Intent i = new Intent(ProbingActionPage.this, SummaryProbe.class);
                    startActivity(i);
                }

            }else{
                // Without a selection the user stays here and sees a toast.
                Toast.makeText(this, ExtensionsKt.getResourceString(this,R.string.must_select_at_least_one_corrective_action), Toast.LENGTH_LONG).show();
            }

        });
    }
}
