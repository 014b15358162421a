/*
 * Collects the details of a new hand probe and sends an SQL call that creates it. The type, area,
 * product and action pickers fill areaCode, productsId and actionCode, and every picker change or
 * name edit runs updateSubmitState. That method enables submit only once the required values are
 * present. A tag read while this screen is in front is saved to PrefManager in hex and decimal and
 * shown in nfcAddress. On submit, validateProbe checks the values against the cached probe lists;
 * if nothing clashes, the query goes to OutgoingService and the screen closes.
 */
package com.quadarix.app.mono.management.probe_management;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.ListScanProbe;
import com.quadarix.app.mono.cooking_and_chilling.ProbeObject;
import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.AreaObjectPrime;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.utils.ByteConversion;
import com.quadarix.app.mono.utils.GeneralModel;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.multiselectspinner.MultiSpinnerSearch;
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddProbe extends AppCompatActivity {

    BaseSearchSpinner probeType;
    BaseSearchSpinner areaChoice;
    MultiSpinnerSearch productsChoice;
    MultiSpinnerSearch actionsChoice;
    TextInputEditText probeName;
    TextInputEditText probeShortName;
    TextView nfcAddress;
    TextView btAddress;
    Button submit;
    /**
     * Empty means nothing is selected. Both productsId and actionCode must be non-empty before
     * updateSubmitState enables submit.
     */
    String areaCode = "";
    String productsId = "";
    String actionCode = "";

    /**
     * Passed to enableForegroundDispatch as a single group naming eight tag technologies.
     */
    private final String[][] techList = new String[][]{new String[]{
            NfcA.class.getName(),
            NfcB.class.getName(),
            NfcF.class.getName(),
            NfcV.class.getName(),
            IsoDep.class.getName(),
            MifareClassic.class.getName(),
            MifareUltralight.class.getName(),
            Ndef.class.getName()
    }};


    /**
     * Fills the action multi-select from BaseTaskService.actionRS with id and description, sorted
     * by GeneralModel.STU_NAME_COMPARATOR. Each change rebuilds actionCode from the whole current
     * selection.
     */
    private void setupActionsChoice(){
        ArrayList<GeneralModel> listItems = new ArrayList<>();
        List<ActionObject> actions = BaseTaskService.actionRS.getList();

        if (actions.size() > 0) {
            for (int i = 0; i < actions.size() ; i++) {
                GeneralModel areaObjectPrime = new GeneralModel(actions.get(i).getActionCode(),actions.get(i).getDescription());
                listItems.add(areaObjectPrime);
            }

        }

        Collections.sort(listItems, GeneralModel.STU_NAME_COMPARATOR);

        actionsChoice.setShowSelectAllButton(true);
        actionsChoice.setItems(listItems, items -> {



            int count = 0;
            actionCode = "";

            // Each selected id is appended with a comma. For example, ids A1 and B2 give "A1,B2,"
            // and the cut below makes it "A1,B2"; an empty selection leaves "".
            for (int i = 0; i < items.size(); i++) {
                count++;
                actionCode += ((GeneralModel) items.get(i)).getId() + ",";
            }

            if (count!=0){

                // drop the trailing comma
                actionCode = actionCode.substring(0, actionCode.length() - 1);

            }

            else
            {
                actionCode = "";
            }

            updateSubmitState();


        });

    }


    /**
     * Single-choice area picker with a search header. A change stores the first selected area in
     * areaCode and also writes its id and name to PrefManager as AreaCodeProbe and AreaNameProbe.
     */
    private void setupAreaChoice(){


        ArrayList<GeneralModel> listItems = new ArrayList<>();
        List<AreaObjectPrime> areas = BaseTaskService.areaPrimeRS.getList();

        if (areas.size() > 0) {
            for (int i = 0; i < areas.size() ; i++) {
                GeneralModel areaObjectPrime = new GeneralModel(areas.get(i).getAreaCode(),areas.get(i).getAreaName());
                listItems.add(areaObjectPrime);
            }

        }

        Collections.sort(listItems, GeneralModel.STU_NAME_COMPARATOR);



        areaChoice.setSpinnerBackground(R.drawable.spinner_bg_transparent);

        areaChoice.setSearchable(true);
        areaChoice.setEnableSearchHeader(true);
        areaChoice.setSearchHeaderText("Search an Area");

        areaChoice.setData(listItems);

        areaChoice.setOnValueChangedListener(new BaseSearchSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged() {

                areaChoice.getSelectedData().size();
                // When the selection is empty, areaCode and the stored preferences keep their
                // previous values.
                if(areaChoice.getSelectedData().size() > 0)
                {
                    PrefManager.getInstance().putString("AreaCodeProbe", ((GeneralModel) areaChoice.getSelectedData().get(0)).getId());
                    PrefManager.getInstance().putString("AreaNameProbe", ((GeneralModel) areaChoice.getSelectedData().get(0)).getName());

                    areaCode = ((GeneralModel) areaChoice.getSelectedData().get(0)).getId();
                }



                updateSubmitState();
            }
        });



    }


    /**
     * Builds the product multi-select from BaseTaskService.productAll and joins the chosen ids the
     * same way as actions. For example, products 12 and 40 give productsId "12,40".
     */
    private void setupProductsChoice()
    {

        ArrayList<GeneralModel> listItems = new ArrayList<>();

        List<ProductObject> products = BaseTaskService.productAll.getList();


        if (products.size() > 0) {
            for (int i = 0; i < products.size() ; i++) {
                // The id is turned into a string with + "", and every item is created with false
                // as its third argument.
                GeneralModel productChoice = new GeneralModel(products.get(i).getProductId()+"",products.get(i).getProductName(),false);
                listItems.add(productChoice);

            }

        }

        Collections.sort(listItems, GeneralModel.STU_NAME_COMPARATOR);

        productsChoice.setShowSelectAllButton(true);
        productsChoice.setItems(listItems, items -> {


            int count = 0;
            productsId = "";

            for (int i = 0; i < items.size(); i++) {
                count++;
                productsId+=((GeneralModel) items.get(i)).getId()+",";

            }

            if (count!=0){

                // drop the trailing comma
                productsId = productsId.substring(0, productsId.length() - 1);

            }

            else
            {
                productsId = "";
            }

            updateSubmitState();


        });



    }

    /**
     * The fields are read at tap time, so any edit made after submit was enabled is still
     * included.
     */
    private void setupSubmitClick(TextView btAddressView)
    {
        submit.setOnClickListener(view-> {
            String currentName = probeName.getText().toString();
            String curretBtAddress = btAddressView.getText().toString();
            String currentShortName = probeShortName.getText().toString();
            // NfcToAdd holds the decimal id written by onNewIntent. It is inserted into the query
            // without quotes, so the placeholder text or anything that is not all digits becomes
            // the SQL keyword NULL; for example "41394" stays, while "" becomes NULL.
            String rfid = PrefManager.getInstance().getString("NfcToAdd","");
            if(rfid.equals("NFC Address") || !rfid.matches("\\d+")){
                rfid = "NULL";
            }

            // The query is built only when no cached probe clashes. Colons are removed from the
            // Bluetooth address before it is embedded, so AA:BB:CC becomes AABBCC.
            if (validateProbe(curretBtAddress,currentName,currentShortName,rfid)) {

                // single quotes in every value are doubled so they stay inside the SQL string literals
                String querycreateProbe =  "SELECT handprobe_create(\'"+PrefManager.getInstance().getString("userCode","").replace("'", "''")+"\',\'"+((GeneralModel) probeType.getSelectedData().get(0)).getId().replace("'", "''")+"\',\'"+areaCode.replace("'", "''")+"\',\'"+currentName.replace("'", "''")+"\',\'"+currentShortName.replace("'", "''")+"\',0,"+rfid+",NULL,\'"+curretBtAddress.replace(":","").replace("'", "''")+"','"+actionCode.replace("'", "''")+"','"+productsId.replace("'", "''")+"',NULL);";

                // The query travels as the "query" extra. This screen neither waits for nor reads
                // any result before showing the toast and finishing.
                Intent intent = new Intent(this, OutgoingService.class);
                intent.putExtra("query",querycreateProbe);
                startService(intent);

                Toast.makeText(AddProbe.this,"Probe Added into the system",Toast.LENGTH_LONG).show();

                this.finish();

            }
        });
    }

    /**
     * Stops at the first clash, showing one toast and returning false. Each entry of handprobeRS
     * is compared on Bluetooth address, name, RFID and short name in that order, then each
     * non-contact probe on name, RFID and short name. The Bluetooth address is never compared
     * against non-contact probes.
     */
    public boolean validateProbe(String btAddress, String name, String shortName, String rfid )
    {
        List<ProbeObject> probes = BaseTaskService.handprobeRS.getList();

        List<ProbeObject> probesNonContact = BaseTaskService.handprobeNonContactRS.getList();

        for (int i = 0; i < probes.size(); i++)
        {
            LogUtils.debug("RFID compare: " + probes.get(i).getName() +" " +probes.get(i).getRfid() + " "+rfid);
            if(probes.get(i).getBtAddress().equals(btAddress))
            {
                Toast.makeText(AddProbe.this,"This Bt Address is already in use",Toast.LENGTH_LONG).show();
                return false;
            }

            else if(probes.get(i).getName().equals(name))
            {
                Toast.makeText(AddProbe.this,"This Probe Name is already in use",Toast.LENGTH_LONG).show();
                return false;
            }
            else if(probes.get(i).getRfid().equals(rfid))
            {
                Toast.makeText(AddProbe.this,"This NFC is already in use",Toast.LENGTH_LONG).show();

                return false;
            }

            else if(probes.get(i).getShortName().equals(shortName))
            {
                Toast.makeText(AddProbe.this,"This short name is already in use",Toast.LENGTH_LONG).show();

                return false;
            }
        }

        for (int i = 0; i < probesNonContact.size(); i++)
        {
            if(probesNonContact.get(i).getName().equals(name))
            {
                Toast.makeText(AddProbe.this,"This Probe Name is already in use!",Toast.LENGTH_LONG).show();
                return false;
            }
            else if(probesNonContact.get(i).getRfid().equals(rfid))
            {
                Toast.makeText(AddProbe.this,"This Rfid is already in use!",Toast.LENGTH_LONG).show();
                return false;
            }
            else if(probesNonContact.get(i).getShortName().equals(shortName))
            {
                Toast.makeText(AddProbe.this,"This short name is already in use!",Toast.LENGTH_LONG).show();
                return false;
            }
        }

        return true;

    }

    /**
     * With no probe type selected, the button is left unchanged. For type "B" the Bluetooth
     * address must also be filled; other types need name, short name, products, actions and the
     * NFC field. A disabled button is greyed, and an enabled one gets the blue border drawable
     * back.
     */
    public void updateSubmitState()
    {
        if(!(probeType.getSelectedData().size() == 0))
        {
            if(((GeneralModel) probeType.getSelectedData().get(0)).getId().equals("B"))
            {
                if((probeName.getText().toString().isEmpty()) || (probeShortName.getText().toString().isEmpty()) || (productsId.equals("")) || (actionCode.equals("")) || (btAddress.getText().toString().isEmpty()) || (nfcAddress.getText().toString().isEmpty()))
                {
                    submit.setEnabled(false);
                    submit.setBackgroundColor(Color.GRAY);
                }
                else{
                    submit.setEnabled(true);
                    submit.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.blubuttonborder, null));
                }
            }
            else
            {
                if((probeName.getText().toString().isEmpty()) || (probeShortName.getText().toString().isEmpty()) || (productsId.equals("")) || (actionCode.equals("")) || (nfcAddress.getText().toString().isEmpty()))
                {
                    submit.setEnabled(false);
                    submit.setBackgroundColor(Color.GRAY);
                }
                else{
                    submit.setEnabled(true);
                    submit.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.blubuttonborder, null));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_probe);

        Button searchBt = findViewById(R.id.searhcbt);
        // Same view id as the btAddress field, so both names refer to one view; this one is passed
        // to setupSubmitClick and read there on submit.
        TextView btAddr = findViewById(R.id.btaddress);
        TextView userName = findViewById(com.quadarix.app.R.id.user);
        ImageView probetitle = findViewById(com.quadarix.app.R.id.pa_image);
        probetitle.setImageResource(R.drawable.probe_icon_2022);

        userName.setText(PrefManager.getInstance().getString("UserSet","User"));
        probeType = findViewById(R.id.spinnerProbeType);
        TextView subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        TextView subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);
        subtitle1.setText("Probe Management");
        subtitle2.setText("Add Probe");

        areaChoice = findViewById(R.id.spinnerArea);
        productsChoice = findViewById(R.id.spinnerProducts);
        actionsChoice = findViewById(R.id.spinnerActions);
        probeName = findViewById(R.id.probename);
        probeShortName = findViewById(R.id.probeshortname);
        nfcAddress = findViewById(R.id.nfcaddress);
        btAddress = findViewById(R.id.btaddress);
        submit = findViewById(R.id.submit_probe);
        // Submit starts disabled and grey until updateSubmitState finds every required value.
        submit.setEnabled(false);
        submit.setBackgroundColor(Color.GRAY);


        ArrayList<GeneralModel> listItems = new ArrayList<>();


        // Id "B" shows the Bluetooth search button and address, and "N" hides them; after sorting
        // by name, Bluetooth comes first.
        listItems.add(new GeneralModel("B","Bluetooth"));
        listItems.add(new GeneralModel("N","Non-contact"));

        Collections.sort(listItems, GeneralModel.STU_NAME_COMPARATOR);


        probeType.setSpinnerBackground(R.drawable.spinner_bg_transparent);

        probeType.setSearchable(false);
        probeType.setEnableSearchHeader(false);
        probeType.setSearchHeaderText("Select probe type to Start");


        probeType.setData(listItems);

        probeType.setSelection(1);

        // An empty selection hides the Bluetooth controls and clears the address. Otherwise the
        // controls are shown only for "B", and submit is re-checked because the required fields
        // depend on the type.
        probeType.setOnValueChangedListener(() -> {

            if (probeType.getSelectedData().size() == 0) {

                searchBt.setVisibility(View.GONE);
                btAddr.setVisibility(View.GONE);
                btAddr.setText("");

            }

            if(probeType.getSelectedData().size() > 0)
            {
                if(((GeneralModel) probeType.getSelectedData().get(0)).getId().equals("B"))
                {
                    searchBt.setText("Bluetooth");
                    searchBt.setVisibility(View.VISIBLE);
                    btAddr.setVisibility(View.VISIBLE);
                }
                else{
                    searchBt.setVisibility(View.GONE);
                    btAddr.setVisibility(View.GONE);
                }
            }
            updateSubmitState();
        });

        searchBt.setOnClickListener(view -> {

            PrefManager.getInstance().putBoolean("FromAddProbe",true);

            Intent intent1 = new Intent(AddProbe.this, ListScanProbe.class);
            startActivity(intent1);

        });


        // Name and short name re-check submit on every change, since both must be non-empty.
        probeName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                updateSubmitState();

            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        probeShortName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                updateSubmitState();

            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // The pickers are filled after the views and the type listener exist, because their
        // callbacks call updateSubmitState, which reads those views and probeType.
        setupAreaChoice();


        setupProductsChoice();

        setupActionsChoice();

        setupSubmitClick(btAddr);
    }

    /**
     * Receives tags sent by foreground dispatch while this activity is on top; only
     * ACTION_TAG_DISCOVERED intents are read.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

            String hexToAdd = ByteConversion.bytesToHex(tagId);
            // sending a tone request

            ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            toneGen1.startTone(93, 200);
            // The generator is released 300 ms later, after the 200 ms tone has ended, so the tone
            // is not cut short.
            nfcAddress.postDelayed(toneGen1::release, 300);

            // The first two hex digits are dropped before the conversion. For example, a hex id
            // "04A1B2" gives hex "A1B2" and decimal "41394".
            String hex = hexToAdd.substring(2);
            BigInteger bigInteger = new BigInteger(hex, 16);

            // Both forms are kept: the hex is shown in nfcAddress, and the decimal NfcToAdd is
            // what submit embeds in the query.
            PrefManager.getInstance().putString("NfcHexString", hex);

            PrefManager.getInstance().putString("NfcToAdd",bigInteger.toString());

            // onResume runs after onNewIntent, so its updateSubmitState call sees this new value.
            nfcAddress.setText(hex);



        }
        super.onNewIntent(intent);
    }



    @Override
    protected void onResume() {

        super.onResume();

        // Read again on every resume, so an address chosen on the ListScanProbe screen appears
        // when the user comes back. A missing key gives null, which shows an empty field.
        btAddress.setText(PrefManager.getInstance().getString("Address", null));

        updateSubmitState();

        // SINGLE_TOP makes a scanned tag reach this running instance through onNewIntent instead
        // of starting a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, AddProbe.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        filter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        NfcAdapter nfcAdpt = NfcAdapter.getDefaultAdapter(this);
        // Without an adapter, dispatch is skipped and the field shows a message. When the adapter
        // exists but is switched off, dispatch is still enabled after the warning is shown.
        if (nfcAdpt == null){
            nfcAddress.setText("NFC Unavailable!");
        }else{
            if (!nfcAdpt.isEnabled()) {
                nfcAddress.setText("Your nfc is not enabled");
            }

            nfcAdpt.enableForegroundDispatch(this, pendingIntent, new IntentFilter[] { filter }, techList);
        }

         InvokeActUtil.getDefault().openProbes(this);
    }

    /**
     * Foreground dispatch is turned off on every pause to match its enabling in onResume, because
     * Android allows it only while the activity is in the foreground.
     */
    @Override
    protected void onPause() {
        NfcAdapter nfcAdpt = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdpt != null) {
            nfcAdpt.disableForegroundDispatch(this);
        }
        super.onPause();
    }


}
