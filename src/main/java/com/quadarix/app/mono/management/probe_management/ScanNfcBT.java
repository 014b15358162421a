/*
 * Scans an NFC probe tag, turns its id into hex and decimal strings, and opens
 * TemperatureCheckActivity. onResume routes tags to this screen through NFC foreground dispatch,
 * and onPause turns that routing off, so tags reach onNewIntent only while the screen is in front.
 * Both methods sort the device into one of three states: no NFC adapter, NFC switched off, or
 * ready to scan. They set the status text and the settings button to match. The scanned id is
 * passed on only through PrefManager keys, which the next screen reads back.
 */
package com.quadarix.app.mono.management.probe_management;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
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
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.BluetoothScanService;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.utils.ByteConversion;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.math.BigInteger;

public class ScanNfcBT extends BaseActivity {
    /**
     * One tech group holding every listed tag technology. It is passed to enableForegroundDispatch
     * in onResume so that tags of any of these types come to this activity.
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
     * Only ever cancelled and cleared here, in cancelCountDownTimer from onDestroy.
     */
    CountDownTimer countDownTimer;
    ToneGenerator toneGenerator;
    TextView nfcId;
    TextView userName;
    Button enableNfc;
    FrameLayout loadingWheel;
    /**
     * Sets visibility and clickability together, so the settings button can never stay tappable
     * while it is hidden.
     */
    private void setButtonState(Button button, int visibility, boolean clickable) {
        button.setVisibility(visibility);
        button.setClickable(clickable);
    }

    private void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_nfc_bt);
        BluetoothScanService.interrupt = true;

        nfcId = findViewById(R.id.nfctext);
        userName = findViewById(com.quadarix.app.R.id.user);
        enableNfc = findViewById(R.id.enablenfc);
        enableNfc.setVisibility(View.INVISIBLE);
        loadingWheel = findViewById(com.quadarix.app.R.id.progress_overlay);
        // Switches Bluetooth on when the device has an adapter. Without one this step is skipped
        // and no error is raised.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
        }
        enableNfc.setClickable(false);
        // Opens the system NFC settings. The button only becomes visible and clickable when
        // onResume or onPause finds NFC present but switched off.
        enableNfc.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)));
        userName.setText(PrefManager.getInstance().getUserName());
        Typeface avenir = TypefaceUtil.getSourceSansTypeface(this);
        userName.setTypeface(avenir);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelCountDownTimer();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only ACTION_TAG_DISCOVERED is handled. Intents with any other action are ignored, and
        // super.onNewIntent is not called for them.
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            byte[] myNFCID = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            String str = ByteConversion.bytesToHex(myNFCID);
            // Created on the first scan and reused for later ones. onDestroy releases it.
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM,100);
            }
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,200);
            // Drops the first two characters of the hex id before parsing it as base 16. For
            // example, 04A1B2 leaves A1B2, which is stored as hex and as decimal 41394.
            str = str.substring(2);
            BigInteger bi = new BigInteger(str, 16);
            LogUtils.debug(bi.toString() + " " + bi + " " + bi.toString(16) + " " + BaseTaskService.handprobeRS.size());
            // TemperatureCheckActivity reads these two keys back and shows them as "41394 Hex:
            // A1B2".
            PrefManager.getInstance().putString("NfcHexString", str);
            PrefManager.getInstance().putString("NfcToAdd", bi.toString());
            PrefManager.getInstance().putBoolean("FromScanTest", true);
            PrefManager.getInstance().putBoolean("ConnectionEstablished", true);
            startActivity(new Intent(this, TemperatureCheckActivity.class));
            super.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Repeats the three-state check from onResume so the text and button are current when the
        // screen returns. Foreground dispatch is then disabled, so tags are not routed here while
        // the activity is paused.
        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter == null) {
            setButtonState(enableNfc,View.INVISIBLE,false);
            nfcId.setText("NFC Unavailable!");
        } else {
            if (!mAdapter.isEnabled()) {
                setButtonState(enableNfc,View.VISIBLE,true);
                nfcId.setText("Your nfc is not enabled");
            } else {
                setButtonState(enableNfc,View.INVISIBLE,false);
                nfcId.setText("Scan a probe");
            }
            mAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The intent targets this same activity with SINGLE_TOP. A tag read while it is on top is
        // therefore delivered to onNewIntent instead of starting a new instance.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, ScanNfcBT.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter[] filter = new IntentFilter[]{new IntentFilter()};
        filter[0].addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        filter[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filter[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        final NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter == null) {
            nfcId.setText("NFC Unavailable!");
            setButtonState(enableNfc,View.INVISIBLE,false);
        } else {
            if (!mAdapter.isEnabled()) {
                nfcId.setText("Your nfc is not enabled");
                setButtonState(enableNfc,View.VISIBLE,true);
            } else {
                nfcId.setText("Scan a probe");
                setButtonState(enableNfc,View.INVISIBLE,false);
            }
            // Dispatch is enabled whenever an adapter exists, even when NFC is switched off. Tags
            // then arrive as soon as the user turns NFC on and returns.
            mAdapter.enableForegroundDispatch(this, pendingIntent, filter, techList);
        }
        InvokeActUtil.getDefault().openProbes(this);
    }
}
