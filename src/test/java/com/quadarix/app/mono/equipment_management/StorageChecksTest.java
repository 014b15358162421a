/*
 * Robolectric test of the storage-checks screen. Setup adds a fridge product and a freezer product
 * in category 1203, plus one hand-probe reading for the fridge at 09:00 today, and teardown
 * deletes them by product id. The test loads the fridge-product cache as the signed-in user and
 * counts in SQL how many checklist products have any reading at the site. It then opens
 * StorageChecksTab, lays it out, and checks the rows and the counts the screen stored in
 * PrefManager.
 */
package com.quadarix.app.mono.equipment_management;

import static com.quadarix.app.mono.equipment_management.EquipmentMonitoringTest.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.StorageChecksTab;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;

/** The AM / PM fridge checklist: each fridge product with its latest hand-probe reading at the site, and the completion counts. */
@RunWith(RobolectricTestRunner.class)
public class StorageChecksTest {

    @Before
    public void ownRows() throws Exception {
        TestHost.signedIn("demo", "carla", "carla1234", "D01");
        try (Connection c = TestHost.owner("demo")) {
            dropOwnRows(c);
            c.createStatement().execute("INSERT INTO product (product_id, category_id, name, lower_limit, upper_limit) VALUES (9161, 1203, 'Test Fridge 16', 0, 5), (9162, 1203, 'Test Freezer 16', -25, -18)");
            PreparedStatement p = c.prepareStatement("INSERT INTO handprobe_reading (site_code, reading_dtm, value, product_id, user_id) VALUES ('D01', ?, 3.50, 9161, 4)");
            // Timestamp.valueOf reads the LocalDateTime in the JVM's default zone, so the reading
            // is at 09:00 local time today, where the test expects it on the AM page.
            p.setTimestamp(1, Timestamp.valueOf(LocalDate.now().atTime(9, 0)));
            p.execute();
        }
    }

    @After
    public void dropOwnRows() throws Exception {
        try (Connection c = TestHost.owner("demo")) {
            dropOwnRows(c);
        }
    }

    private static void dropOwnRows(Connection c) throws Exception {
        // Readings go first, then the products they refer to.
        c.createStatement().execute("DELETE FROM handprobe_reading WHERE product_id IN (9161, 9162); DELETE FROM product WHERE product_id IN (9161, 9162)");
    }

    /**
     * Matches the description exactly, unlike the alerts helper, which uses contains. Returns null
     * when no attached row has the name.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (((TextView) v.findViewById(R.id.description)).getText().toString().equals(name)) return v;
        }
        return null;
    }

    @Test
    public void checklistShowsThisMorningsReadingAndCountsCompletedProducts() throws Exception {
        int withReading = 0;
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + TestHost.IP + ":" + TestHost.PORT + "/monika2x", "demo.carla", "carla1234")) {
            c.createStatement().execute("SELECT tenant_go('demo')");
            // The cache is static, so it is invalidated before loading to include the products
            // inserted for this test.
            BaseTaskService.productFridgeRS.invalidate();
            BaseTaskService.productFridgeRS.load(c);
            // The expected completion count: distinct non-obsolete products in the Refrigeration
            // Checks category with at least one reading at D01, with no date filter. That takes in
            // this test's fridge and any other such products the tenant holds.
            ResultSet r = c.createStatement().executeQuery("SELECT count(DISTINCT p.product_id) FROM product_v p JOIN handprobe_reading_v h ON h.product_id = p.product_id AND h.site_code = 'D01' WHERE NOT p.is_obsolete AND p.category_name = 'Refrigeration Checks'");
            r.next();
            withReading = r.getInt(1);
        }
        StorageChecksTab tab = Robolectric.buildActivity(StorageChecksTab.class).setup().get();
        layout(tab);
        View am = row(tab.findViewById(R.id.list_am), "Test Fridge 16");
        assertTrue("fridge listed on the AM page", am != null);
        assertEquals(View.VISIBLE, am.findViewById(R.id.storage_temp).getVisibility());
        // The stored reading 3.50 is shown as "3.5 C".
        assertEquals("3.5 C", ((TextView) am.findViewById(R.id.storage_temp)).getText().toString());
        assertEquals("Carla Diaz", ((TextView) am.findViewById(R.id.storage_user)).getText().toString());
        // The freezer has no reading, so its row shows take_reading.
        assertEquals(View.VISIBLE, row(tab.findViewById(R.id.list_am), "Test Freezer 16").findViewById(R.id.take_reading).getVisibility());
        assertTrue("freezer listed on the PM page", row(tab.findViewById(R.id.list_pm), "Test Freezer 16") != null);

        // The screen has written the list size and both completion counts to PrefManager. AM and
        // PM are both expected to equal the same SQL count.
        assertEquals(BaseTaskService.productFridgeRS.size(), PrefManager.getInstance().getInt("StorageFridgeSize"));
        assertEquals(withReading, PrefManager.getInstance().getInt("AMStorageCompleted"));
        assertEquals(withReading, PrefManager.getInstance().getInt("PMStorageCompleted"));
    }
}
