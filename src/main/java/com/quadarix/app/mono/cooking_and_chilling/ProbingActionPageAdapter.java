/*
 * Single-choice list of corrective actions drawn as radio buttons: selectedItem holds the checked
 * position and each bind recomputes the check from it. Tapping a row or its radio button makes
 * that row the selection, redraws the list and stores the action's name and code with a Selected
 * flag in PrefManager for ProbingActionPage.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class ProbingActionPageAdapter extends RecyclerView.Adapter<ProbingActionPageAdapter.MyViewHolder> {
    List<CorrectiveActionProbe> item;

    /**
     * -1 means nothing is selected, so no row starts checked.
     */
    public int selectedItem = -1;       // selectedItem is checked item

    public ProbingActionPageAdapter(List<CorrectiveActionProbe> item) {
        this.item = item;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.checkBox.setText(item.get(position).getActionName());
        // Recomputed on every bind because recycled holders would otherwise keep an old checked
        // state.
        holder.checkBox.setChecked(selectedItem == position);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.probing_action_item,parent,false);
        return new MyViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return item.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RadioButton checkBox;
        Context context;
        Activity activity;
        LinearLayout probecheck;

        public MyViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            // The inflating context must be an Activity or this cast throws ClassCastException.
            activity = (Activity) context;
            checkBox = itemView.findViewById(R.id.action_check);

            Typeface tf = TypefaceUtil.getSourceSansTypeface(context);
            checkBox.setTypeface(tf);
            probecheck =itemView.findViewById(R.id.probeactioncheck);
            checkBox.setOnClickListener(this);
            // Row and radio button share one handler so a tap anywhere on the row selects it.
            probecheck.setOnClickListener(this);
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onClick(View v) {
            // Mark the clicked item as the selected one.
            selectedItem = getAdapterPosition();
            // Redraw so that only the selected item is checked.
            notifyDataSetChanged();
             // These values are what ProbingActionPage reads when the user proceeds; getActionCode
             // supplies the action code of the saved reading.
             try {
                 PrefManager.getInstance().setString("ActionProbe", item.get(selectedItem).getActionName());
                 PrefManager.getInstance().setString("getActionCode", item.get(selectedItem).getActionCode());
                 PrefManager.getInstance().setBoolean("Selected", true);
             }catch (ArrayIndexOutOfBoundsException e){
                 LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
             }

        }
    }
}
