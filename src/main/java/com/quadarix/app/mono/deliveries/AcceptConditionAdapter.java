/*
 * Shows the acceptance conditions as a single-choice radio list. selectedItem starts at -1, so no
 * row is checked at first. A tap on a row or its radio button records the position and writes that
 * row's text to the "Accept" preference, which AcceptActivity's buttons require. Every row is then
 * rebound so only the new choice stays checked.
 */
package com.quadarix.app.mono.deliveries;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class AcceptConditionAdapter extends RecyclerView.Adapter<AcceptConditionAdapter.MyViewHolder>{
    List<String> item;
    int selectedItem = -1;

    public AcceptConditionAdapter(List<String> item) {
        this.item = item;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.checkBox.setText(item.get(position));
        // The checked state comes from selectedItem rather than from the recycled view, so a
        // reused row never keeps an old tick.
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

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        RadioButton checkBox;
        Context context;
        Activity activity;
        public MyViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            // The cast requires the list's views to be inflated with an Activity context.
            activity = (Activity)context;
            checkBox = itemView.findViewById(R.id.action_check);
            Typeface typeface = TypefaceUtil.getSourceSansTypeface(context);

            itemView.setOnClickListener(this);
            checkBox.setTypeface(typeface);
            checkBox.setOnClickListener(this);

        }
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onClick(View v) {
                int position = getAdapterPosition();
                // A row that has been removed or is waiting to be rebound reports NO_POSITION.
                // Using it would index the list with -1.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                selectedItem = position;
                PrefManager.getInstance().setString("Accept", item.get(position));
                // A full refresh is needed because the previously checked row has to be unchecked
                // as well.
                AcceptConditionAdapter.this.notifyDataSetChanged();
        }
    }
}
