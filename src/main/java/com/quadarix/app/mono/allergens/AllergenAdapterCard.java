/*
 * Lists allergen cards, showing each one's name, checked state and thumbnail. Tapping a card flips
 * its checked flag and swaps its icon through FileUtil. Whether a tap toggles depends on mode
 * flags in PrefManager that AllergenEntranceFragment writes before opening the next screen. The
 * item list is a static field, so every adapter instance uses the list passed most recently, and
 * toggles change the caller's items directly.
 */
package com.quadarix.app.mono.allergens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.FileUtil;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class AllergenAdapterCard extends RecyclerView.Adapter<AllergenAdapterCard.MyViewHolder> {
    /**
     * Static: building a second adapter replaces the list that any earlier adapter reads from.
     */
    static List<AllergenCardItem> item;

    public AllergenAdapterCard(Context mContext, List<AllergenCardItem> item) {
        AllergenAdapterCard.item = item;
    }

    @SuppressLint("NotifyDataSetChanged")
    void toggleChecked(int position) {
        if (item.get(position).isChecked()) {

            item.get(position).setChecked(false);
            FileUtil.getInstance().setAllergenBlackIcon(item.get(position));

        } else {
            item.get(position).setChecked(true);
            FileUtil.getInstance().setAllergenIcon(item.get(position));
        }

        notifyItemChanged(position);
    }


    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
        AllergenCardItem allergen = item.get(i);
        myViewHolder.title.setText(allergen.getName());
        myViewHolder.title.setChecked(allergen.isChecked());
        // The image comes from getThumbnail at bind time, so it reflects the item's state when the
        // row is rebound.
        myViewHolder.image.setImageResource(allergen.getThumbnail());

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.allergen_card_item, viewGroup, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return item.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        AppCompatCheckedTextView title;
        Context mContext;
        Activity mActivity;
        ImageView image;

        public MyViewHolder(View view) {
            super(view);
            mContext = view.getContext();
            // The cast assumes the inflating context is an Activity; any other context would throw
            // ClassCastException here.
            mActivity = (Activity) mContext;
            Typeface dreampLight = TypefaceUtil.getSourceSansTypeface(mContext);
            view.setOnClickListener(this);
            title = view.findViewById(R.id.txtAllergenImage);
            this.title.setTypeface(dreampLight);
            image = view.findViewById(R.id.thumbnail);

        }


        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            LogUtils.log("AllergenAdapterCard [ onClick ] position = " + position);
            // getAdapterPosition returns -1 (NO_POSITION) while the holder is detached or a layout
            // is pending, so the tap is dropped.
            if (position == -1) {
                LogUtils.log("AllergenAdapterCard [ onClick ] ignoring invalid position.");
                return;
            }
            // In the can-eat and can't-eat modes every tap toggles.
            if (PrefManager.getInstance().getBoolean(AllergenEntranceFragment.FROM_CAN_EAT) || PrefManager.getInstance().getBoolean(AllergenEntranceFragment.FROM_CANT_EAT)) {
                toggleChecked(position);
            }
            // In meal or settings mode, a tap toggles when "ButtonEdit" is false, or when it is
            // true and ACTIVATE_FILTER is true. The entrance fragment clears the other mode pair
            // whenever it sets one, so at most one of these two blocks runs per tap.
            if (PrefManager.getInstance().getBoolean(AllergenEntranceFragment.FROM_MEAL) || PrefManager.getInstance().getBoolean(AllergenEntranceFragment.FROM_SETTINGS)) {
                if (!PrefManager.getInstance().getBoolean("ButtonEdit")) {
                    toggleChecked(position);
                } else if (PrefManager.getInstance().getBoolean(AllergenEntranceFragment.ACTIVATE_FILTER)) {
                    toggleChecked(position);
                }
            }


        }

    }


}
