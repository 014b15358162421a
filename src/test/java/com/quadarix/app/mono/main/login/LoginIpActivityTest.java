/*
 * Starts the entry screen under MonikaApplication and checks its three paths: a wrong setup
 * password only shows a toast; the right one opens AppSetupPageActivity and finishes; and a device
 * with a stored login goes straight to MainActivity after filling DBAdmin's credentials from
 * preferences.
 */
package com.quadarix.app.mono.main.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DBAdmin;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.ui.MonikaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The entry screen, as the launcher starts it under the app's own Application class. */
@RunWith(RobolectricTestRunner.class)
public class LoginIpActivityTest {

    private LoginIpActivity start() {
        // Fails early if Robolectric did not create the app's own Application class, on which the
        // screen depends.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MonikaApplication);
        return Robolectric.buildActivity(LoginIpActivity.class).setup().get();
    }

    private void signIn(LoginIpActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((Button) activity.findViewById(R.id.sign_in)).performClick();
    }

    @Test
    public void wrongSetupPasswordAsksForThePassword() {
        LoginIpActivity activity = start();
        signIn(activity, "not-the-password");
        assertEquals("Please enter password", ShadowToast.getTextOfLatestToast());
        // No activity may start after a refused password.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rightSetupPasswordOpensSetup() {
        LoginIpActivity activity = start();
        signIn(activity, " xzkvu36q ");   // DBAdmin.defaultPassword as the StringDecoder stand-in gives it
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppSetupPageActivity.class.getName(), next.getComponent().getClassName());
        // The entry screen finishes itself, so back does not return to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returningDeviceOpensHomeWithTheStoredLogin() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
        // Both fields are cleared, so the assertions below prove that the activity filled them
        // again from the stored login.
        DBAdmin.username = null;
        DBAdmin.password = null;
        LoginIpActivity activity = start();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("demo.anna", DBAdmin.username);
        assertEquals("anna1234", DBAdmin.password);
        assertTrue(activity.isFinishing());
    }
}
