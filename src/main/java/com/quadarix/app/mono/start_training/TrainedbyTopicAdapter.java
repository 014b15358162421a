/*
 * Shows a list of UserQualify records as rows, each with a name, a converted date and an optional
 * checkbox. onCreateViewHolder reads the OldNewConfig preference into the shared layoutValue field
 * and picks the row layout from it. Only after that does it build the holder, whose constructor
 * reads the same field to choose a typeface. The TopicTrainedCheck preference decides whether rows
 * show the checkbox or the date view, and whether a click flips the record's checked flag. That
 * flag lives on the list items, and onBindViewHolder copies it back onto the checkbox whenever a
 * row is bound.
 */
package com.quadarix.app.mono.start_training;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.DateUtils;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class TrainedbyTopicAdapter extends RecyclerView.Adapter<TrainedbyTopicAdapter.MyViewHolder> {
    /**
     * Held by reference, so checked flags toggled here are visible to whoever passed in the list.
     */
    List<UserQualify> item;
    int layoutValue = 0;
    String format = "yyyy-MM-dd HH:mm:ss.SSS";

    public TrainedbyTopicAdapter(List<UserQualify> item) {
        this.item = item;
    }


    /**
     * Declared as an inner, non-static class so it can read the adapter's layoutValue and item
     * list and call notifyDataSetChanged.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView qualName, arrow;
        CheckBox checkBox;
        Context context;
        Typeface font;
        Activity activity;

        public MyViewHolder(View view) {
            super(view);
            context = view.getContext();
            arrow = view.findViewById(R.id.item_icon);
            checkBox = view.findViewById(R.id.checkstaff);
            checkBox.setEnabled(true);
            checkBox.setVisibility(View.GONE);
            qualName = view.findViewById(R.id.item_title);
            view.setOnClickListener(this);
            checkBox.setOnClickListener(this);
            activity = (Activity) context;

            // layoutValue is the value that onCreateViewHolder stored just before constructing
            // this holder, so the typeface follows the layout that was inflated.
            if (layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType()) {
                font = TypefaceUtil.getSourceSansTypeface(context);
            } else {
                font = TypefaceUtil.getSansProSemiboldTypeface(context);

            }
            arrow.setTypeface(font);
            qualName.setTypeface(font);
            // The preference is read once per holder, so recycled holders keep the visibility they
            // were built with until new holders are created.
            if(PrefManager.getInstance().getBoolean("TopicTrainedCheck",false)) {
                checkBox.setVisibility(View.VISIBLE);
                arrow.setVisibility(View.GONE);
            }
            else{
                arrow.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {

            // A click can arrive after the row was removed or before it was laid out; item.get(-1)
            // would then throw.
            int i = getAdapterPosition();
            if (i == RecyclerView.NO_POSITION) {
                return;
            }
            if(PrefManager.getInstance().getBoolean("TopicTrainedCheck",false)) {
                toggleChecked(i);
            }
        }

        void toggleChecked(int pos) {
            item.get(pos).setChecked(!item.get(pos).isChecked());
            // Rebinds every row so the checkbox shows the new flag. A tapped checkbox has already
            // toggled itself, and the rebind then sets it to the model's value.
            notifyDataSetChanged();
        }
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.qualName.setText(item.get(position).getFullName());
        // The view named arrow carries the record's date, converted using the pattern in format.
        holder.arrow.setText(DateUtils.convertDate(item.get(position).getDate(),format));
        holder.checkBox.setChecked(item.get(position).isChecked());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        layoutValue = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());
        if (layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.trained_qual_item, parent, false);

        } else {

            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.trained_qual_item_new, parent, false);

        }
        return new MyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return item.size();
    }
}
