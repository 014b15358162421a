/*
 * Walks the cooking and chilling flow with the manual probe chosen: the category list, a product
 * found through the product page's search box, and a product ticked so that it shows among the
 * favourites, each path ending when NoContactProbe starts. manualProbe writes the probe
 * preferences after Probing signs in with caches; the tests build activities directly and follow
 * each started intent with Probing.next. Lists are laid out by hand at 480 by 2000 px so view
 * holders exist at the positions being read.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The probe's category, then a product found by search or among the favourites. */
@RunWith(RobolectricTestRunner.class)
public class CategoryProductTest {

    static RecyclerView laidOut(RecyclerView rv) {
        // An exact 2000 px height lets every row of these short lists get a holder; otherwise
        // findViewHolderForAdapterPosition returns null and title() throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        return rv;
    }

    static String title(RecyclerView rv, int position) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_title)).getText().toString();
    }

    /** The manual probe picked, as ProbeListAdapter leaves it. */
    static PrefManager manualProbe() throws Exception {
        PrefManager prefs = Probing.signedInWithCaches();
        prefs.putString("TypeProbe", "N");
        prefs.putInt("handprobe_no", 3);
        prefs.putString("handprobe_name", "Manual Probe");
        return prefs;
    }

    @Test
    public void aCategoryOpensItsProductsAndASearchedProductOpensTheReading() throws Exception {
        PrefManager prefs = manualProbe();
        CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        RecyclerView rv = laidOut(categories.findViewById(R.id.category_list));
        // the fridge category is not offered
        assertEquals(2, rv.getAdapter().getItemCount());
        // Position 1 is Hot Food; tapping its icon stores the category id 1201 and its name in the
        // preferences.
        assertEquals("Hot Food", title(rv, 1));
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_icon).performClick();
        assertEquals(1201, prefs.getInt("CategoryId", 0));
        assertEquals("Hot Food", prefs.getString("CategoryName", ""));

        ProductTab tab = Probing.next(categories, ProductTab.class);
        View page = tab.findViewById(R.id.pager);
        RecyclerView products = laidOut(page.findViewById(R.id.lista_product));
        // Before the search, Hot Food lists two products.
        assertEquals(2, products.getAdapter().getItemCount());
        ((SearchView) page.findViewById(R.id.searchView)).setQuery("Roast", true);
        // The search filters after the query is submitted, so this waits until one product
        // remains, then lays the list out again for the new holder.
        TestHost.waitFor(() -> products.getAdapter().getItemCount() == 1);
        laidOut(products);
        assertEquals("Roast Chicken", title(products, 0));
        products.findViewHolderForAdapterPosition(0).itemView.performClick();
        Probing.next(tab, NoContactProbe.class);
        // The chosen product is kept in the static ProductAdapter.productObject, and its id must
        // be 1201.
        assertEquals(1201, ProductAdapter.productObject.getProductId());
    }

    @Test
    public void aTickedProductShowsAmongTheFavourites() throws Exception {
        PrefManager prefs = manualProbe();
        // The category id is set directly, so ProductTab can be built without going through the
        // category screen.
        prefs.putInt("CategoryId", 1201);
        ProductTab tab = Robolectric.buildActivity(ProductTab.class).setup().get();
        ViewPager pager = tab.findViewById(R.id.pager);
        // The pager's first child holds the products page.
        RecyclerView products = laidOut(pager.getChildAt(0).findViewById(R.id.lista_product));
        assertEquals("Beef Stew", title(products, 0));
        products.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkBox2).performClick();
        pager.setCurrentItem(1);
        TestHost.waitFor(() -> true);
        RecyclerView favourites = null;
        // The favourites list is the pager child whose list isn't the products list; if more than
        // two pages were attached, the last other one would be used.
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView candidate = pager.getChildAt(i).findViewById(R.id.lista_product);
            if (candidate != products) favourites = candidate;
        }
        laidOut(favourites);
        assertEquals(1, favourites.getAdapter().getItemCount());
        assertEquals("Beef Stew", title(favourites, 0));
        favourites.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_icon).performClick();
        // Opening the product from the favourites page sets the PageAdapterFavourite flag.
        assertTrue(prefs.getBoolean("PageAdapterFavourite", false));
        Probing.next(tab, NoContactProbe.class);
    }
}
