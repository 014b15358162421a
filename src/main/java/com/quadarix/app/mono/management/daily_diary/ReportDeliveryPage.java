/*
 * Shows the deliveries section of the daily diary. It sets the header text, image and typeface,
 * then binds the rows held in BaseTaskService.purchaseOrderProductRS to a vertical RecyclerView
 * through ReportDeliveryAdapter. The list is fetched once in onCreate, and this class does not
 * refresh it afterwards.
 */
package com.quadarix.app.mono.management.daily_diary;

import android.graphics.Typeface;
import android.os.Bundle;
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

public class ReportDeliveryPage extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_delivery_page);
        // The list getList returns goes to the adapter as it is, and this page shows no separate
        // empty-list message.
        List<ReportDeliveryObject> supplierProductReadingRecordSetWrapperList =BaseTaskService.purchaseOrderProductRS.getList();


        TextView userName = (TextView) findViewById(com.quadarix.app.R.id.user);
        TextView subTitle = (TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        TextView subTitle2 = (TextView) findViewById(com.quadarix.app.R.id.subtitle2);
        ImageView topImage = (ImageView) findViewById(com.quadarix.app.R.id.pa_image);

        Typeface sourceSansTypeface = TypefaceUtil.getSourceSansTypeface(this);

        userName.setTypeface(sourceSansTypeface);
        subTitle2.setTypeface(sourceSansTypeface);
        subTitle.setTypeface(sourceSansTypeface);

        subTitle.setText("Daily Diary");
        subTitle2.setText("Deliveries");
        userName.setText(PrefManager.getInstance().getUserName());
        topImage.setImageResource(R.drawable.dleivery);

        ReportDeliveryAdapter adapter = new ReportDeliveryAdapter(supplierProductReadingRecordSetWrapperList);

        RecyclerView recyclerView = this.findViewById(R.id.reportlist);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Tells the adapter to redraw all rows once it is attached together with its layout
        // manager.
        adapter.notifyDataSetChanged();

    }
}
