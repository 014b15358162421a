/*
 * Shows the daily diary's hand-probe readings with three filter buttons: all, compliant and
 * non-compliant. Each button fetches the list again from BaseTaskService.handprobeReadingRS and
 * keeps only the readings that match its out-of-range flag. It then marks itself with the check
 * colour and the other two with buttonblue, and calls refreshReportList to rebuild the adapter.
 * onCreate first shows the full list with the all button marked, or the "no data" text when there
 * are no readings.
 */
package com.quadarix.app.mono.management.daily_diary;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class ReportHandprobeReading extends BaseActivity {

    TextView userName;
    TextView subTitle1;
    TextView subTitle2;
    ImageView topImage;
    /**
     * The list currently shown; each button replaces it with a freshly fetched list before
     * filtering.
     */
    List<ReportHandprobeReadingObject> listReport;
    RecyclerView recyclerView;
    ReportHandprobeAdapter adapter;
    TextView noDataFoundText;
    Button all;
    Button compliant;
    Button noCompliant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_handprobe_reading);

        userName = (TextView) findViewById(com.quadarix.app.R.id.user);
        subTitle1 = (TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle2 = (TextView) findViewById(com.quadarix.app.R.id.subtitle2);
        topImage = (ImageView) findViewById(com.quadarix.app.R.id.pa_image);
        noDataFoundText = (TextView) findViewById(R.id.noDataFoundTxtReportHandprobe);

        Typeface sourceSansTypeface = TypefaceUtil.getSourceSansTypeface(this);

        userName.setTypeface(sourceSansTypeface);
        subTitle2.setTypeface(sourceSansTypeface);
        subTitle1.setTypeface(sourceSansTypeface);

        subTitle1.setText("Daily Diary");
        subTitle2.setText("Handprobe Readings");
        userName.setText(PrefManager.getInstance().getUserName());
        topImage.setImageResource(R.drawable.probe_icon_2022);

        all = (Button) findViewById(R.id.all);
        compliant = (Button) findViewById(R.id.compliant);
        noCompliant = (Button) findViewById(R.id.no_compliant);

        recyclerView = (RecyclerView) findViewById(R.id.reportlist);
        listReport = BaseTaskService.handprobeReadingRS.getList();


        // Marks all as selected because the first list shown is unfiltered.
        all.setBackgroundResource(R.color.check);

        // Each listener sets all three backgrounds, so exactly one button carries the check colour
        // after any click.
        all.setOnClickListener(view -> {
            listReport = BaseTaskService.handprobeReadingRS.getList();
            all.setBackgroundResource(R.color.check);
            compliant.setBackgroundResource(R.color.buttonblue);
            noCompliant.setBackgroundResource(R.color.buttonblue);
            refreshReportList();
        });

        compliant.setOnClickListener(view -> {
            listReport = BaseTaskService.handprobeReadingRS.getList();
            // CollectionUtils.filter removes in place every element for which the predicate is
            // false, so listReport keeps only readings that are not out of range.
            org.apache.commons.collections4.CollectionUtils.filter(listReport, obs -> !obs.isOutOfRange());
            all.setBackgroundResource(R.color.buttonblue);
            compliant.setBackgroundResource(R.color.check);
            noCompliant.setBackgroundResource(R.color.buttonblue);
            refreshReportList();
        });

        noCompliant.setOnClickListener(view -> {
            listReport = BaseTaskService.handprobeReadingRS.getList();
            // Keeps only out-of-range readings, the inverse of the compliant filter.
            org.apache.commons.collections4.CollectionUtils.filter(listReport, obs -> obs.isOutOfRange());
            all.setBackgroundResource(R.color.buttonblue);
            compliant.setBackgroundResource(R.color.buttonblue);
            noCompliant.setBackgroundResource(R.color.check);
            refreshReportList();
        });


        // This first bind leaves the RecyclerView's visibility as the layout set it;
        // refreshReportList manages visibility once a filter is used.
        if (listReport.size() != 0) {
            noDataFoundText.setVisibility(View.GONE);
            adapter = new ReportHandprobeAdapter(listReport, this);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter.notifyDataSetChanged();
        } else {
            noDataFoundText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after each filter change; it makes a new adapter for the current list each time
     * instead of updating the old one.
     */
    public void refreshReportList() {
        if (listReport.size() != 0) {
            // Shows the RecyclerView again because an earlier empty result hid it. Without this,
            // switching from an empty filter to a non-empty one would keep the list hidden.
            recyclerView.setVisibility(View.VISIBLE);
            noDataFoundText.setVisibility(View.GONE);
            adapter = new ReportHandprobeAdapter(listReport,this);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter.notifyDataSetChanged();
        } else {
            noDataFoundText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }
}
