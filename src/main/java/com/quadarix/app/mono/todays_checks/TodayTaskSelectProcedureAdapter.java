/*
 * Shows the filtered procedure list as rows of procedure names. Tapping a row saves that name
 * under the Procedure preference and opens today's tasks from the hosting activity.
 */
package com.quadarix.app.mono.todays_checks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class TodayTaskSelectProcedureAdapter extends RecyclerView.Adapter<TodayTaskSelectProcedureAdapter.MyViewHolder> {

    List<ProcedureObject> itemList;
    int oldNewValue=0;
    /**
     * Each holder casts its view's context to Activity, so the RecyclerView's context must be an
     * Activity for this cast to succeed.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        Context context;
        Activity activity;

        public MyViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            activity = (Activity)context;
            title = itemView.findViewById(R.id.item_title);

            Typeface sourceSansSemibold = TypefaceUtil.getSourceSansTypeface(context);
            itemView.setOnClickListener(this);
            title.setTypeface(sourceSansSemibold);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION occurs when the row was removed or the data reset before the click is
            // handled; the click is then ignored instead of indexing itemList.
            int adapterPosition = getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            PrefManager.getInstance().setString("Procedure", itemList.get(adapterPosition).getNome());
            InvokeActUtil.getDefault().openTodayTasks(activity);
        }
    }

    /**
     * Constructor
     */
    public TodayTaskSelectProcedureAdapter(List<ProcedureObject> itemList) {
        // Stores the caller's list itself, so later changes the caller makes to it appear after a
        // notify call.
        this.itemList = itemList;
    }

    /**
     * onBindViewHolder
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        ProcedureObject item = itemList.get(position);
        holder.title.setText(item.getNome());
    }

    /**
     * onCreateViewHolder
     * * create a new view
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Re-reads OldNewConfig for each new holder: 1 or -2 inflate the old row layout, and any
        // other value inflates the new one.
        oldNewValue = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);
        View itemView;
        if(oldNewValue==1 || oldNewValue==-2)
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.procedure_item, parent, false);
        else
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.procedure_item_new, parent, false);
        return new MyViewHolder(itemView);
    }

    /**
     * getItemCount
     */
    @Override
    public int getItemCount() {
        return itemList.size();
    }
}
