/*
 * Shows an animated scan screen and waits for an NFC area tag; onResume registers foreground
 * dispatch so tag intents return to this same instance through onNewIntent. The tag ID is turned
 * into hex and its first byte is dropped. The rest is read as a decimal number and compared with
 * each area's RFID from BaseTaskService's area list. A matching area goes further only if
 * findAreaWithPendingTask finds a pending task with the same area code; onAreaTagMatched then may
 * queue a swipe query to OutgoingService, records the area in PrefManager and opens the procedure
 * screen. The fields areaTagObject and proceedToNextActivity carry the match between those two
 * calls, so they must run in that order.
 */
package com.quadarix.app.mono.todays_checks;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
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
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.daily_diary.TodayTaskSelectAreaPage;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.ScanNfcUtils;
import com.quadarix.app.mono.utils.ToastUtil;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.math.BigInteger;
import java.util.List;

public class ScanNfcPrimeTask extends BaseActivity {

    /**
     * Assigned only by findAreaWithPendingTask on a match and otherwise keeps its last value;
     * onAreaTagMatched and sendSwipeSubmit read it only after that call has returned true.
     */
    AreaTagObject areaTagObject = null;
    Button selectAreaTask,
            enablenfc;
    List<AreaTagObject> listArea;
    List<TaskAndInstructionObject> listTasksPrime;
    PrefManager preferences;
    /**
     * Read from OldNewConfig; the values 1 and -2 pick the old layout and animation, and any other
     * value picks the new ones.
     */
    int oldNewValue = 0;
    ImageView scanAnimate;
    TextView username, subTitle, subTitle2;
    ImageView topImage;
    AnimationDrawable animationDrawable;
    /**
     * Created on the first scan and then reused for later scans; onDestroy releases it.
     */
    private ToneGenerator toneG;

    /**
     * Result of the last findAreaWithPendingTask call, which onAreaTagMatched tests to choose
     * between moving on and showing the no-tasks toast.
     */
    boolean proceedToNextActivity = false;

    /**
     * The single technology list handed to enableForegroundDispatch in onResume, next to the
     * intent filters.
     */
    private final String[][] techList = new String[][]{
            new String[]{
                    NfcA.class.getName(),
                    NfcB.class.getName(),
                    NfcF.class.getName(),
                    NfcV.class.getName(),
                    IsoDep.class.getName(),
                    MifareClassic.class.getName(),
                    MifareUltralight.class.getName(),
                    Ndef.class.getName()
            }
    };

    /**
     * Builds two uppercase hex digits per byte, high nibble first, so {0x04, 0xA1} gives "04A1";
     * an empty array gives an empty string.
     */
    private String toHexString(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        String TABLE = "0123456789ABCDEF";
        for (int i = 0; i < buffer.length; i++) {
            // Masking undoes sign extension: 0xA1 is -95 as a Java byte but 161 here, so 161 >>> 4
            // = 10 picks 'A' and 161 & 0x0F = 1 picks '1'.
            int bih = (buffer[i] & 0x00FF);
            sb.append(TABLE.charAt(bih >>> 4));
            sb.append(TABLE.charAt(bih & 0x0F));
        }
        return sb.toString();
    }

    /**
     * i is the listArea index whose RFID matched the scanned tag.
     */
    private void onAreaTagMatched(int i) {

        if (proceedToNextActivity) {

            // The stored userCode becomes the first swipe_submit argument, and the AreaCodePrime
            // value from before this scan becomes the second.
            String areaCode = preferences.getStringWithDefault("userCode", "");
            String prevAreaCode = preferences.getStringWithDefault("AreaCodePrime", "");
            sendSwipeSubmit(areaCode, prevAreaCode);
            preferences.setString("AreaCodePrime", listArea.get(i).getAreaCode());
            preferences.setString("AreaNamePrime", listArea.get(i).getName());

            Toast.makeText(this, areaTagObject.getName(), Toast.LENGTH_LONG).show();
            // Opens the procedure list for the new area without finishing this activity, so it
            // stays on the back stack.
            Intent tasksOccurrenceActivity = new Intent(this, TodayTaskSelectProcedureActivity.class);
            startActivity(tasksOccurrenceActivity);

        } else
            Toast.makeText(this, "There are no Tasks Available at the moment", Toast.LENGTH_LONG).show();

    }

    /**
     * Keeps visibility and clickability together, so a hidden button also stops taking clicks.
     */
    private void setNfcButtonState(int visibility, boolean enabled) {
        enablenfc.setVisibility(visibility);
        enablenfc.setClickable(enabled);
    }

    // Doubles single quotes so a value cannot break out of its SQL string literal
    private static String escapeSql(Object value) {
        // String.valueOf turns a null value into the text null instead of throwing; for example
        // A'1 becomes A''1.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Queues a swipe_submit call only for beacon area tags; other tags send nothing. The SQL text
     * goes to OutgoingService under the extra key query, and the service is started once per call.
     */
    private void sendSwipeSubmit(String areaCode, String prevAreaCode) {

        if (areaTagObject.isBeacon()) {

            // The task id written into the query is the constant 1, whatever task made the area
            // pending.
            final int taskId = 1;

            // now() is evaluated by the database, so the swipe time comes from the database clock
            // and not from the device.
            final String iq = "select swipe_submit('" + escapeSql(areaCode) + "','" +
                    escapeSql(prevAreaCode) + "','" + escapeSql(areaTagObject.getAreaTagCode()) + "' ,now(),'" + taskId + "' );";
            LogUtils.log("iq: swipe_submit sql:" + iq);

            Intent intentOutService = new Intent(this, OutgoingService.class);
            intentOutService.putExtra("query", iq);
            startService(intentOutService);
        }
    }

    /**
     * Returns true and keeps the area tag when any task with the same trimmed area code is pending;
     * onAreaTagMatched then stores the area, after it has read the previous one.
     */
    private boolean findAreaWithPendingTask(boolean proceed, int i) {
        // Both codes are trimmed on every pass, and the loop stops at the first pending match, so
        // later tasks in the list are not examined.
        for (int j = 0; j < listTasksPrime.size(); j++) {

            String areaTagCode = listArea.get(i).getAreaCode().trim();
            String listCode = listTasksPrime.get(j).getAreaCode().trim();

            if ((areaTagCode.equals(listCode)) && (listTasksPrime.get(j).isPending())) {
                proceed = true;
                areaTagObject = listArea.get(i);

                break;
            }
        }
        return proceed;
    }

    /**
     * Finishes without calling super, then hides any progress HUD that ToastUtil still shows.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        ToastUtil.getInstance().dismissProgressHud();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Falls back to NEW_UI_WITHOUT_OPTION's type when nothing is stored; the same value picks
        // both the layout here and the scan animation below.
        oldNewValue = PrefManager.getInstance().getIntWithDefault("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());

        if (oldNewValue != 1 && oldNewValue != -2) {
            setContentView(R.layout.activity_scan_nfc_prime_task);
        } else {
            setContentView(R.layout.activity_scan_nfc_prime_task_old);
        }

        preferences = PrefManager.getInstance();
        username = findViewById(com.quadarix.app.R.id.user);
        username.setText(PrefManager.getInstance().getUserSet());
        Typeface custom_font = TypefaceUtil.getSourceSansTypeface(this);
        username.setTypeface(custom_font);
        subTitle = (TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle2 = (TextView) findViewById(com.quadarix.app.R.id.subtitle2);
        topImage = (ImageView) findViewById(com.quadarix.app.R.id.pa_image);

        topImage.setImageResource(R.drawable.area_tag_w);
        subTitle.setTypeface(custom_font);
        subTitle2.setTypeface(custom_font);
        subTitle.setText(R.string.activity_scan_nfc_prime_task_subtitle1_text);
        subTitle2.setText(R.string.activity_scan_nfc_prime_task_subtitle2_text);

        // Both lists are taken once from BaseTaskService's static result sets; every later scan in
        // this activity matches against these references.
        listArea = BaseTaskService.areaTagRS.getItems();
        listTasksPrime = BaseTaskService.taskOccurrencePrimeRS.getItems();
        selectAreaTask = (Button) findViewById(R.id.select_probe);
        enablenfc = (Button) findViewById(R.id.enablenfc);
        // Hidden here; onResume shows it only when an NFC adapter exists but is switched off.
        setNfcButtonState(View.GONE, false);

        // ---------

        scanAnimate = (ImageView) findViewById(R.id.scan_animate);

        if (oldNewValue != 1 && oldNewValue != -2) {
            scanAnimate.setBackgroundResource(R.drawable.animation_probe_scan_new);
        } else {
            scanAnimate.setBackgroundResource(R.drawable.animation_probe_scan);
        }

        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The cast needs the drawables set just above to be AnimationDrawable instances; otherwise
        // it throws ClassCastException.
        animationDrawable = (AnimationDrawable) scanAnimate.getBackground();
        animationDrawable.start();
        // ---------

        if (!preferences.getBoolean("AreaManualSelection")) {

            // The manual area button is shown only when AreaManualSelection is stored as true.
            selectAreaTask.setVisibility(View.GONE);

        }


        enablenfc.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)));

        // Leaving for manual selection turns Bluetooth on when the device has an adapter and stops
        // the animation. It opens the area page with CLEAR_TOP and REORDER_TO_FRONT and finishes
        // this screen, so back does not return here.
        selectAreaTask.setOnClickListener(view -> {
            if (mBluetoothAdapter != null)
                mBluetoothAdapter.enable();
            animationDrawable.stop();

            Intent in = new Intent(ScanNfcPrimeTask.this, TodayTaskSelectAreaPage.class);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(in);
            finish();
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Only ACTION_TAG_DISCOVERED is handled; NDEF and TECH intents delivered by the same
        // dispatch go straight to super.
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            String nfcId = toHexString(tagId);

            // Play Default beep sound
            if (toneG == null)
                toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            // The beep plays for every discovered tag, before the code knows whether the tag
            // matches any area.
            toneG.startTone(93, 200); //duration in ms

            // Drops the first byte's two hex digits before conversion: ID bytes 04 A1 2B give
            // "A12B", which is 41259 in base 16. A one-byte ID leaves an empty string, and
            // BigInteger throws NumberFormatException on it.
            nfcId = nfcId.substring(2);
            BigInteger bIntegerDecimalID;
            int intHexRadix = 16;
            bIntegerDecimalID = new BigInteger(nfcId, intHexRadix);
            for (int i = 0; i < listArea.size(); i++) {

                // The decimal string has no leading zeros, so an RFID stored as "041259" would not
                // equal "41259".
                if (bIntegerDecimalID.toString().equals(listArea.get(i).getRfid())) {

                    // Code is the same --> next check if there are TASKS with that code pending
                    proceedToNextActivity = findAreaWithPendingTask(false, i);

                    // Runs for the first area with this RFID even when no task is pending, and
                    // then only shows a toast; the break ignores any later area with the same
                    // RFID.
                    onAreaTagMatched(i);

                    break;
                }
            }
        }

        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hands the NFC settings button to ScanNfcUtils each time the screen is paused.
        ScanNfcUtils.getInstance().updateNfcState(this, enablenfc);
    }

    @Override
    protected void onDestroy() {
        // Frees the generator's native resources; setting the field to null makes a later scan
        // create a new one instead of using the released one.
        if (toneG != null) {
            toneG.release();
            toneG = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SINGLE_TOP delivers tag intents to this running instance through onNewIntent instead of
        // starting a new copy; FLAG_MUTABLE lets the system add tag extras such as EXTRA_ID.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ScanNfcPrimeTask.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        IntentFilter ndef = new IntentFilter();
        ndef.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        ndef.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        ndef.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter[] intentFiltersArray = new IntentFilter[]{
                ndef,
        };
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // A device without NFC gets neither the settings button nor a dispatch registration.
        if (nfcAdapter == null) {
            //NO NFC found
            setNfcButtonState(View.GONE, false);
        } else {
            // The settings button is shown only while NFC is off; foreground dispatch is
            // registered in both cases.
            if (!nfcAdapter.isEnabled()) {
                setNfcButtonState(View.VISIBLE, true);
            } else {
                setNfcButtonState(View.GONE, false);
            }

            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techList);
        }
    }


}
