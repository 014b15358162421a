/*
 * Lists the current alarms held by MonikaApplication in a RecyclerView, with a no-data text when
 * the list is empty. The adapter wraps the shared list itself, so onResume only has to notify it
 * and recheck emptiness to show changes such as those made by AlertsTab.resolveAlert. A returning
 * action screen is forwarded to the host AlertsTab as a current alert.
 */
package com.quadarix.app.mono.equipment_management;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.MonikaApplication;
import com.quadarix.app.mono.main.utility.PrefManager;

public class CurrentAlertsFragment extends Fragment {
  
  CurrentAlertsAdapter adapter;
  
  @Override
  public void onResume() {
    // adapter stays null if there was no activity when the view was created.
    if (adapter != null) {
      adapter.notifyDataSetChanged();
      // getView() can be null when no view exists, and the no-data toggle is then skipped.
      View view = getView();
      if (view != null)
        view.findViewById(R.id.noDataFoundTxt).setVisibility(MonikaApplication.Companion.getListaCurrentAlarms().size()>0 ? View.GONE : View.VISIBLE);
    }
    super.onResume();
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Runs only when getActivity() is an AlertsTab and the action screen of request 500 returned
    // RESULT_OK. Missing keys default to empty strings, 0, and index -1.
    if (requestCode == 500 && resultCode == Activity.RESULT_OK && getActivity() instanceof AlertsTab)
      ((AlertsTab)getActivity()).resolveAlert(true,
              PrefManager.getInstance().getString("userCode",""),
              PrefManager.getInstance().getInt("location_no",0),
              PrefManager.getInstance().getString("sensor_no", ""),
              PrefManager.getInstance().getString("reading_dtm", ""),
              PrefManager.getInstance().getString("action_code", ""),
              PrefManager.getInstance().getString("action_name", ""),
              PrefManager.getInstance().getInt("action_index", -1));
  }
  
  @SuppressLint("NotifyDataSetChanged")
  @TargetApi(Build.VERSION_CODES.O)
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_currentalerts, container, false);
    
    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list_current);
  
  
    TextView txtNoDataFound = (TextView) view.findViewById(R.id.noDataFoundTxt);
    // The adapter is built whenever an activity exists, so alarms that arrive later appear on resume.
    if(getActivity() !=null) {
      txtNoDataFound.setVisibility(MonikaApplication.Companion.getListaCurrentAlarms().size()>0 ? View.GONE : View.VISIBLE);
      adapter = new CurrentAlertsAdapter(getActivity(), MonikaApplication.Companion.getListaCurrentAlarms(), PrefManager.getInstance().getString("userCode"));
      recyclerView.setAdapter(adapter);
      recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
      adapter.notifyDataSetChanged();
    }
      else {
      // Without an activity the adapter stays null, so onResume does nothing and the no-data text
      // stays shown for this view.
      txtNoDataFound.setVisibility(View.VISIBLE);
    }
  
  
    
    return view;
    
  }
}
