/*
 * Checks what the daily diary screens show under Robolectric. Each test seeds rows through a Today
 * fixture for a Kitchen area, signs in, builds the WebPage activity and clicks one of its tiles.
 * It then follows the started intent with opened and inspects the report screen. The
 * "OldNewConfig" value in the shared PrefManager is set before the hand-probe click and decides
 * which screen opens: -1 opens the tabbed ReportHandprobingTab and 1 opens the button-filtered
 * ReportHandprobeReading. readings seeds the data that both hand-probe tests share.
 */
package com.quadarix.app.mono.todays_checks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.daily_diary.NoTaskFoundPage;
import com.quadarix.app.mono.management.daily_diary.ReportActivity;
import com.quadarix.app.mono.management.daily_diary.ReportDeliveryPage;
import com.quadarix.app.mono.management.daily_diary.ReportHandprobeReading;
import com.quadarix.app.mono.management.daily_diary.ReportHandprobingTab;
import com.quadarix.app.mono.management.help_and_support.WebPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** The daily diary: hand-probe readings (tabs and buttons), today's deliveries, the audit report, the "no tasks" page. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

    /**
     * Seeds one product with limits 0 to 5 and three readings of it. Today.next is
     * post-incremented, so the next caller gets a different id. That one id serves as both
     * category_id and product_id.
     */
    private static Today readings() throws Exception {
        Today t = new Today().area("KIT", "Kitchen");
        int product = Today.next++;
        t.sql("INSERT INTO category (category_id, name) VALUES (?, 'Chilled')", product);
        t.sql("INSERT INTO product (product_id, category_id, name, lower_limit, upper_limit) VALUES (?, ?, 'Coleslaw', 0, 5)", product, product);
        // The readings are 3.5 a minute ago (in range), 9.00 now (flagged out_of_range) and 1.00
        // two days ago. The tests expect only the first two to appear, so the two-day-old reading
        // is the one left out of today's report.
        t.sql("INSERT INTO handprobe_reading (site_code, reading_dtm, process, metric_code, range, value, product_id, out_of_range, user_id) VALUES"
                + " (?, now() - interval '1 minute', 'Chilling', 'T', '0 - 5', 3.5, ?, false, 2), (?, now(), 'Chilling', 'T', '0 - 5', 9.00, ?, true, 2),"
                + " (?, now() - interval '2 days', 'Chilling', 'T', '0 - 5', 1.00, ?, false, 2)", t.site, product, t.site, product, t.site, product);
        // Both callers ignore the returned fixture; they only need the rows and the sign-in.
        return t.signIn();
    }

    /**
     * Takes the intent the activity last started and checks that it targets the expected class. It
     * then builds that activity from the same intent, so any extras reach it. If nothing was
     * started, the intent is null and the test stops with an exception rather than a failed
     * assertion.
     */
    private static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void diaryShowsTodaysReadingsOnTabs() throws Exception {
        readings();
        // -1 routes the cookingsign click to the tabbed report, as the next cast bears out.
        PrefManager.getInstance().putInt("OldNewConfig", -1);
        WebPage diary = Robolectric.buildActivity(WebPage.class).setup().get();
        diary.findViewById(R.id.cookingsign).performClick();
        ReportHandprobingTab tabs = opened(diary, ReportHandprobingTab.class);
        ViewPager pager = tabs.findViewById(R.id.pager);
        androidx.fragment.app.FragmentPagerAdapter pages = (androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter();
        int[] counts = new int[3];
        RecyclerView[] lists = new RecyclerView[3];
        // Each page is made current and the main looper is idled so its fragment creates its view.
        // instantiateItem then hands back the fragment already attached at that position. A list
        // with no adapter counts as zero rows.
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            lists[page] = ((Fragment) pages.instantiateItem(pager, page)).requireView().findViewById(R.id.list_report);
            counts[page] = lists[page].getAdapter() == null ? 0 : lists[page].getAdapter().getItemCount();
        }
        // Joining the counts into one string makes a failure show all three pages at once.
        // Expected: both of today's readings on the first page and one on each of the other two.
        assertEquals("2 1 1", counts[0] + " " + counts[1] + " " + counts[2]);
        RecyclerView all = lists[0];
        // Tapping first makes the rows lay out; findViewHolderForAdapterPosition returns null for
        // rows with no bound holder.
        Today.tapRow(all, 0);   // lays the rows out
        // the value as the server gives it, less its last digit
        assertEquals("3.5\u00B0C", ((TextView) all.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.reading_text)).getText().toString());
        // Row 1 is the 9.00 reading flagged out of range, so its text must take the higherRange
        // colour.
        TextView late = all.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.reading_text);
        assertEquals(tabs.getResources().getColor(R.color.higherRange), late.getCurrentTextColor());
    }

    @Test
    public void oldLayoutsFilterTheReadingsWithButtons() throws Exception {
        readings();
        // 1 picks the older, button-filtered layout.
        PrefManager.getInstance().putInt("OldNewConfig", 1);
        WebPage diary = Robolectric.buildActivity(WebPage.class).setup().get();
        diary.findViewById(R.id.cookingsign).performClick();
        ReportHandprobeReading page = opened(diary, ReportHandprobeReading.class);
        // The screen has already been chosen by this point, so setting the key back to -1 does not
        // change what this test checks.
        PrefManager.getInstance().putInt("OldNewConfig", -1);
        RecyclerView list = page.findViewById(R.id.reportlist);
        // Both of today's readings before any filter is applied. no_compliant then leaves only the
        // out-of-range one, and compliant leaves only the in-range one.
        assertEquals(2, list.getAdapter().getItemCount());
        page.findViewById(R.id.no_compliant).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        page.findViewById(R.id.compliant).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void diaryShowsTodaysDeliveries() throws Exception {
        Today t = new Today().area("KIT", "Kitchen");
        // One fresh id doubles as category id, product id and supplier number.
        int product = Today.next++;
        t.sql("INSERT INTO category (category_id, name) VALUES (?, 'Dry')", product);
        t.sql("INSERT INTO product (product_id, category_id, name) VALUES (?, ?, 'Flour')", product, product);
        t.sql("INSERT INTO supplier (supplier_no, name) VALUES (?, 'Mill & Co')", product);
        // value returns the generated purchase_order_no as text. It is parsed for the item insert
        // and reused as is in the expected label.
        String order = t.value("INSERT INTO purchase_order (site_code, supplier_no, supplier_order_ref) VALUES (?, ?, 'PO-1') RETURNING purchase_order_no", t.site, product);
        // ON CONFLICT DO NOTHING lets the insert pass when the database already holds this
        // container type.
        t.sql("INSERT INTO ref.container_type VALUES ('Sack') ON CONFLICT DO NOTHING");
        t.sql("INSERT INTO purchase_order_item (purchase_order_no, product_id, container_type, quantity) VALUES (?, ?, 'Sack', 3)", Integer.parseInt(order), product);
        t.signIn();
        WebPage diary = Robolectric.buildActivity(WebPage.class).setup().get();
        diary.findViewById(R.id.deliveries_layout).performClick();
        ReportDeliveryPage page = opened(diary, ReportDeliveryPage.class);
        RecyclerView list = page.findViewById(R.id.reportlist);
        Today.tapRow(list, 0);
        TextView ref = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.packaging);
        // For order number 42, for example, the packaging view must read "Ref #42".
        assertEquals("Ref #" + order, ref.getText().toString());
    }

    @Test
    public void reviewTodaysActivityShowsTheAuditReport() throws Exception {
        Today t = new Today().area("KIT", "Kitchen");
        // One task in the Opening procedure, marked performed right after, so the audit report has
        // a completed row to show.
        int id = t.task("KIT", "Opening", "Handwash stocked", "C", 30, 60);
        t.performed(id);
        t.signIn();
        WebPage diary = Robolectric.buildActivity(WebPage.class).setup().get();
        // This tile id comes from the com.quadarix.app R class, not the mono one.
        diary.findViewById(com.quadarix.app.R.id.subtitle2).performClick();
        ReportActivity report = opened(diary, ReportActivity.class);
        ShadowWebView web = shadowOf((android.webkit.WebView) report.findViewById(R.id.reportTest));
        // The report page loads its HTML later, so the test waits until the WebView shadow has
        // recorded a loadDataWithBaseURL call.
        Today.until(() -> web.getLastLoadDataWithBaseURL() != null);
        String html = web.getLastLoadDataWithBaseURL().data;
        // The whole HTML is the assertion message, so a failure prints the page. The expected row
        // holds the area, the task name, "Yes" and the performing user's name.
        assertTrue(html, html.contains("<td>Kitchen</td><td>Handwash stocked</td><td>Yes</td><td>Ben Carter</td>"));
    }

    @Test
    public void diaryWithNoTaskLeftShowsTheNoTasksPage() throws Exception {
        // An area with no tasks at all, so the tasks tile has nothing to offer.
        new Today().area("KIT", "Kitchen").signIn();
        // Clearing the captured log first means only analytics entries from this visit are
        // searched.
        ShadowLog.clear();
        WebPage diary = Robolectric.buildActivity(WebPage.class).setup().get();
        diary.findViewById(R.id.taskssign).performClick();
        NoTaskFoundPage page = opened(diary, NoTaskFoundPage.class);
        assertEquals(page.getString(R.string.select_a_task_to_perform), ((TextView) page.findViewById(com.quadarix.app.R.id.subtitle2)).getText().toString());
        boolean logged = false;
        // The flag is OR-ed over every FirebaseAnalytics entry, so one select_content event naming
        // the NoTaskFound page anywhere in the log is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            logged |= item.msg.startsWith("logEvent select_content") && item.msg.contains("NoTaskFound_page_activity");
        assertTrue(logged);
    }
}
