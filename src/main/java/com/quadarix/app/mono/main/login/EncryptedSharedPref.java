package com.quadarix.app.mono.main.login;

import android.content.Context;
import android.content.SharedPreferences;

import c.o.a.a;
import c.o.a.b_2;

import com.quadarix.app.mono.utils.LogUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Objects;

/**
 * Static helper only.
 */
public class EncryptedSharedPref {

    private EncryptedSharedPref() {
        //Private constructor to prevent instantiation
    }


    /**
     * Returns null when either the master key alias or the encrypted file cannot be obtained.
     * Exceptions are logged, not rethrown, so callers must check for null.
     */
    public static SharedPreferences getEncryptedPrefs(Context context) {
        SharedPreferences sharedPreferences = null;
        String masterKeyAlias = null;
        try {
            masterKeyAlias = b_2.c(b_2.a);
        } catch (GeneralSecurityException | IOException e) {
            LogUtils.logWithTag("Exception is ", Objects.requireNonNull(e.getMessage()));
        }

        // Without a key alias the prefs file is not opened and null is returned.
        if (masterKeyAlias != null) {
            try {
                sharedPreferences = a.a
                        ("secret_shared_prefs_file",
                                masterKeyAlias,
                                context,
                                a.d_2.AES256_SIV,
                                a.e_2.AES256_GCM);
            } catch (GeneralSecurityException | IOException e) {
                LogUtils.logWithTag("Exception is ", Objects.requireNonNull(e.getMessage()));
            }
        }
        return sharedPreferences;
    }
}
