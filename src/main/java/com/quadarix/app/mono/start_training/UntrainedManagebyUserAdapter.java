/*
 * Lists TopicsObject entries by label with a checkbox, and flips an entry's checked flag whenever
 * its row or checkbox is clicked. It inflates manage_qual_item, the same row layout
 * UntrainedManagebyTopicAdapter uses, where item_icon is the checkbox. The list is kept by
 * reference, so the flags set here are visible to the fragment that passed it in.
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
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class UntrainedManagebyUserAdapter extends RecyclerView.Adapter<UntrainedManagebyUserAdapter.MyViewHolder> {

    /**
     * The caller's list is kept by reference; toggles write into the caller's TopicsObject
     * entries.
     */
    List<TopicsObject> itemList;


    public UntrainedManagebyUserAdapter(List<TopicsObject> list) {
        this.itemList = list;

    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Context context;
        Activity activity;
        CheckBox checkBox;
        TextView qualName;
        Typeface font;




        public MyViewHolder(View view) {

            super(view);
            context = view.getContext();
            activity = (Activity) context;


            // Always the Source Sans face; this adapter has no old/new layout switch.
            font = TypefaceUtil.getSourceSansTypeface(context);

            view.setOnClickListener(this);

            checkBox = (CheckBox) view.findViewById(R.id.item_icon);
            checkBox.setEnabled(true);

            // Routes checkbox clicks to the same onClick as the row, so either target flips the
            // flag once.
            checkBox.setOnClickListener(this);

            qualName = (TextView) view.findViewById(R.id.item_title);
            qualName.setTypeface(font);



        }

        /**
         * Flips the flag, then redraws every row so each checkbox is set from its entry in
         * onBindViewHolder.
         */
        void toggleChecked(int position) {
            itemList.get(position).setChecked(!itemList.get(position).isChecked());
            notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            // Ignores clicks while the holder has no adapter position, since indexing with -1
            // would throw.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
                toggleChecked(getAdapterPosition());
        }
    }


    @Override
    public UntrainedManagebyUserAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_qual_item, parent, false);

        return new MyViewHolder(v);
    }

    @Override

    public void onBindViewHolder(UntrainedManagebyUserAdapter.MyViewHolder holder, int position) {
       holder.qualName.setText(itemList.get(position).getLabel());
       // Set on each bind because holders are reused across topics.
       holder.checkBox.setChecked(itemList.get(position).isChecked());




    }


    @Override
    public int getItemCount() {
        return itemList.size();
    }
}
