package com.quadarix.app.mono.main.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DBAdmin;
import com.quadarix.app.mono.main.models.SiteObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** First-run setup against the stub server (stubs/db, started by the README's test command). */
@RunWith(RobolectricTestRunner.class)
public class AppSetupPageActivityTest {

    private AppSetupPageActivity connect(String tenant, String user, String password) throws InterruptedException {
        // The port comes from the settings screen (FirstLoginPageActivity) in the app.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Port", System.getProperty("monika.port", "55432")).commit();
        AppSetupPageActivity activity = Robolectric.buildActivity(AppSetupPageActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ipSet)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.spinner_tenants)).setText(tenant);
        ((EditText) activity.findViewById(R.id.edittext_user)).setText(user);
        ((EditText) activity.findViewById(R.id.editpassword)).setText(password);
        activity.tenantClick(null);
        for (int i = 0; i < 200 && activity.findViewById(R.id.bottom_site_layout).getVisibility() != View.VISIBLE && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void tenantLoginListsTheSitesItMayView() throws Exception {
        AppSetupPageActivity activity = connect("demo", "anna", "anna1234");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_site_layout).getVisibility());
        List<String> sites = new ArrayList<>();
        for (SiteObject site : activity.listSites) sites.add(site.getSiteCode());
        java.util.Collections.sort(sites);
        assertEquals(List.of("D01", "D02"), sites);
        assertEquals("demo.anna", DBAdmin.username);
    }

    @Test
    public void wrongPasswordAsksToCheckTheInfo() throws Exception {
        AppSetupPageActivity activity = connect("demo", "anna", "wrong");
        assertEquals("Check your info", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.bottom_site_layout).getVisibility() != View.VISIBLE);
    }
}
