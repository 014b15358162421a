/*
 * Lets an operator pick a user from a searchable spinner, scan an NFC tag, and submit that tag as
 * the user's RFID. The spinner is filled from the "UsersNotRfid" preference, and choosing an entry
 * sets userId and updatedDtm. While the screen is resumed, foreground dispatch sends scans to
 * onNewIntent, which stores the tag ID as a decimal number in value. onClickAddTag checks that
 * number against the user list refreshed in onResume, then hands a user_mod query to
 * OutgoingService and restarts the task service.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.models.UserObject;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.InternetUtil;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.ServiceUtil;
import com.quadarix.app.mono.utils.ByteConversion;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.GeneralModel;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class AddUserTagActivity extends AppCompatActivity {


    /**
     * Single tech list passed to enableForegroundDispatch in onResume, together with the intent
     * filter built there.
     */
    private final String[][] techList = new String[][]{new String[]{
            NfcA.class.getName(),
            NfcB.class.getName(),
            NfcF.class.getName(),
            NfcV.class.getName(),
            IsoDep.class.getName(),
            MifareClassic.class.getName(),
            MifareUltralight.class.getName(),
            Ndef.class.getName()}};
    /**
     * Users whose RFIDs are checked for duplicates. onResume replaces it with the task service's
     * list each time, so it is filled before any click can happen.
     */
    List<UserObject> listUsers;
    /**
     * Users parsed from the "UsersNotRfid" preference; they fill the spinner and are searched by
     * name in its listener.
     */
    ArrayList<UserObject> list;
    ArrayList<GeneralModel> listUserSelected;
    BaseSearchSpinner spinnerUser;
    TextView userName, subTitle, subTitle1;
    EditText nfc;
    /**
     * userId and updatedDtm go into the query; they stay 0 and empty until the spinner listener
     * matches a user.
     */
    int userId = 0;
    BigInteger value;
    /**
     * Set to true only while onNewIntent writes the scanned ID into the field.
     */
    boolean flag = false;
    String updatedDtm = "";

    int oldNewValue = 0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each check stops with its own message, in this order: an empty field, a tag equal to any
     * user's RFID, then being offline. Otherwise the query is sent and the screen finishes. The
     * finally block then clears the no-site user cache and starts the task service; any error from
     * that start is only logged.
     */
    public void onClickAddTag(View view) {
        if (!nfc.getText().toString().equals("")) {
            for (UserObject user : listUsers) {
                LogUtils.log("SamTest: " + user.getRfid());
                // The comparison uses the decimal string, so it matches only RFIDs stored in the
                // same base-10 form that onNewIntent produces.
                if (value.toString().equals(user.getRfid())) {
                    Toast.makeText(this, "Tag already exist", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if (InternetUtil.isOnline(this)) {
                try {
                    // Example: userId 12 and value 10597059 give SELECT
                    // user_mod(12,'<updatedDtm>',NULL,NULL,NULL,NULL,10597059,NULL,NULL,NULL);
                    // only the timestamp is quoted, and the tag is the seventh argument.
                    String chunk = "SELECT user_mod(" + userId + ",'" + quoteLiteral(updatedDtm) + "',NULL,NULL,NULL,NULL," + value.toString() + ",NULL,NULL,NULL);";

                    LogUtils.log("NFC Add " + chunk);
                    Intent intent = new Intent(this, OutgoingService.class);
                    intent.putExtra("query", chunk);
                    startService(intent);
                    Toast.makeText(this, "Tag Added", Toast.LENGTH_LONG).show();
                    // finish only schedules the close, so the finally block below still runs with
                    // this activity as its context.
                    finish();
                } finally {
                    try {
                        LogUtils.log("Complete Sync > [After Adding UserTag trying to startTaskService ]: ");
                        BaseTaskService.usersListNoSiteRS.clear();
                        ServiceUtil.getInstance().startTaskServiceWithNotification(this);
                    } catch (Exception e) {
                        try {
                            LogUtils.log("Alex> " + e.getMessage());
                            String TAG = "Alex> ";
                            LogUtils.log(TAG + "Not allowed to start service Intent");
                        } catch (Exception ignored) {
                        }
                    }
                }

            } else {
                Toast.makeText(this, "You are Offline", Toast.LENGTH_LONG).show();
            }


        } else {
            Toast.makeText(this, "You need to scan a tag!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Doubles each single quote so the text stays inside one SQL string literal, e.g. it's becomes
     * it''s; null comes back as null.
     */
    private static String quoteLiteral(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored value of 1 or -2 selects activity_add_user_tag and anything else the new
        // layout; both layouts are then searched for the same view IDs.
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());

        if (oldNewValue == 1 || oldNewValue == -2)
            setContentView(R.layout.activity_add_user_tag);
        else
            setContentView(R.layout.activity_add_user_tag_new);

        Type type1 = new TypeToken<List<UserObject>>() {
        }.getType();
        list = new ArrayList<>();
        listUsers = new ArrayList<>();

        // Parses the stored JSON array through the TypeToken above; the result replaces the empty
        // list created just before.
        list = new Gson().fromJson(PrefManager.getInstance().getString("UsersNotRfid", ""), type1);

        if (listUsers.size() > 0) {
            listUsers.clear();
            listUsers = BaseTaskService.usersListRS.getList();
        }

        spinnerUser = findViewById(R.id.spinner);

        userName = findViewById(com.quadarix.app.R.id.user);
        userName.setText(PrefManager.getInstance().getUserName());

        subTitle = findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle1 = findViewById(com.quadarix.app.R.id.subtitle2);

        subTitle1.setText("Add User Tag");
        subTitle.setText("Management");

        ArrayList<GeneralModel> listUser = new ArrayList<>();

        for (int i = 0; i < list.size(); i++)
            listUser.add(new GeneralModel("" + list.get(i).getId(), list.get(i).getName()));


        spinnerUser.setSpinnerBackground(R.drawable.spinner_bg_transparent);
        spinnerUser.setSearchable(true);
        spinnerUser.setEnableSearchHeader(true);
        spinnerUser.setSearchHeaderText(getResources().getString(R.string.select_user));

        spinnerUser.setData(listUser);

        nfc = findViewById(R.id.nfc_add);

        // When users exist, the first one is preselected; an empty list only shows a message, and
        // userId stays 0.
        if (list.size() > 0) {
            listUserSelected = new ArrayList<>();
            GeneralModel u = new GeneralModel("" + list.get(0).getId(), list.get(0).getName());
            listUserSelected.add(u);
            spinnerUser.setSelectedData(listUserSelected);
        } else
            Toast.makeText(this, "All the users have a tag assigned", Toast.LENGTH_LONG).show();

        spinnerUser.setOnValueChangedListener(() -> {
            if (spinnerUser.getSelectedData().size() > 0) {
                // Maps the chosen label back to a user by case-insensitive name. If two users
                // share a name, the first in the list wins; if none matches, the previous userId
                // and updatedDtm are kept.
                UserObject selectedUser = list.stream().filter(object -> object.getName().equalsIgnoreCase(((GeneralModel) spinnerUser.getSelectedData().get(0)).getName())).findFirst().orElse(null);
                if (selectedUser != null) {
                    userId = selectedUser.getId();
                    updatedDtm = selectedUser.getUpdatedDtm();
                    LogUtils.log("Sam > " + userId + " " + updatedDtm);
                }
            }
        });
        // the user shown first is the one the tag goes to unless another is chosen
        if (list.size() > 0) spinnerUser.setSelection(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SINGLE_TOP makes the dispatch PendingIntent reuse this running instance, so scans arrive
        // in onNewIntent instead of opening a new screen.
        final Intent intent = new Intent(this, AddUserTagActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        IntentFilter mifareUlTagTech = new IntentFilter();
        mifareUlTagTech.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        mifareUlTagTech.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        mifareUlTagTech.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);


        NfcAdapter nfcAdpt = NfcAdapter.getDefaultAdapter(this);
        // With no adapter nothing is registered; a disabled adapter only triggers a warning, and
        // dispatch is still enabled.
        if (nfcAdpt == null) {
            //this device has no NFC adapter
            Toast.makeText(this, "NFC Unavailable!", Toast.LENGTH_LONG).show();
        } else {
            //this device has NFC
            if (!nfcAdpt.isEnabled()) {
                //NFC is disabled
                Toast.makeText(this, "Your nfc is not enabled", Toast.LENGTH_LONG).show();
            }

            nfcAdpt.enableForegroundDispatch(this, pendingIntent, new IntentFilter[]{mifareUlTagTech}, techList);
        }
        listUsers.clear();
        listUsers = BaseTaskService.usersListRS.getList();
    }

    @Override
    protected void onPause() {
        NfcAdapter nfcAdpt = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdpt != null) {
            // Dispatch is turned off before super.onPause, so it is active only between onResume
            // and onPause.
            nfcAdpt.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.getAction() != null)
            if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
                byte[] myID = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                String aux = ByteConversion.bytesToHex(myID);
                ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                // Beeps on the alarm stream as scan feedback; the generator is released after the
                // same 200 ms, so each scan frees its own instance.
                toneG.startTone(93, 200);
                new Handler(Looper.getMainLooper()).postDelayed(toneG::release, 200);

                // Drops the first two hex characters and parses the rest in base 16, e.g. 04A1B2C3
                // becomes A1B2C3, giving value 10597059; the field shows the hex and the query
                // uses the decimal.
                String stringId = aux.substring(2);
                value = new BigInteger(stringId, 16);
                flag = true;
                nfc.setText("" + stringId);
                flag = false;
            }
        super.onNewIntent(intent);
    }
}
