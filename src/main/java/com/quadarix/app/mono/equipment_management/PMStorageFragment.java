/*
 * Builds the PM storage list: it takes the fridge products held by
 * BaseTaskService.productFridgeRS, fills each one with its latest hand-probe reading from the
 * tenant database, and hands the list to PMStorageAdapter. All database work runs inside
 * onCreateView, before the view is returned.
 */
package com.quadarix.app.mono.equipment_management;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PMStorageFragment extends Fragment {

    public PMStorageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pmstorage, container, false);
        RecyclerView recyclerView;
        PreparedStatement stat = null;

        recyclerView = (RecyclerView) view.findViewById(R.id.list_pm);
        String userCode = PrefManager.getInstance().getString("userCode", "");

        // A null list from productFridgeRS leaves an empty list, so the query loop is skipped and
        // the adapter shows no rows.
        List<ProductObject> listaAux = BaseTaskService.productFridgeRS.getList();
        List<ProductObject> listaProductFridge = new ArrayList<>();
        if (listaAux != null)
            listaProductFridge = BaseTaskService.productFridgeRS.getList();

        try (
                Connection con = DbConnectionFactory.openTenantConnectionFromPreferences()) {

            // listaAux and listaProductFridge are the same list object whenever this loop runs, so
            // index i addresses the same product in both.
            for (int i = 0; i < listaProductFridge.size(); i++) {
                // Closes the previous iteration's statement before preparing the next one; the
                // last statement is closed in finally.
                if (stat != null) stat.close();
                // The stored userCode is bound as site_code, and ordering by reading_dtm
                // descending with LIMIT 1 yields only the newest reading for the product.
                stat = con.prepareStatement("SELECT value, reading_dtm, user_full_name, action_description FROM handprobe_reading_v WHERE site_code = ? AND product_id = ? ORDER BY reading_dtm DESC LIMIT 1;");
                stat.setString(1, userCode);

                if (listaAux.get(i) != null) stat.setInt(2, listaAux.get(i).getProductId());

                ResultSetWrapper r = new ResultSetWrapper(stat.executeQuery());

                // With no matching row, the product keeps whatever reading fields it already had.
                if (r.next()) {
                    listaProductFridge.get(i).setValue(r.readString(1));
                    listaProductFridge.get(i).setReadingDtm(r.readString(2));
                    listaProductFridge.get(i).setUserFullName(r.readString(3));
                    listaProductFridge.get(i).setAction(r.readString(4));
                }
            }
        } catch (SQLException e) {
            LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
        } finally {
            try {
                if (stat != null)
                    stat.close();
            } catch (SQLException e) {
                LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
            }
        }
        PrefManager.getInstance().putInt("StorageFridgeSize", listaProductFridge.size());
        PMStorageAdapter adapter = new PMStorageAdapter(getContext(), listaProductFridge);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.notifyDataSetChanged();
        return view;
    }


}
