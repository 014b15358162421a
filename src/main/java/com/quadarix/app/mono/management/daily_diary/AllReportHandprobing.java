/*
 * Shows one list of hand-probe readings inside a fragment. It inflates the report layout and shows
 * the "no data" text when the list it was given is empty; otherwise it binds the list to a
 * RecyclerView through ReportHandprobeAdapter. The list comes in through a constructor and is only
 * read here, never changed.
 */
package com.quadarix.app.mono.management.daily_diary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;

import java.util.ArrayList;
import java.util.List;

public class AllReportHandprobing extends Fragment {

    /**
     * Set by a constructor and read in onCreateView. It is never null because the no-argument
     * constructor puts in an empty list, so a fragment built that way shows the "no data" text.
     */
    List<ReportHandprobeReadingObject> listReport;

    // Empty constructor used by the system when it recreates the fragment
    public AllReportHandprobing(){
        this.listReport=new ArrayList<>();
    }

    // Constructor to pass list to adapter
    public AllReportHandprobing(List<ReportHandprobeReadingObject> listReport){
        this.listReport=listReport;
    }

    TextView noDataFoundText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_all_report_hadprobing, container, false);


        RecyclerView recyclerView = view.findViewById(R.id.list_report);
        noDataFoundText = (TextView) view.findViewById(R.id.noDataFoundTxt);

        // On an empty list no adapter is attached, so only the message is visible.
        if(listReport.isEmpty()){
            noDataFoundText.setVisibility(View.VISIBLE);
        }

        else{
            noDataFoundText.setVisibility(View.GONE);

            ReportHandprobeAdapter adapter = new ReportHandprobeAdapter(listReport,getContext());
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter.notifyDataSetChanged();
        }


        return view;
    }

}
