/*
 * Builds a SharedPreferences whose keys and values are encrypted, backed by a master key obtained
 * through MasterKeys. It returns null when either the key or the preferences file cannot be set
 * up, so every caller must check for null.
 */
package com.quadarix.app.mono.main.login;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.quadarix.app.mono.utils.LogUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class EncryptedSharedPref {

    private EncryptedSharedPref() {
        //Private constructor to prevent instantiation
    }


    public static SharedPreferences getEncryptedPrefs(Context context) {
        SharedPreferences sharedPreferences = null;
        String masterKeyAlias = null;
        try {
            // getOrCreate reuses an existing key under the same alias, so the same encrypted file
            // stays readable across calls and app restarts.
            masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        } catch (GeneralSecurityException | IOException e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
        }

        if (masterKeyAlias != null) {
            try {
                // Key names use AES256-SIV, which is deterministic, so a given name always
                // encrypts the same way and lookups by name work. Values use AES256-GCM.
                sharedPreferences = EncryptedSharedPreferences.create
                        ("secret_shared_prefs_file",
                                masterKeyAlias,
                                context,
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (GeneralSecurityException | IOException e) {
                LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            }
        }
        return sharedPreferences;
    }
}
