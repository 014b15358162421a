/*
 * Lists past alarms from the application-wide list
 * MonikaApplication.Companion.getListaPastAlarms() and shows a "no data" text when that list is
 * empty. onResume re-notifies the adapter and recomputes that text, so changes made to the shared
 * list while the fragment was hidden appear on return. A result for request 500 is passed to the
 * hosting AlertsTab to resolve an alert.
 */
package com.quadarix.app.mono.equipment_management;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.MonikaApplication;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.LogUtils;

public class PastAlertsFragment extends Fragment {
    /**
     * Set in onAttach, which runs before onCreateView, and used there for the layout manager.
     */
    private Context mContext;
    RecyclerView recyclerView;
    TextView noDataFoundTxt;

    /**
     * Stays null if no activity was present when the view was created; onResume checks for that.
     */
    PastAlertsAdapter adapter;

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();
        // Refresh the list
        if (adapter != null) adapter.notifyDataSetChanged();
        if (noDataFoundTxt != null)
            noDataFoundTxt.setVisibility(MonikaApplication.Companion.getListaPastAlarms().size() > 0 ? View.GONE : View.VISIBLE);
        LogUtils.logInfo("iq: alerts onResume called past");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 500, while hosted by AlertsTab, resolves an
        // alert. Its details are read back from PrefManager, with 0, "" and -1 as defaults when a
        // key is missing, and the first argument is false.
        if (requestCode == 500 && resultCode == Activity.RESULT_OK && getActivity() instanceof AlertsTab)
            ((AlertsTab) getActivity()).resolveAlert(false, PrefManager.getInstance().getString("userCode", ""), PrefManager.getInstance().getInt("location_no", 0), PrefManager.getInstance().getString("sensor_no", ""), PrefManager.getInstance().getString("reading_dtm", ""), PrefManager.getInstance().getString("action_code", ""), PrefManager.getInstance().getString("action_name", ""), PrefManager.getInstance().getInt("action_index", -1));
    }


    public PastAlertsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @SuppressLint("NotifyDataSetChanged")
    @TargetApi(26)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pastalerts, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.list_past);
        noDataFoundTxt = (TextView) view.findViewById(R.id.noDataFoundTxt);

        // The adapter is created even when no alarms exist yet, so onResume can refresh it later.
        if (getActivity() != null) {
            adapter = new PastAlertsAdapter(getActivity(), MonikaApplication.Companion.getListaPastAlarms(), PrefManager.getInstance().getString("userCode"));
            recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            recyclerView.setAdapter(adapter);

            adapter.notifyDataSetChanged();
        }
        // Runs whether or not the adapter was created, so the empty-state text is set even without
        // an activity.
        noDataFoundTxt.setVisibility(MonikaApplication.Companion.getListaPastAlarms().size() > 0 ? View.GONE : View.VISIBLE);

        return view;
    }


}
