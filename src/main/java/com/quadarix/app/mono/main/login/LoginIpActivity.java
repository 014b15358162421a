/*
 * Login entry screen. On builds that are neither production nor test, it offers to install two
 * bundled CA certificates. When a login has already happened, it restores the saved credentials
 * into DBAdmin and jumps straight to MainActivity. Otherwise the sign-in button compares the typed
 * text with DBAdmin.defaultPassword and opens AppSetupPageActivity on a match. Back presses are
 * ignored.
 */
package com.quadarix.app.mono.main.login;

import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DBAdmin;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.utility.BuildUtil;
import com.quadarix.app.mono.main.utility.InternetUtil;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.ToastUtil;

import java.io.BufferedInputStream;
import java.io.IOException;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

public class LoginIpActivity extends AppCompatActivity {

    EditText inputPassword;

    private void installCertificates() {

        // Each certificate is offered at most once: its preference holds an empty string until
        // installCertificate records "done" under the same name.
        if (!BuildUtil.isProductionBuild() && !BuildUtil.isTestBuild()) {
            if (PrefManager.getInstance().getString("WoolworthsRoot").equals("")) {
                installCertificate("certificates/Woolworths_Root.cer", "WoolworthsRoot");
            }
            if (PrefManager.getInstance().getString("WoolworthsIntermediate").equals("")) {
                installCertificate("certificates/Woolworths_Intermediate.cer", "WoolworthsIntermediate");
            }
        }
    }

    private void installCertificate(String certificatePathInAsset, String certName) {

        try (BufferedInputStream inputStream = new BufferedInputStream(getAssets().open(certificatePathInAsset))) {
            // read the certificate
            byte[] caBytes = new byte[inputStream.available()];
            int offset = 0;
            // read may return fewer bytes than requested, so it loops until the buffer is full or
            // the stream signals its end with -1.
            while (offset < caBytes.length) {
                int count = inputStream.read(caBytes, offset, caBytes.length - offset);
                if (count < 0) break;
                offset += count;
            }

            // extract the certificate and create an install intent
            Intent installIntent = android.security.KeyChain.createInstallIntent();
            installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE,
                    X509Certificate.getInstance(caBytes).getEncoded());
            installIntent.putExtra(KeyChain.EXTRA_NAME, certName);
            startActivityForResult(installIntent, 501);
            // The flag is written as soon as the install screen is launched, before its result is
            // known, so later launches skip this certificate.
            PrefManager.getInstance().setString(certName, "done");
        } catch (IOException | CertificateException e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
        }
    }

    public void resetLastInteractionTime() {
        PrefManager.getInstance().setInt("KEY_SP_LAST_INTERACTION_TIME", 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int certIntentCode = 501;
        // Only the certificate install request, code 501, is handled. An accepted install leaves
        // this screen open, a cancel closes it, and any other result code goes to the default
        // handling.
        if (requestCode == certIntentCode) {
            // Check cert install result
            if (resultCode == RESULT_OK) {

            } else if (resultCode == RESULT_CANCELED) {
                finish();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_ip_new);

        installCertificates();
        final Button buttonPIN = findViewById(R.id.sign_in);
        resetLastInteractionTime();
        inputPassword = (EditText) findViewById(com.quadarix.app.R.id.password);
        if (!PrefManager.getInstance().isFirstTimeLogin()) {
            DBAdmin.username = PrefManager.getInstance().getUsername();
            // The password comes through the encrypted accessor, while the username is read as a
            // plain string.
            DBAdmin.password = PrefManager.getInstance().getEncryptedString("passwordusername");

            LogUtils.log("iqpassword: loginIP DBAdmin.password loaded");
            int lastVersionChecked = PrefManager.getInstance().getVersionCode();

            // When the stored version code differs from 476, it is overwritten and the cached
            // "MainList" entry removed, so this runs once each time that stored value changes.
            if (476 != lastVersionChecked) {
                PrefManager.getInstance().setVersionCode(476);
                PrefManager.getInstance().remove2("MainList");
            }
            final Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            // finish removes this screen, so back does not return to it; onCreate still goes on to
            // attach the click listener below.
            finish();
        }

        buttonPIN.setOnClickListener(view -> {
            if (InternetUtil.isInternetAvailable(LoginIpActivity.this)) {

                // The typed text is trimmed before the comparison, so surrounding spaces are
                // ignored. An empty or wrong entry only shows a toast.
                if (inputPassword.getText().toString().trim().equals(DBAdmin.defaultPassword)) {

                    Intent allPinsPageActivityIntent = new Intent(LoginIpActivity.this,
                            AppSetupPageActivity.class);
                    allPinsPageActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    allPinsPageActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(allPinsPageActivityIntent);
                    finish();

                } else {
                    ToastUtil.getInstance().showToast(LoginIpActivity.this, "Please enter password");
                }
            } else {
                ToastUtil.getInstance().showNoInternetToast(LoginIpActivity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back press is disabled
    }

}
