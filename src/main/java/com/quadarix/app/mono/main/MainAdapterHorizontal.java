/*
 * Binds screen menu entries to cards inflated from monika_card_old and forwards taps to
 * AdapterClick.handleItemClick, with the activity given to the constructor. The entry whose name
 * matches the home_adapter_probing string, ignoring case, shows the drawable from
 * getOldImgThumbnail. Every other entry's getNewImgThumbnail is loaded with Glide. The whole row
 * and the thumbnail both lead to the same click handler.
 */
package com.quadarix.app.mono.main;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel;
import com.quadarix.app.mono.utils.AdapterClick;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.TypefaceUtil;

import com.bumptech.glide.Glide;

import java.util.List;

public class MainAdapterHorizontal extends RecyclerView.Adapter<MainAdapterHorizontal.MyViewHolder> {

    private final List<ScreenManagementModel> item;
    private final Activity context;

    public MainAdapterHorizontal(Activity context, List<ScreenManagementModel> item) {
        this.context = context;
        this.item = item;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleTv;
        ImageView thumbnailImgV;
        LinearLayout cardView;

        public MyViewHolder(View view) {
            super(view);
            // The typeface is taken from the adapter's activity rather than the view's context;
            // the inner-class holder can read the adapter's context and item list.
            Typeface typeface = TypefaceUtil.getSourceSansTypeface(context);
            view.setOnClickListener(this);
            titleTv = view.findViewById(R.id.title);
            titleTv.setTypeface(typeface);
            cardView = view.findViewById(R.id.card_view);
            thumbnailImgV = view.findViewById(R.id.thumbnail);
            //set on click listener to thumbnail
            thumbnailImgV.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // A holder without an adapter position, for example one being removed, ignores the
            // tap.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            AdapterClick.handleItemClick(item.get(position), context);
        }

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.monika_card_old, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        ScreenManagementModel screenManagementModel = item.get(position);
        holder.titleTv.setText(screenManagementModel.getScreenName());
        // The name is compared on every bind, and getScreenName must not be null or
        // equalsIgnoreCase throws.
        if (screenManagementModel.getScreenName().equalsIgnoreCase(ExtensionsKt.getResourceString(context, R.string.home_adapter_probing))) {
            holder.thumbnailImgV.setImageResource(screenManagementModel.getOldImgThumbnail());
        } else {
            // into() on a view replaces any earlier Glide request for it, so a recycled holder
            // does not show the image of the row it last held.
            Glide.with(context).load(screenManagementModel.getNewImgThumbnail()).into(holder.thumbnailImgV);
        }
    }

    @Override
    public int getItemCount() {
        return item.size();
    }
}
