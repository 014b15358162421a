/*
 * Lists UserObject entries by name with a checkbox. Any click on a row or its checkbox flips that
 * user's checked flag, with no edit-mode check as in UntrainedAdapter. The list is kept by
 * reference, so UntrainedbyTopicAllFragment reads the flags set here from its own list when it
 * saves.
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
import com.quadarix.app.mono.main.models.UserObject;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class UntrainedManagebyTopicAdapter extends RecyclerView.Adapter<UntrainedManagebyTopicAdapter.MyViewHolder> {

    List<UserObject> item;

    public UntrainedManagebyTopicAdapter(List<UserObject> list) {
        this.item = list;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Context context;
        Activity activity;
        CheckBox checkBox;
        TextView qualName;



        public MyViewHolder(View view) {

            super(view);
            context = view.getContext();
            activity = (Activity) context;

            view.setOnClickListener(this);

            // In manage_qual_item the item_icon id refers to the checkbox.
            checkBox = (CheckBox) view.findViewById(R.id.item_icon);
            checkBox.setEnabled(true);
            qualName = (TextView) view.findViewById(R.id.item_title);

            // The row and the checkbox both route to onClick. A checkbox click toggles the model,
            // and the full redraw then sets the box from the model.
            checkBox.setOnClickListener(this);

            Typeface font = TypefaceUtil.getSourceSansTypeface(context);
            qualName.setTypeface(font);
        }

        /**
         * Flips the model flag, then notifyDataSetChanged rebinds every row so each checkbox
         * matches its user.
         */
        void toggleChecked(int position) {
            item.get(position).setChecked(!item.get(position).isChecked());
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
    public UntrainedManagebyTopicAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_qual_item, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(UntrainedManagebyTopicAdapter.MyViewHolder holder, int position) {

       holder.qualName.setText(item.get(position).getName());
       // Set on each bind because holders are recycled between users.
       holder.checkBox.setChecked(item.get(position).isChecked());

    }


    @Override
    public int getItemCount() {
        return item.size();
    }
}
