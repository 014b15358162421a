/*
 * Drives the allergen screens end to end under Robolectric against the stub server. Each test
 * signs in, reloads the category cache, taps the home tile, then walks the fragments of
 * AllergenEntrancePage or the tabs of AllergenTab by clicking views and reading row texts. Each
 * navigating click is followed by idle(), which sleeps briefly and drains the main looper so
 * background loads and fragment transactions finish before the next lookup. Lists are measured and
 * laid out by hand so their rows exist as child views. The editing test inserts its own rows, runs
 * the queued OutgoingService intents itself and reads the stored allergens back.
 */
package com.quadarix.app.mono.allergens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel;
import com.quadarix.app.mono.utils.AdapterClick;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Allergens against the stub server: the entry page, can / can't eat, a product's allergens, editing them. */
@RunWith(RobolectricTestRunner.class)
public class AllergensTest {

    /**
     * Runs before every test, so each one starts signed in with a freshly loaded category cache.
     */
    @Before
    public void signIn() throws Exception {
        TestHost.signedIn("demo", "anna", "anna1234", "D01");
        loadCategories();
    }

    /** The categories the task service loads with the site data (BaseTaskService.loadSiteData). */
    static void loadCategories() throws Exception {
        try (Connection c = DbConnectionFactory.openConnectionForCredentialsAndTenant("demo.anna", "anna1234", "demo")) {
            // The cache is invalidated before loading, which lets the editing test, calling this
            // again after its inserts, see the category it just added.
            BaseTaskService.categoryRS.invalidate();
            BaseTaskService.categoryRS.load(c);
        }
    }

    /**
     * Four rounds of a 20 ms sleep and a drain give work posted from other threads about 80 ms to
     * arrive, and callbacks posted while one round is being drained are handled in the next.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The home tile "Allergens": the caches are loaded from the server, then the entry page opens. */
    static AllergenEntrancePage open() throws Exception {
        // A plain Activity is the context AdapterClick starts the allergen screens from.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        while (shadowOf(home).getNextStartedActivity() != null) ;   // screens started before
        // The tile is matched by its string resource title, so the click goes through the same
        // handler as the home list.
        AdapterClick.handleItemClick(new ScreenManagementModel(home.getString(R.string.home_adapter_allergens), true, 0, 0), home);
        // Waits because the caches load before the entry page starts; peek leaves the intent
        // queued so the next line can take it.
        TestHost.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AllergenEntrancePage.class.getName(), intent.getComponent().getClassName());
        // Building the page from that same intent gives it whatever extras the tile put in.
        AllergenEntrancePage page = Robolectric.buildActivity(AllergenEntrancePage.class, intent).setup().get();
        idle();
        return page;
    }

    /**
     * Navigation replaces this fragment, so callers read it again after each idle() rather than
     * keeping a reference.
     */
    static Fragment shown(AllergenEntrancePage page) {
        return page.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void click(AllergenEntrancePage page, int id) throws InterruptedException {
        // The id is looked up in the current fragment's view, so it must belong to that fragment
        // or this throws a NullPointerException.
        shown(page).getView().findViewById(id).performClick();
        idle();
    }

    static RecyclerView list(AllergenEntrancePage page, int id) {
        RecyclerView list = shown(page).getView().findViewById(id);
        // A 1000 px width and up to 8000 px of height let every row of these short lists be laid
        // out as a child; rows beyond that height would not exist and would be missing from
        // rows().
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 8000);
        return list;
    }

    /** The texts of the rows (a category or product title, an allergen card's name). */
    static List<String> rows(AllergenEntrancePage page, int id) {
        RecyclerView list = list(page, id);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Category and product rows carry item_title and allergen cards carry
            // txtAllergenImage; a row with neither throws here.
            TextView t = row.findViewById(R.id.item_title) != null ? row.findViewById(R.id.item_title) : row.findViewById(R.id.txtAllergenImage);
            names.add(t.getText().toString());
        }
        return names;
    }

    static void tap(AllergenEntrancePage page, int id, String name) throws InterruptedException {
        RecyclerView list = list(page, id);
        // The index among children equals the row's position only because every row is laid out;
        // the assertion message prints the rows actually shown when the name is missing.
        int at = rows(page, id).indexOf(name);
        assertTrue(name + " in " + rows(page, id), at >= 0);
        list.getChildAt(at).performClick();
        idle();
    }

    @Test
    public void homeTileOpensTheEntryPage() throws Exception {
        AllergenEntrancePage page = open();
        assertTrue(shown(page) instanceof AllergenEntranceFragment);
        // The tile must have filled both caches; at least 14 allergens are expected from the stub
        // server.
        assertTrue(BaseTaskService.allergenRS.size() >= 14);
        assertTrue(BaseTaskService.productAllergenCardRS.size() > 0);
    }

    @Test
    public void whatCanAndCantIEat() throws Exception {
        AllergenEntrancePage page = open();
        // In the happy route, Dairy offers nothing once Milk is ticked but Bakery does, so this
        // route lists the products free of the ticked allergen.
        click(page, R.id.happy);
        assertTrue(shown(page) instanceof AllergenQueryFragment);
        tap(page, R.id.lista_product, "Milk");
        click(page, R.id.view_product);
        assertTrue(shown(page) instanceof CategoryActivityFragment);
        tap(page, R.id.category_list, "Dairy");   // every dairy product has milk
        assertEquals("No Products Available", ShadowToast.getTextOfLatestToast());
        tap(page, R.id.category_list, "Bakery");
        assertTrue(shown(page) instanceof AllergenPresentFragment);
        assertTrue(rows(page, R.id.lista_product).contains("Bread rolls"));

        // A fresh entry page is opened for the sick route because the first one is left on its
        // results.
        AllergenEntrancePage again = open();
        click(again, R.id.sick);
        tap(again, R.id.lista_product, "Milk");
        click(again, R.id.view_product);
        tap(again, R.id.category_list, "Dairy");
        // Compared as sorted sets so the order of the rows doesn't matter; the sick route lists
        // exactly the Dairy products that contain Milk.
        assertEquals(new TreeSet<>(List.of("Butter", "Cheddar", "Whole milk")), new TreeSet<>(rows(again, R.id.lista_product)));
    }

    @Test
    public void lookUpAProductsAllergens() throws Exception {
        AllergenEntrancePage page = open();
        click(page, R.id.meal);
        tap(page, R.id.category_list, "Bakery");
        assertTrue(shown(page) instanceof ProductQueryFragment);
        tap(page, R.id.lista_product, "Bread rolls");
        assertTrue(shown(page) instanceof AllergenFilteredFragment);
        // In this view-only route the info button is hidden, while in the edit route view_info
        // serves as Edit and then Save.
        assertEquals(View.INVISIBLE, shown(page).getView().findViewById(R.id.view_info).getVisibility());
        // The allergen cards for Bread rolls are exactly Eggs, Gluten and Sesame, in any order.
        assertEquals(new TreeSet<>(List.of("Eggs", "Gluten", "Sesame")), new TreeSet<>(rows(page, R.id.lista_product)));
    }

    @Test
    public void editAProductsAllergensStoresThemAndShowsThemAfterTheReload() throws Exception {
        // A clock-based id keeps each run's rows apart from earlier runs' rows; for a nanoTime of
        // 123456789 the remainder modulo 9000 is 3789, giving id 93789.
        int id = 90000 + (int) (System.nanoTime() % 9000);
        String product = "Test bun " + id;
        // The category, product and one Milk allergen are written straight into the database
        // through an owner connection.
        try (Connection c = TestHost.owner("demo")) {
            c.createStatement().execute("INSERT INTO category (category_id, name) VALUES (" + id + ", 'Test category " + id + "')");
            c.createStatement().execute("INSERT INTO product (product_id, category_id, name) VALUES (" + id + ", " + id + ", '" + product + "')");
            c.createStatement().execute("INSERT INTO product_allergen (product_id, allergen) VALUES (" + id + ", 'Milk')");
        }
        // Reloaded so the new category is in the cache before the entry page opens.
        loadCategories();
        AllergenEntrancePage page = open();
        click(page, R.id.settings);
        tap(page, R.id.category_list, "Test category " + id);
        tap(page, R.id.lista_product, product);
        assertEquals(List.of("Milk"), rows(page, R.id.lista_product));
        click(page, R.id.view_info);   // Edit: every allergen
        // Soy is ticked and Milk unticked, so the saved set should be Soy alone.
        tap(page, R.id.lista_product, "Soy");
        tap(page, R.id.lista_product, "Milk");
        click(page, R.id.view_info);   // Save
        assertTrue(shown(page) instanceof CategoryActivityFragment);
        List<String> sent = new ArrayList<>();
        // Each queued service intent is taken in turn until none is left; only OutgoingService
        // intents are kept, their query extra recorded and their protected onHandleIntent invoked
        // through reflection so the change reaches the database.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (OutgoingService.class.getName().equals(i.getComponent().getClassName())) {
                sent.add(i.getStringExtra("query"));
                OutgoingService service = Robolectric.buildIntentService(OutgoingService.class, i).create().get();
                java.lang.reflect.Method handle = OutgoingService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, i);
            }
        }
        // The save must queue exactly two outgoing queries.
        assertEquals(2, sent.size());
        try (Connection c = TestHost.owner("demo")) {
            // Only rows not marked obsolete count, so Milk must no longer be a live row and Soy
            // must be the single one left.
            ResultSet rs = c.createStatement().executeQuery("SELECT allergen FROM product_allergen WHERE NOT is_obsolete AND product_id = " + id);
            assertTrue(rs.next());
            assertEquals("Soy", rs.getString(1));
            assertTrue(!rs.next());
        }

        // A new entry page reloads the caches, so Soy showing here has come back from the server
        // rather than from the edited screen.
        AllergenEntrancePage reloaded = open();
        click(reloaded, R.id.meal);
        tap(reloaded, R.id.category_list, "Test category " + id);
        tap(reloaded, R.id.lista_product, product);
        assertEquals(List.of("Soy"), rows(reloaded, R.id.lista_product));
    }

    /** The allergen categories of the category screen (in allergen mode after the entry page), then a category's tabs. */
    static AllergenTab tabs(int option) throws Exception {
        AllergenEntrancePage page = open();
        click(page, option);
        // CategoryActivity is built on its own after the entry page has been left in the given
        // mode.
        com.quadarix.app.mono.cooking_and_chilling.CategoryActivity categories = Robolectric.buildActivity(com.quadarix.app.mono.cooking_and_chilling.CategoryActivity.class).setup().get();
        RecyclerView list = categories.findViewById(R.id.category_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 4000);
        // Clicks the Bakery row; if it is missing nothing starts, getNextStartedActivity returns
        // null and the next line throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString().equals("Bakery")) list.getChildAt(i).performClick();
        }
        Intent intent = shadowOf(categories).getNextStartedActivity();
        assertEquals(AllergenTab.class.getName(), intent.getComponent().getClassName());
        AllergenTab tab = Robolectric.buildActivity(AllergenTab.class, intent).setup().get();
        View decor = tab.getWindow().getDecorView();
        // The whole decor view is measured and laid out at 1000 by 4000 px so the tabs' fragments
        // and their lists get a size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1000, 4000);
        idle();
        return tab;
    }

    static View page(AllergenTab tab, Class<? extends Fragment> type) {
        // The first fragment of the given type wins; when none matches the AssertionError names
        // the type.
        for (Fragment f : tab.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * Works like rows() but on any view holding a lista_product list, such as a tab fragment's own
     * view.
     */
    static List<String> titles(View in) {
        RecyclerView list = in.findViewById(R.id.lista_product);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 8000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            names.add(((TextView) (row.findViewById(R.id.item_title) != null ? row.findViewById(R.id.item_title) : row.findViewById(R.id.txtAllergenImage))).getText().toString());
        }
        return names;
    }

    /** Gluten ticked on the allergen tab and its products viewed: they show in the tabs' own container. */
    static void glutenProductsShow(AllergenTab tab) throws InterruptedException {
        View allergens = page(tab, AllergenFragment.class);
        RecyclerView cards = allergens.findViewById(R.id.lista_product);
        // The card's index among children is its position because every card is laid out.
        cards.getChildAt(titles(allergens).indexOf("Gluten")).performClick();
        allergens.findViewById(R.id.view_product).performClick();
        idle();
        Fragment shown = tab.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof AllergenPresentFragment);
        // With Gluten ticked, Bread rolls is the only Bakery product listed.
        assertEquals(List.of("Bread rolls"), titles(shown.getView()));
    }

    @Test
    public void categoryTabsShowItsProductsAndShareTheTickedAllergens() throws Exception {
        AllergenTab tab = tabs(R.id.sick);
        // Before anything is ticked, the product tab of Bakery lists Bread rolls alone.
        assertEquals(List.of("Bread rolls"), titles(page(tab, ProductAllergenFragment.class)));
        glutenProductsShow(tab);
    }

    @Test
    public void afterTheReferencePageTheTicksShowOnTheTabs() throws Exception {
        AllergenTab tab = tabs(R.id.sick);
        // The info button of the allergen tab starts AllergenDetails, which is then built from
        // that intent.
        page(tab, AllergenFragment.class).findViewById(R.id.view_info).performClick();
        org.robolectric.android.controller.ActivityController<AllergenDetails> details = Robolectric.buildActivity(AllergenDetails.class, shadowOf(tab).getNextStartedActivity()).setup();
        details.get().onBackPressed();   // back to the tabs
        // The details activity is backed out of and taken through pause, stop and destroy, so the
        // tabs are used again after it has fully closed.
        details.pause().stop().destroy();
        glutenProductsShow(tab);
    }

    @Test
    public void aTapTicksAnAllergenCardOfTheMealTab() throws Exception {
        View allergens = page(tabs(R.id.meal), AllergenFragment.class);
        RecyclerView cards = allergens.findViewById(R.id.lista_product);
        int gluten = titles(allergens).indexOf("Gluten");
        // The card view itself is Checkable, and it starts unticked.
        android.widget.Checkable card = cards.getChildAt(gluten).findViewById(R.id.txtAllergenImage);
        assertTrue(!card.isChecked());
        cards.getChildAt(gluten).performClick();
        idle();
        titles(allergens);   // the redrawn card laid out
        // The card is read again by position, because the click may rebind the row to another
        // view.
        assertTrue(((android.widget.Checkable) cards.getChildAt(gluten).findViewById(R.id.txtAllergenImage)).isChecked());
    }

    @Test
    public void referencePageComesFromTheSetting() throws Exception {
        // MockWebServer gives a real local address; only the address passed on is checked.
        okhttp3.mockwebserver.MockWebServer web = new okhttp3.mockwebserver.MockWebServer();
        web.start();
        String address = web.url("/allergens/").toString();
        // Both the reference page and the entry page's info button must take their address from
        // this setting.
        PrefManager.getInstance().putString("AllergenInfoUrl", address);
        AllergenTab tab = tabs(R.id.happy);
        page(tab, AllergenFragment.class).findViewById(R.id.view_info).performClick();
        Intent intent = shadowOf(tab).getNextStartedActivity();
        assertEquals(AllergenDetails.class.getName(), intent.getComponent().getClassName());
        AllergenDetails details = Robolectric.buildActivity(AllergenDetails.class, intent).setup().get();
        // The shadow WebView records the last URL it was asked to load, which must be the
        // setting's address unchanged.
        assertEquals(address, shadowOf((WebView) details.findViewById(R.id.reportTest)).getLastLoadedUrl());

        AllergenEntrancePage page = open();
        click(page, R.id.happy);
        click(page, R.id.view_info);
        // From the entry page, the address is the data of the started intent.
        assertEquals(address, shadowOf(page).getNextStartedActivity().getDataString());
        web.shutdown();
    }
}
