/*
 * Lets a user pick an area, see its existing tags, scan an NFC tag and then add a new tag to that
 * area or rewrite an existing one. onResume loads the cached area and tag lists from
 * BaseTaskService, fills the searchable spinner and turns on NFC foreground dispatch. A scan
 * arrives in onNewIntent and is written into the nfc field as a decimal number. The add button
 * checks the fields and the scanned value, then sends an area_tag_mod or area_tag_add query to
 * OutgoingService, invalidates both cached lists and closes the screen. Separately, onClickAddTag
 * runs area_tag_set_rfid directly over JDBC on a CustomThread worker.
 */
package com.quadarix.app.mono.management.add_tag.ui;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.InternetUtil;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.add_tag.AreaTagAdapter;
import com.quadarix.app.mono.todays_checks.AreaObjectPrime;
import com.quadarix.app.mono.todays_checks.AreaTagObject;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.utils.ByteConversion;
import com.quadarix.app.mono.utils.CustomThread;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.GeneralModel;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class AddAreaTagActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    AreaTagAdapter areaTagAdapter;
    TextView subTitle;
    TextView subTitle1;
    BaseSearchSpinner spinnerArea;

    /**
     * Static so that setTagFields can reach the field from AreaTagAdapter without an instance; it
     * refers to the views of the most recently created instance of this screen.
     */
    @SuppressLint("StaticFieldLeak")
    static
    EditText nfc;
    @SuppressLint("StaticFieldLeak")
    static EditText tagName;
    @SuppressLint("StaticFieldLeak")
    static EditText tagCode;
    Button addTag;
    /**
     * Tags of every area, taken from the cached result set and replaced on each refresh.
     */
    List<AreaTagObject> list;
    /**
     * Tags of the selected area only; the same list object goes to every new adapter, so it is
     * cleared and refilled, never replaced.
     */
    List<AreaTagObject> listFiltered;
    List<AreaObjectPrime> listArea;
    ArrayList<GeneralModel> listAreaSelected;
    /**
     * Empty until the spinner's value-changed listener sets it; while it is empty, filterTags
     * keeps only tags whose area code is also empty.
     */
    String areaCode = "";
    String areaTagCode = "";
    String siteCode = "";
    int userId = 0;
    /**
     * Shared by getConnection, closeStatement and the worker thread in onClickAddTag;
     * closeStatement sets it back to null so the next getConnection opens a fresh connection.
     */
    Connection connection = null;
    boolean flag = false;
    int oldNewValue = 0;

    /**
     * Bound to the main looper, so the tone release and spinner refreshes posted here run on the
     * UI thread whichever thread posts them.
     */
    Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * Passed to enableForegroundDispatch; Android treats each inner array as a set of technologies
     * a tag must all support, and this filter has a single inner array of eight.
     */
    private final String[][] techList = new String[][]{new String[]{
            NfcA.class.getName(), NfcB.class.getName(),
            NfcF.class.getName(), NfcV.class.getName(),
            IsoDep.class.getName(), MifareClassic.class.getName(),
            MifareUltralight.class.getName(), Ndef.class.getName()}};

    /**
     * Closes the statement and then the shared connection, swallowing any SQLException, and resets
     * connection to null so getConnection reconnects next time.
     */
    private void closeStatement(Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
            if (connection != null) {
                connection.close();
            }
            connection = null;
        } catch (SQLException ignored) {
        }
    }

    /**
     * Re-reads both cached lists and rebuilds the spinner data; called from onResume and, through
     * the main handler, from the InvokeActUtil listener.
     */
    private void refreshAreaSpinner() {
        listArea = BaseTaskService.areaPrimeRS.getList();
        list = BaseTaskService.areaTagRS.getList();
        ArrayList<GeneralModel> listModel=new ArrayList<>();
        for(int i=0;i<listArea.size();i++){
            listModel.add(new GeneralModel(listArea.get(i).getAreaCode()+"",listArea.get(i).getAreaName()));
        }
        spinnerArea.setData(listModel);
        // the area chosen stays (an NFC scan pauses and resumes this screen); its tags are read again
        if(areaCode.isEmpty() && listArea.size()>0) {
            spinnerArea.setSelection(0);
        }
        // Filters again with the current areaCode, so the rows show the newly read tag list.
        filterTags();
    }

    /**
     * Keeps tags whose area code equals areaCode exactly, then installs a new adapter and layout
     * manager; e.g. tags in areas "A", "B", "A" with areaCode "A" give two rows.
     */
    private void filterTags() {
        listFiltered.clear();
        for (AreaTagObject areaTagObject : list) {
            if (areaTagObject.getAreaCode().equals(areaCode)) {
                listFiltered.add(areaTagObject);
            }
        }
        areaTagAdapter = new AreaTagAdapter(listFiltered);
        recyclerView.setAdapter(areaTagAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Returns the trimmed text as a canonical decimal integer, or null when it is not one; e.g. "
     * 0042 " gives "42" and "12ab" gives null, while BigInteger also accepts a sign, so "-5" gives
     * "-5".
     */
    private static String decimalTagId(String text) {
        try {
            return new BigInteger(text.trim()).toString();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Writes into the static fields, so onCreate must already have assigned them before a row is
     * tapped.
     */
    public static void setTagFields(String tagNameM,String nfcM,String tagCodeM){
        nfc.setText(nfcM);
        tagName.setText(tagNameM);
        tagCode.setText(tagCodeM);
    }
    /**
     * Opens a tenant connection lazily and reuses it until closeStatement clears it; returns null
     * if opening failed, because the SQLException is swallowed.
     */
    protected Connection getConnection() {
        if (connection == null) {
            try {
                connection = DbConnectionFactory.openTenantConnectionFromPreferences();
            } catch (SQLException ignored) {
            }
        }
        return connection;
    }

    /**
     * Needs a scanned value; single quotes in the tag code and the scan are doubled before they
     * are placed inside quoted SQL literals.
     */
    public void onClickAddTag(View v) {
        if (nfc.getText().toString().equals("")== false) {
            areaTagCode = tagCode.getText().toString().replace("'", "''");
            if (InternetUtil.isConnected(this)) {
                // The query runs off the UI thread, and the toast and finish are posted back with
                // runOnUiThread because views may only be touched on the main thread.
                CustomThread.getInstance().startThread(() -> {
                    Statement stmt = null;
                    try {
                        connection = getConnection();
                        if (connection != null) {
                            // userId goes in as a bare integer, and the last argument is the
                            // literal '1'.
                            String set_Rfid_Query = "SELECT area_tag_set_rfid('" +
                                    siteCode + "','" + areaCode + "','" + areaTagCode + "','" + nfc.getText().toString().replace("'", "''") + "'," + userId + ",'1');";
                            LogUtils.debug("NFC Add " + set_Rfid_Query);
                            stmt = connection.createStatement();
                            stmt.executeQuery(set_Rfid_Query);
                            // Closing here and again in finally is harmless: the second call finds
                            // connection null, and closing an already closed JDBC Statement has no
                            // effect.
                            closeStatement(stmt);
                            runOnUiThread(() -> {
                                Toast.makeText(this, "Tag Added", Toast.LENGTH_LONG).show();
                                finish();
                            });
                        }
                    } catch (SQLException es) {
                        // On a database error the screen stays open and no toast is shown.
                        es.printStackTrace();
                    } finally {
                        closeStatement(stmt);
                    }
                });
            } else {
                Toast.makeText(this, "You are Offline", Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(this, "You need to scan a tag", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values 1 and -2 select the older screen layout, and any other stored value or the
        // default selects the new one.
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getValue());

        if (oldNewValue == 1 || oldNewValue == -2) {
            setContentView(R.layout.activity_add_area_tag);
        } else {
            setContentView(R.layout.activity_add_area_tag_new);
        }

        // listFiltered must exist before filterTags first runs from onResume or the spinner
        // listener; list is replaced by the cached list a few lines below.
        list=new ArrayList<>();
        listFiltered=new ArrayList<>();
        listArea = BaseTaskService.areaPrimeRS.getList();
        list = BaseTaskService.areaTagRS.getList();
        spinnerArea = (BaseSearchSpinner) findViewById(R.id.spinner);
        addTag = (Button) findViewById(R.id.add_rfid_btn);
        subTitle = (TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle1 = (TextView) findViewById(com.quadarix.app.R.id.subtitle2);
        subTitle.setText("Management");
        subTitle1.setText("Add Area Tag");

        nfc = (EditText) findViewById(R.id.nfc_add);
        // The "userCode" preference serves as the site code in every query on this screen.
        siteCode = PrefManager.getInstance().getString("userCode");
        userId = PrefManager.getInstance().getInt("userId");
        tagName = (EditText) findViewById(R.id.tag_name_add);
        tagCode = (EditText) findViewById(R.id.tag_code_add);
        recyclerView = (RecyclerView) findViewById(R.id.listareatag);

        ArrayList<GeneralModel> listModel=new ArrayList<>();
        for(int i=0;i<listArea.size();i++){
            listModel.add(new GeneralModel(listArea.get(i).getAreaCode()+"",listArea.get(i).getAreaName()));
        }
        spinnerArea.setSpinnerBackground(R.drawable.spinner_bg_transparent);

        spinnerArea.setSearchable(true);
        spinnerArea.setEnableSearchHeader(true);
        spinnerArea.setSearchHeaderText(getResources().getString(R.string.select_area));
        spinnerArea.setData(listModel);
        // Only the spinner's displayed selection is set here; areaCode itself is assigned in the
        // value-changed listener below.
        if(listArea.size()>0) {
            listAreaSelected = new ArrayList<>();
            GeneralModel generalModel=new GeneralModel(listArea.get(0).getAreaCode()+"",listArea.get(0).getAreaName());
            listAreaSelected.add(generalModel);
            spinnerArea.setSelectedData(listAreaSelected);

        } else {
            // With no areas the screen still opens, but there is nothing to select.
            Toast.makeText(this, "All the areas have a tag assigned", Toast.LENGTH_LONG).show();
        }
        spinnerArea.setOnValueChangedListener(() -> {
            if(spinnerArea.getSelectedData().size()>0){
                // Maps the selected display name back to its area by case-insensitive name, taking
                // the first match, so areas whose names differ only in case resolve to the first
                // one.
                areaCode=listArea.stream()
                        .filter(item->item.getAreaName().equalsIgnoreCase(spinnerArea.getSelectedData().get(0).getName()))
                        .findFirst().orElse(null).getAreaCode();
                // Clears the inputs so that a scan or a row copied for the previous area is not
                // saved against the new one.
                nfc.setText("");
                tagName.setText("");
                tagCode.setText("");
                filterTags();

            }
        });

        addTag.setOnClickListener(v -> {

            if(nfc.getText().toString().equals("")==false&&tagName.getText().toString().equals("")==false&&tagCode.getText().toString().equals("")==false) {
                // onNewIntent normally writes a decimal id into the nfc field; typed text that is
                // not an integer is rejected here with the scan prompt.
                String rfidValue = decimalTagId(nfc.getText().toString());
                if (rfidValue == null) {
                    Toast.makeText(this, "You need to scan a tag", Toast.LENGTH_LONG).show();
                    return;
                }
                boolean exist = false;
                // Compares the field's raw text with the RFID of every cached tag in all areas,
                // not just the selected one, and stops at the first match.
                for (AreaTagObject areaTag : list) {
                    if (nfc.getText().toString().equals(areaTag.getRfid())) {
                        Toast.makeText(this, "Tag already exist", Toast.LENGTH_LONG).show();
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    // set when an existing tag of this area was modified, so no new tag is added
                    boolean flag = false;
                    // A tag code that matches a row of the selected area turns the save into an
                    // update, sending the new name and RFID with NULL for the other arguments.
                    for (AreaTagObject areaTag : listFiltered) {
                        if (tagCode.getText().toString().equals(areaTag.getAreaTagCode())) {
                            flag = true;
                            String area_Mod_Tag_Query = "SELECT area_tag_mod('" +
                                    siteCode + "','" + areaCode + "','" + tagCode.getText().toString().replace("'", "''") + "','" +
                                    tagName.getText().toString().replace("'", "''") + "',NULL,"
                                    + rfidValue + ",NULL,NULL);";
                            LogUtils.debug("Adding area tag: " + area_Mod_Tag_Query);
                            // The query is handed to OutgoingService rather than run here, so the
                            // screen does not wait for a result before it invalidates both caches
                            // and finishes.
                            Intent i = new Intent(this, OutgoingService.class);
                            i.putExtra("query", area_Mod_Tag_Query);
                            startService(i);
                            BaseTaskService.areaTagRS.invalidate();
                            BaseTaskService.areaPrimeRS.invalidate();
                            finish();
                            break;
                        }
                    }
                    if (!flag) {
                        // An area may hold at most 10 tags, and listFiltered is this area's count:
                        // with 10 rows the add is refused, with 9 it goes ahead.
                        if (listFiltered.size() == 10) {
                            Toast.makeText(this, "You reach the limit of 10 tags for this area", Toast.LENGTH_LONG).show();
                        } else {
                            String area_Add_Tag_Query = "SELECT area_tag_add('" +
                                    siteCode + "','" + areaCode + "','" + tagCode.getText().toString().replace("'", "''") + "','" +
                                    tagName.getText().toString().replace("'", "''") + "','" + tagName.getText().toString().replace("'", "''") + "'," + rfidValue + ",'f',NULL);";
                            LogUtils.debug("Adding area tag: " + area_Add_Tag_Query);
                            Intent i = new Intent(this, OutgoingService.class);
                            i.putExtra("query", area_Add_Tag_Query);
                            startService(i);
                            BaseTaskService.areaTagRS.invalidate();
                            BaseTaskService.areaPrimeRS.invalidate();
                            finish();
                        }
                    }
                }
            }else{
                Toast.makeText(this, "You need to fill all the fields", Toast.LENGTH_LONG).show();
            }
        });
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onNewIntent(Intent intent) {
        // Only ACTION_TAG_DISCOVERED is handled here; intents with the NDEF or TECH actions
        // registered in onResume go straight to super.
        if (intent.getAction() != null && intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)){
            byte[] bytes = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            String idc = ByteConversion.bytesToHex(bytes);
            // The generator is released on the main handler 200 ms later, once the 200 ms tone has
            // played.
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            toneG.startTone(93, 200);
            mUiHandler.postDelayed(toneG::release, 200);
            // the tag id is shown as a decimal number
            idc=idc.substring(2);
            // The hex string minus its first two characters is parsed as base 16; e.g. "04A1B2"
            // becomes "A1B2", shown as 41394.
            BigInteger bi = new BigInteger(idc, 16);
                flag =  true;
                nfc.setText(bi.toString() + "");
                flag =  false;
        }
        super.onNewIntent(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The listener makes refreshAreaSpinner run again on the UI thread whenever InvokeActUtil
        // signals; the direct call below fills the screen from what is cached now.
        InvokeActUtil.getDefault().loadSilently(this, InvokeActUtil.DIRECTION.ADD_AREA_TAG_DIR);
        InvokeActUtil.getDefault().setGeneralListener(() -> mUiHandler.post(this::refreshAreaSpinner));
        refreshAreaSpinner();
        // SINGLE_TOP sends a dispatched scan back to this running instance through onNewIntent
        // instead of starting a new copy.
        Intent intent = new Intent(this, AddAreaTagActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        NfcAdapter nfcA=NfcAdapter.getDefaultAdapter(this);
        if (nfcA==null){
            Toast.makeText(this, "NFC Unavailable",Toast.LENGTH_LONG).show();
        }
        else {
            if (!nfcA.isEnabled()){
                Toast.makeText(this, "Your nfc is not enabled",Toast.LENGTH_LONG).show();
            }
            // Dispatch is enabled even when NFC is switched off, after the warning toast; Android
            // requires it to be enabled only while the activity is resumed.
            nfcA.enableForegroundDispatch(this, pendingIntent, new IntentFilter[]{filter},techList);
        }
    }

    @Override
    protected void onPause() {
        NfcAdapter nfcA = NfcAdapter.getDefaultAdapter(this);
        if (nfcA != null) {
            // Android requires foreground dispatch to be disabled before super.onPause completes,
            // so this comes first.
            nfcA.disableForegroundDispatch(this);
        }
        super.onPause();
    }

}
