/*
 * Builds the open-incident list when the view is made. It reads the incident list that
 * BaseTaskService holds, keeps the incidents still open, and shows them through
 * SelectIncidentAdapter in a vertical list with dividers. The list is filtered only in
 * onCreateView, so later changes to incidents show only once the view is created again.
 */
package com.quadarix.app.mono.occurrences;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Open-incident tab: lists the incidents whose closedBy is null or blank, the twin of
 * CloseFragment. Its button opens IncidentSelect, where a new occurrence is named and reported.
 */
public class OpenFragment extends Fragment
{
    SelectIncidentAdapter adapter;

    List<IncidentNewObject> listIncident;
    /**
     * Passed to the adapter itself, so the adapter shows this same list.
     */
    ArrayList<IncidentNewObject> listIncidentOpen;

    RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        View v = inflater.inflate(R.layout.fragment_open, container, false);

        listIncidentOpen = new ArrayList<>();

        recyclerView = v.findViewById(R.id.incident);
        v.findViewById(R.id.add_incident).setOnClickListener(view ->
                startActivity(new Intent(requireActivity(), IncidentSelect.class)));

        // If reading or filtering throws, the error is logged, both lists are left empty and the
        // recycler view gets no adapter, so the tab shows no rows. The add button still works
        // because it is wired before the try.
        try {
            listIncident = BaseTaskService.incidentRS.getList();

            // Open incidents are the ones with no closer set
            for (IncidentNewObject incident : listIncident)
                if (incident.getClosedBy() == null || incident.getClosedBy().trim().equals(""))
                    listIncidentOpen.add(incident);

            adapter = new SelectIncidentAdapter(listIncidentOpen);

            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
            recyclerView.addItemDecoration(new DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL));
        } catch (Exception e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            listIncident = new ArrayList<>();
            listIncidentOpen = new ArrayList<>();
        }

        return v;
    }
}
