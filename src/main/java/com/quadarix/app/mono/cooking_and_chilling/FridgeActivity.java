/*
 * Shows the products from BaseTaskService.productFridgeRS as cards in a two-column grid. On a
 * background thread, it fetches the newest handprobe_reading for each product at the site given by
 * the "userCode" preference. It writes the value and timestamp into the same ProductObject
 * instances the adapter holds, then triggers one refresh on the UI thread. Back simply finishes
 * the activity. The power-connection receiver is registered in onResume and unregistered in
 * onPause.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.ui.PowerConnectionReceiver;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.GridSpacingItemDecoration;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class FridgeActivity extends BaseActivity {

    private PowerConnectionReceiver powerConnectionReceiver;

    private int getSpacingPx() {
        // Converts 10/2f, that is 5 dp, to pixels and rounds. For example, a display density of
        // 2.0 gives 10 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10 / 2f, getResources().getDisplayMetrics()));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fridge);
        powerConnectionReceiver = new PowerConnectionReceiver();

        //access the elements of the layout
        TextView titlte1 = findViewById(com.quadarix.app.R.id.user);
        TextView sub_titlte = findViewById(com.quadarix.app.R.id.subtitle1);
        TextView sub_titlte2 = findViewById(com.quadarix.app.R.id.subtitle2);
        Typeface source_sans = TypefaceUtil.getSourceSansTypeface(this);
        titlte1.setTypeface(source_sans);
        sub_titlte2.setTypeface(source_sans);
        sub_titlte.setTypeface(source_sans);

        // Read once on the UI thread and captured by the worker thread as the site_code query
        // parameter.
        String code = PrefManager.getInstance().getString("userCode");
        titlte1.setText(PrefManager.getInstance().getUserSet());

        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The column count given to the decoration matches the layout manager's span count of 2.
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, getSpacingPx(), true));

        final List<ProductObject> units = BaseTaskService.productFridgeRS.getItems();
        // The adapter gets the same product objects that are updated below.
        RecyclerView.Adapter mAdapter = new FridgeAdapter(this, units);
        mRecyclerView.setAdapter(mAdapter);
        // The readings are read off the UI thread, where JDBC would throw; the cards show them when they come.
        new Thread(() -> {
            // With a null or empty list no query runs, but the adapter is still notified at the
            // end.
            if (units != null && units.size() > 0) {
                Connection c = null;
                String sqlStatement = "";
                PreparedStatement preparedStatement = null;
                for (int i = 0; i < units.size(); i++) {
                    try {
                        // A new connection is opened for each product and closed in that
                        // iteration's finally block.
                        c = DbConnectionFactory.openConnectionFromPreferences();
                        // Descending order with LIMIT 1 returns only the latest reading. A product
                        // with no rows keeps whatever value and time it already had, which is null
                        // for a fresh object and shows as a grey card.
                        sqlStatement = "SELECT value, reading_dtm " +
                                "FROM handprobe_reading " +
                                "WHERE site_code = ? " +
                                "AND product_id = ? " +
                                "ORDER BY reading_dtm DESC " +
                                "LIMIT 1;";

                        preparedStatement = c.prepareStatement(sqlStatement);
                        preparedStatement.setString(1, code);
                        preparedStatement.setInt(2, units.get(i).getProductId());
                        ResultSetWrapper resultSet = new ResultSetWrapper(preparedStatement.executeQuery());
                        if (resultSet.next()) {
                            units.get(i).setValue(resultSet.readString(1));
                            units.get(i).setReadingDtm(resultSet.readString(2));
                        }
                    } catch (Exception e) {
                        LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
                    } finally {
                        try {
                            if (c != null) {
                                c.close();
                                if (preparedStatement != null) preparedStatement.close();
                            }
                        } catch (SQLException se) {
                            LogUtils.logWithTag("Exception is ", String.valueOf(se.getMessage()));
                        }
                    }
                }
            }

            // A single full refresh runs after all products are processed, so cards update
            // together rather than one at a time.
            runOnUiThread(mAdapter::notifyDataSetChanged);
        }).start();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(powerConnectionReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter powerConnectedFilter = new IntentFilter();
        powerConnectedFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        powerConnectedFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerConnectionReceiver, powerConnectedFilter);
    }
}
