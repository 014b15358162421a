/*
 * Shows the closed-incidents tab. onCreateView copies each incident from the shared
 * BaseTaskService.incidentRS list whose closedBy is non-null and not blank into a new list, and
 * binds that list through SelectIncidentAdapter. Because the view works on a copy made when it is
 * created, incidents added to the shared list later appear only when the view is created again.
 */
package com.quadarix.app.mono.occurrences;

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
import java.util.Objects;

public class CloseFragment extends Fragment
{
    SelectIncidentAdapter adapter;

    List<IncidentNewObject> listIncident;
    ArrayList<IncidentNewObject> listIncidentClose;

    RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {

        View v = inflater.inflate(R.layout.fragment_close, container, false);

        listIncidentClose = new ArrayList<>();

        recyclerView = v.findViewById(R.id.incident);

        try{
            listIncident = BaseTaskService.incidentRS.getList();

            // Closed incidents are the ones with a closer set
            for(int i = 0; i < listIncident.size(); i++)
                if(listIncident.get(i).getClosedBy() != null && !listIncident.get(i).getClosedBy().trim().equals(""))
                    listIncidentClose.add(listIncident.get(i));

            // Example: closedBy values null, "  " and "X" leave only the third incident in the
            // list.
            adapter = new SelectIncidentAdapter(listIncidentClose);

            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            adapter.notifyDataSetChanged();
        } catch (Exception e){
            // Any failure while reading or binding is only logged. The view is still returned,
            // without rows, and both fields are reset to empty lists.
            LogUtils.log("Exception is ", Objects.toString(e.getMessage(), ""));
            listIncident = new ArrayList<>();
            listIncidentClose = new ArrayList<>();
        }

        return v;
    }

}
