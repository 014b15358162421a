/*
 * Lists areas as rows and starts today's task flow for the tapped area. Each row's title is the
 * area name, and the row layout follows the "OldNewConfig" preference. A tap clears "FromDiary",
 * stores the area's code and name as "AreaCodePrime" and "AreaNamePrime", and then either opens
 * today's tasks through InvokeActUtil (when "SingleProcedure" is true) or starts
 * TodayTaskSelectProcedureActivity. The adapter keeps the caller's list and indexes it by adapter
 * position.
 */
package com.quadarix.app.mono.management.daily_diary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.AreaObjectPrime;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.todays_checks.TodayTaskSelectProcedureActivity;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class TodayTaskSelectAreaAdapter extends RecyclerView.Adapter<TodayTaskSelectAreaAdapter.MyViewHolder> {

    /**
     * Kept as passed in; bind and click both index this list by adapter position.
     */
    private List<AreaObjectPrime> item;
    /**
     * Reloaded from preferences each time a holder is created, so rows made after the setting
     * changes use the new layout.
     */
    int oldNewValue = 0;

    public TodayTaskSelectAreaAdapter(List<AreaObjectPrime> item) {
        this.item = item;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        Context context;
        Activity activity;
        TextView title;

        public MyViewHolder(View view) {
            super(view);
            this.context = view.getContext();
            // The cast requires the inflating view's context to be an Activity; any other context
            // type makes it throw ClassCastException.
            this.activity = (Activity) context;
            title = (TextView) view.findViewById(R.id.item_title);
            view.setOnClickListener(this);

            Typeface tf = TypefaceUtil.getSourceSansTypeface(this.context);
            title.setTypeface(tf);
        }

        @Override
        public void onClick(View v) {
            // All three preference writes finish before either next screen is opened.
            PrefManager.getInstance().setBoolean("FromDiary" , false);

            // Position of the tapped row within item, used for both the area code and the area
            // name.
            int position = getAdapterPosition();
            PrefManager.getInstance().setString("AreaCodePrime", item.get(position).getAreaCode());
            PrefManager.getInstance().setString("AreaNamePrime", item.get(position).getAreaName());

            LogUtils.debug("Area Test Code: " + item.get(position).getAreaCode());
            LogUtils.debug("Area Test Preference: " + PrefManager.getInstance().getString("AreaCodePrime" ,""));

            // True means the procedure-choice screen is skipped and today's tasks open directly.
            if (PrefManager.getInstance().getBoolean("SingleProcedure", false)) {
                InvokeActUtil.getDefault().openTodayTasks(activity);
            } else {
                Intent intent = new Intent(context, TodayTaskSelectProcedureActivity.class);
                context.startActivity(intent);
            }

        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        AreaObjectPrime list = item.get(position);
        holder.title.setText(list.getAreaName());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With the preference unset the default -1 applies: -1 is neither 1 nor -2, so
        // procedure_item_new is inflated.
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig" ,-1);

        // Values 1 and -2 select the old item layout
        View itemView;
        if(oldNewValue==1 || oldNewValue ==-2) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.procedure_item, parent, false);
        }else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.procedure_item_new, parent, false);
        }
        return new MyViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // Row count follows the list size; an empty list shows no rows.
        return item.size();
    }
}
