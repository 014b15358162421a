/*
 * Binds screen menu entries to cards inflated from monika_card and forwards taps to
 * AdapterClick.handleItemClick. The activity comes from each holder's view context rather than
 * from the constructor. The entry whose name matches the home_adapter_probing string, ignoring
 * case, gets the bundled drawable from getOldImgThumbnail. Every other entry's getNewImgThumbnail
 * is loaded with Glide.
 */
package com.quadarix.app.mono.main;

import android.app.Activity;
import android.content.Context;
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

public class MainAdapterVertical extends RecyclerView.Adapter<MainAdapterVertical.MyViewHolder> {

    private final List<ScreenManagementModel> item;
    private final Activity context;

    public MainAdapterVertical(Activity context, List<ScreenManagementModel> item) {
        this.context = context;
        this.item = item;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Activity activity;
        TextView title;
        ImageView image;
        LinearLayout cardView;
        Context context;


        public MyViewHolder(View view) {
            super(view);
            context = view.getContext();
            // The cast throws ClassCastException unless the view was inflated with an Activity
            // context; the parent's context is used in onCreateViewHolder.
            activity = (Activity) context;

            Typeface typeface = TypefaceUtil.getSourceSansTypeface(context);
            view.setOnClickListener(this);
            title = view.findViewById(R.id.title);
            title.setTypeface(typeface);
            cardView = view.findViewById(R.id.card_view);
            // The image gets the same listener as the root, so a tap on it also reaches onClick.
            image = view.findViewById(R.id.thumbnail);
            //set on click listener to image
            image.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION means the holder is being removed or the data is changing, so the tap is
            // dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            AdapterClick.handleItemClick(item.get(position), activity);
        }

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.monika_card, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        ScreenManagementModel screenManagementModel = item.get(position);
        holder.title.setText(screenManagementModel.getScreenName());
        // The match ignores case, so "Probing" and "PROBING" pick the same branch; a null screen
        // name would throw here.
        if (screenManagementModel.getScreenName().equalsIgnoreCase(ExtensionsKt.getResourceString(context, R.string.home_adapter_probing))) {
            holder.image.setImageResource(screenManagementModel.getOldImgThumbnail());
        } else {
            // Glide cancels the previous request on this view before loading, so recycled rows do
            // not keep a stale image.
            Glide.with(context).load(screenManagementModel.getNewImgThumbnail()).into(holder.image);
        }

    }


    @Override
    public int getItemCount() {
        return item.size();
    }
}
