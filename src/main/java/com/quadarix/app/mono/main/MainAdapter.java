/*
 * Lists the main screen menu entries in a RecyclerView, one card per ScreenManagementModel, and
 * keeps one card highlighted. itemPosition is shared by the adapter and every holder: a click
 * stores the clicked position, redraws all rows, then passes the entry and the holder's activity
 * to AdapterClick.handleItemClick. onBindViewHolder gives the row at itemPosition a diagonal
 * gradient, a semibold white title and white tints. Every other row gets a white background, the
 * regular font and the normal colors. Because itemPosition starts at 0, the first entry is
 * highlighted before any click.
 */
package com.quadarix.app.mono.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.management.main_screen_management.ScreenManagementModel;
import com.quadarix.app.mono.utils.AdapterClick;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.MyViewHolder> {

    private final List<ScreenManagementModel> item;
    private final Activity context;
    /**
     * Position of the highlighted row; written by clicks, read on every bind, and 0 by default.
     */
    int itemPosition;

    public MainAdapter(Activity context, List<ScreenManagementModel> item) {
        this.context = context;
        this.item = item;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Activity activity;
        Context context;
        TextView titleTv;
        ImageView thumbnailImgV,imgArrow;
        CardView cardView;
        ConstraintLayout cardLayout;


        @SuppressLint("ClickableViewAccessibility")
        public MyViewHolder(View view) {
            super(view);
            Context context = view.getContext();
            this.context = context;
            // The cast throws ClassCastException unless the inflated view's context is an
            // Activity.
            activity = (Activity) context;

            Typeface typeface = TypefaceUtil.getSourceSansTypeface(context);
            titleTv = view.findViewById(R.id.title);
            titleTv.setTypeface(typeface);
            thumbnailImgV = view.findViewById(R.id.thumbnail);
            imgArrow = view.findViewById(R.id.img_arrow);
            cardView = view.findViewById(R.id.card_view);
            cardLayout = view.findViewById(R.id.card_layout);
            //set on click listener to cardLayout
            cardLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // getAdapterPosition returns NO_POSITION while the holder is being removed or the data
            // is changing; the click is then ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            itemPosition = position;
            // Both the old and the new highlighted rows change style, so every row is rebound
            // rather than one.
            notifyDataSetChanged();
            AdapterClick.handleItemClick(item.get(position), activity);
        }

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_main_screen, parent, false);

        return new MyViewHolder(itemView);
    }

    private GradientDrawable createGradientBackground() {
        int[] colors = new int[]{
                Color.parseColor("#00AEEF"),
                Color.parseColor("#212E84")
        };

        // TR_BL runs the gradient from the top-right corner, in the first color, to the
        // bottom-left corner, in the second.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        return gradientDrawable;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        ScreenManagementModel screenManagementModel = item.get(position);

        holder.titleTv.setText(screenManagementModel.getScreenName());
        holder.thumbnailImgV.setImageResource(screenManagementModel.getOldImgThumbnail());

        //Setting Custom Font Settings
        if (itemPosition == position) {
            holder.cardLayout.setBackground(createGradientBackground());
            holder.titleTv.setTextColor(context.getResources().getColor(R.color.white));
            Typeface typeface = TypefaceUtil.getSansProSemiboldTypeface(context);
            holder.titleTv.setTypeface(typeface);
            // Multiplying by white leaves the icon's own colors unchanged, e.g. a channel value of
            // 200 times 255/255 stays 200.
            holder.thumbnailImgV.setColorFilter(ContextCompat.getColor(context,R.color.white), android.graphics.PorterDuff.Mode.MULTIPLY);
            holder.imgArrow.setColorFilter(ContextCompat.getColor(context,R.color.white), android.graphics.PorterDuff.Mode.MULTIPLY);

        } else {
                holder.cardLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
            Typeface typeface = TypefaceUtil.getSourceSansTypeface(context);
            holder.titleTv.setTypeface(typeface);
            holder.titleTv.setTextColor(ContextCompat.getColor(context,R.color.main_screen_menu_text_color));
            holder.thumbnailImgV.setColorFilter(ContextCompat.getColor(context,R.color.icon_tint_sky), android.graphics.PorterDuff.Mode.MULTIPLY);
            // Multiplying by black turns every channel to 0, so the arrow draws black whatever its
            // own colors.
            holder.imgArrow.setColorFilter(ContextCompat.getColor(context,R.color.black), android.graphics.PorterDuff.Mode.MULTIPLY);
        }

    }


    @Override
    public int getItemCount() {
        return item.size();
    }
}
