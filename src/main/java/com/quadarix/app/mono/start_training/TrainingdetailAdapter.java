/*
 * Shows a list of UserQualify records as rows, each with a qualification label, a converted date
 * and an optional checkbox. onCreateViewHolder stores the OldNewConfig preference in the shared
 * layoutValue field and inflates the matching row layout. It then creates the holder, whose
 * constructor reads that field to pick a typeface. The TrainingCheck preference decides whether
 * rows show the checkbox or the date, and whether clicks toggle the record's checked flag.
 * onBindViewHolder copies that flag from the list item onto the checkbox on every bind.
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

public class TrainingdetailAdapter extends RecyclerView.Adapter<TrainingdetailAdapter.MyViewHolder > {
    /**
     * Kept by reference, so checked flags set here change the caller's list objects.
     */
    List<UserQualify> item;
    int layoutValue = 0;
    String format = "yyyy-MM-dd HH:mm:ss.SSS";

    public TrainingdetailAdapter(List<UserQualify> item) {
        this.item = item;
    }

    /**
     * Inner, non-static class so the constructor can read layoutValue and toggleChecked can reach
     * item and notifyDataSetChanged.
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
            activity = (Activity) context;
            arrow = view.findViewById(R.id.item_icon);
            checkBox = view.findViewById(R.id.checkstaff);
            qualName = view.findViewById(R.id.item_title);
            view.setOnClickListener(this);
            checkBox.setOnClickListener(this);
            checkBox.setVisibility(View.GONE);
            checkBox.setEnabled(true);
            // layoutValue was assigned in onCreateViewHolder right before this constructor was
            // called, so the font matches the layout that was inflated.
            if (layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType()) {
                font = TypefaceUtil.getSourceSansTypeface(context);
            } else {
                font = TypefaceUtil.getSansProSemiboldTypeface(context);

            }
            qualName.setTypeface(font);
            arrow.setTypeface(font);
            // Read once when the holder is built; recycled holders keep this visibility even if
            // TrainingCheck changes later.
            if(PrefManager.getInstance().getBoolean("TrainingCheck",false)) {
                arrow.setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);
            }
            else{
                checkBox.setVisibility(View.GONE);
                arrow.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {

            int pos = getAdapterPosition();
            // A click may land while the row is being removed or laid out, when the position is -1
            // and item.get would throw.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // Both the row and the checkbox route here, so either tap toggles the flag, but only
            // while TrainingCheck is set.
            if(PrefManager.getInstance().getBoolean("TrainingCheck",false)) {
                toggleChecked(pos);
            }
        }

        void toggleChecked(int pos) {
            item.get(pos).setChecked(!item.get(pos).isChecked());
            // Every row is rebound, which resets the tapped checkbox to the model's new value
            // after its own toggle.
            notifyDataSetChanged();
        }
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.qualName.setText(item.get(position).getQualLabel());
        String convertedDate = DateUtils.convertDate(item.get(position).getDate(),format);
        holder.checkBox.setChecked(item.get(position).isChecked());
        // The view named arrow shows the record's date, converted using the pattern in format.
        holder.arrow.setText(DateUtils.convertDate(item.get(position).getDate(),format));
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Written before the holder is constructed because the holder's constructor reads this
        // field.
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
