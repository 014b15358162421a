/*
 * Shows a list of TopicsObject entries as rows with a label and either an icon or a checkbox. The
 * shared "UntrainedCheck" preference, read when each holder is built, decides which of the two a
 * row shows. onCreateViewHolder reads "OldNewConfig" into layoutValue before it builds each
 * holder, so the holder constructor picks a font that matches the inflated layout. A click on a
 * row or its checkbox flips the checked flag on the backing entry, but only while "UntrainedCheck"
 * is true. onBindViewHolder then copies that flag back to the checkbox.
 */
package com.quadarix.app.mono.start_training;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class UntrainedAdapter extends RecyclerView.Adapter<UntrainedAdapter.MyViewHolder> {

    /**
     * The caller's list is kept by reference, so toggling a row writes the checked flag straight
     * into the caller's TopicsObject entries, where the fragment reads it when saving.
     */
    List<TopicsObject> item;
    /**
     * Assigned in onCreateViewHolder just before each holder is created, because the holder
     * constructor reads it to choose the font.
     */
    int layoutValue = 0;

    public UntrainedAdapter(List<TopicsObject> list) {
        this.item = list;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Context context;
        Activity activity;
        ImageView arrow;
        TextView qualName;
        CheckBox checkBox;

        Typeface font;

        public MyViewHolder(View view) {

            super(view);
            context = view.getContext();
            activity = (Activity) context;

            // The two old-UI values get the Source Sans face; every other value, including the
            // new-UI default, gets the semibold face.
            if (layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType()
                    || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType()) {
                font = TypefaceUtil.getSourceSansTypeface(context);
            } else {
                font = TypefaceUtil.getSansProSemiboldTypeface(context);
            }

            view.setOnClickListener(this);

            arrow = (ImageView) view.findViewById(R.id.item_icon);
            qualName = (TextView) view.findViewById(R.id.item_title);

            checkBox = (CheckBox) view.findViewById(R.id.checkuntrained);
            checkBox.setEnabled(true);


            arrow.setBackgroundResource(R.drawable.x);

            qualName.setTypeface(font);

            checkBox.setOnClickListener(this);
            // Visibility is fixed here when the holder is created, and onBindViewHolder does not
            // touch it. So a mode change reaches the screen through new holders, which
            // UntrainedFragment.refreshList gets by building a new adapter.
            checkBox.setVisibility(View.GONE);
            // The checkbox is only shown while the list is in edit mode
            if (PrefManager.getInstance().getBoolean("UntrainedCheck", false)) {
                checkBox.setVisibility(View.VISIBLE);
                arrow.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.GONE);
                arrow.setVisibility(View.VISIBLE);
            }

        }

        /**
         * Flips the flag on the list entry, then redraws every row. onBindViewHolder therefore
         * resyncs each checkbox from the model, including the one the click already toggled.
         */
        void toggleChecked(int position) {
            item.get(position).setChecked(!item.get(position).isChecked());
            notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION (-1) is returned while the holder has no current adapter position, for
            // example during a pending layout after a data change; indexing the list with it would
            // throw.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Outside edit mode, a click on a row or its checkbox leaves the model unchanged.
            if (PrefManager.getInstance().getBoolean("UntrainedCheck", false)) {
                toggleChecked(position);
            }
        }
    }


    @Override
    public UntrainedAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // Falls back to the NEW_UI_WITHOUT_OPTION value when the key is absent; the holder
        // constructor created next depends on this value.
        layoutValue = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());
        if (layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType()
                || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.untrained_qual_item, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.untrained_qual_item_new, parent, false);

        }

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(UntrainedAdapter.MyViewHolder holder, int position) {

        holder.qualName.setText(item.get(position).getLabel());
        // Set on every bind because holders are reused across rows and would otherwise show
        // another row's state.
        holder.checkBox.setChecked(item.get(position).isChecked());


    }


    @Override
    public int getItemCount() {
        return item.size();
    }
}
