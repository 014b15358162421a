/*
 * Loads the latest hand-probe reading for every product in the shared fridge list and passes that
 * list to AMStorageAdapter. In onCreateView it opens a tenant connection and runs one query per
 * product, filtered by site and product id. It copies value, reading time, user name and action
 * into each ProductObject in place. It then stores the list size under StorageFridgeSize and
 * attaches the adapter; all queries finish before the view is returned.
 */
package com.quadarix.app.mono.equipment_management;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.List;

public class AMStorageFragment extends Fragment {

  @SuppressLint("NotifyDataSetChanged")
  @TargetApi(Build.VERSION_CODES.O)
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_amstorage, container, false);
    RecyclerView list_am = view.findViewById(R.id.list_am);
    RecyclerView.Adapter<AMStorageAdapter.MyViewHolder> adapter;
    PreparedStatement pstmt = null;
    // The stored user code is bound as the site_code filter of each query.
    String userCode = PrefManager.getInstance().getString("userCode");
    // This list is shared through BaseTaskService and is changed in place below, so other readers
    // of it see the new readings.
    List<ProductObject> listStorage = BaseTaskService.productFridgeRS.getList();
    ResultSetWrapper rs2;
    Connection conn = null;
    try {
      conn = DbConnectionFactory.openTenantConnectionFromPreferences();
      for (int i = 0; i < listStorage.size(); i++) {
        {
          // Closes the previous product's statement before preparing the next, so at most one is
          // open; the finally block closes the last one.
          if (pstmt != null) {
            pstmt.close();
          }
          pstmt = conn.prepareStatement("SELECT value, reading_dtm, user_full_name, action_description FROM handprobe_reading_v WHERE site_code= ? AND product_id = ? ORDER BY reading_dtm DESC LIMIT 1;");
          pstmt.setString(1, userCode);
          pstmt.setInt(2, listStorage.get(i).getProductId());
          rs2 = new ResultSetWrapper(pstmt.executeQuery());
          // A product without any reading keeps whatever value and time it already held.
          if (rs2.next()) {
            listStorage.get(i).setValue(rs2.readString(1));
            listStorage.get(i).setUserFullName(rs2.readString(3));
            listStorage.get(i).setReadingDtm(rs2.readString(2));
            listStorage.get(i).setAction(rs2.readString(4));
          }
        }
      }
    } catch (SQLException e) {
      Log.e("Exception is ", String.valueOf(e.getMessage()));
    } finally {
      try {
        if (pstmt != null) {
          pstmt.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (SQLException ex) {
        LogUtils.logError("Exception is ", String.valueOf(ex.getMessage()));
      }
    }
    PrefManager.getInstance().putInt("StorageFridgeSize", listStorage.size());
    adapter = new AMStorageAdapter(getContext(), listStorage);
    list_am.setAdapter(adapter);
    list_am.setLayoutManager(new LinearLayoutManager(getContext()));
    adapter.notifyDataSetChanged();
    return view;
  }
}
