/*
 * Shows or hides an NFC scan button from the device's NFC state, through one shared instance.
 * updateNfcState hides and disables the button when there is no adapter or NFC is already on. It
 * shows the button as clickable only when an adapter exists but NFC is off. The class also holds a
 * single-row list of eight tag technology class names.
 */
package com.quadarix.app.mono.utils;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.view.View;
import android.widget.Button;

/**
 * Helper for NFC stuff
 */

public class ScanNfcUtils {

    private static final ScanNfcUtils instance = new ScanNfcUtils();
    private final String[][] techList = new String[][]{new String[]{
            NfcA.class.getName(),
            NfcB.class.getName(),
            NfcF.class.getName(),
            NfcV.class.getName(),
            IsoDep.class.getName(),
            MifareClassic.class.getName(),
            MifareUltralight.class.getName(), Ndef.class.getName()
    }};

    public static ScanNfcUtils getInstance() {
        return instance;
    }

    /**
     * Visibility takes a View constant such as VISIBLE or GONE; clickability is set on its own.
     */
    public void setButtonState(Button button,int visiblity,boolean clickable){
        button.setVisibility(visiblity);
        button.setClickable(clickable);
    }

    public void updateNfcState(Activity activity,Button scan_button) {

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter == null) {
            setButtonState(scan_button,View.GONE,false);
        } else {
            if (!nfcAdapter.isEnabled()) {
                setButtonState(scan_button,View.VISIBLE,true);
            } else  {
                setButtonState(scan_button,View.GONE,false);
            }
            // Foreground dispatch is turned off for the activity whenever an adapter exists,
            // whatever the button state.
            nfcAdapter.disableForegroundDispatch(activity);
        }

    }

}
