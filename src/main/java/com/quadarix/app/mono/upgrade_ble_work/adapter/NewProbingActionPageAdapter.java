/*
 * Shows corrective actions as radio rows with at most one checked. A tap on a row or its radio
 * button stores that action's name and code in PrefManager and redraws the list so only the tapped
 * row stays checked.
 */
package com.quadarix.app.mono.upgrade_ble_work.adapter;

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
import com.quadarix.app.mono.cooking_and_chilling.CorrectiveActionProbe;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class NewProbingActionPageAdapter extends RecyclerView.Adapter<NewProbingActionPageAdapter.MyViewHolder> {

    List<CorrectiveActionProbe> item;
    /**
     * Position of the checked row; -1 matches no row, so nothing is checked at first. It is
     * public, so it can be read or reset from outside.
     */
    public int selectedItem = -1;
    public NewProbingActionPageAdapter(List<CorrectiveActionProbe> item) {
        this.item = item;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.checkBox.setText(item.get(position).getActionName());

        // The checked state is set on every bind, so a recycled row never keeps an old check.
        holder.checkBox.setChecked(selectedItem == position);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.probing_action_item, parent, false);
        return new MyViewHolder(view);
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


        public MyViewHolder(View convertView) {
            super(convertView);
            context = convertView.getContext();
            activity = (Activity) context;
            checkBox = convertView.findViewById(R.id.action_check);
            Typeface ce = TypefaceUtil.getSourceSansTypeface(convertView.getContext());
            checkBox.setTypeface(ce);

            probecheck = convertView.findViewById(R.id.probeactioncheck);

            // The radio button and its surrounding layout both go to the same handler, so a tap
            // anywhere on the row selects it.
            checkBox.setOnClickListener(this);
            probecheck.setOnClickListener(this);

        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // Taps while the row has no adapter position, such as during a layout change, are
            // ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            selectedItem = position;
            // A full redraw is used because the previously checked position is not kept, so its
            // row must be rebound to clear it.
            notifyDataSetChanged();


            // If the index is out of range, the error is logged and nothing is stored, but
            // selectedItem keeps the new position.
            try {
                PrefManager.getInstance().putString("ActionProbe", item.get(selectedItem).getActionName());
                PrefManager.getInstance().putString("getActionCode", item.get(selectedItem).getActionCode());
                PrefManager.getInstance().putBoolean("Selected",true);
            } catch (IndexOutOfBoundsException e) {
                LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
            }

        }
    }
}
