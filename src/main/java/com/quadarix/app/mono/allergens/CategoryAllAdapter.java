/*
 * Adapter that shows allergen category names in procedure_item rows and reports taps to a
 * CategoryAllAdapterListener. A tap on either the row or its icon passes the category at the
 * tapped position, plus the card items from productAllergenCardRS, to onAllergenClick.
 */
package com.quadarix.app.mono.allergens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

public class CategoryAllAdapter extends RecyclerView.Adapter<CategoryAllAdapter.MyViewHolder> {

    /**
     * Kept as given, not copied, so the caller's sorting before construction decides the row
     * order. getItemCount reads this list's size.
     */
    private final List<CategoryAllergen> item;
    private CategoryAllAdapterListener listener;

    public CategoryAllAdapter(List<CategoryAllergen> item) {
        this.item = item; // inicializar la lista
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int i) {
        holder.title.setText(item.get(i).getName());
    }

    //vincular el layout con una lista---//
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View myView = inflater.inflate(R.layout.procedure_item, parent, false);
        return new MyViewHolder(myView);
    }

    /**
     * Until this is called, the listener is null and taps are ignored.
     */
    public void setListener(CategoryAllAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return item.size();
    }

    // pasar el elemento pulsado al fragment

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Context context;
        Activity activity;
        TextView title;
        ImageView image;
        ArrayList<Integer> idFilter;
        List<AllergenCardItem> cardItems;

        public MyViewHolder(final View itemView) {
            super(itemView);

            context = itemView.getContext();
            // The cast throws ClassCastException if the inflating context is not an Activity.
            activity = (Activity) context;
            idFilter = new ArrayList<>();
            cardItems = new ArrayList<>();

            // Read once when the holder is created. Each holder then passes this same list on
            // every tap, even after its row is rebound to another category.
            cardItems = BaseTaskService.productAllergenCardRS.getItems();

            Typeface face = TypefaceUtil.getSourceSansTypeface(context);

            itemView.setOnClickListener(this);

            title = (TextView) itemView.findViewById(R.id.item_title);
            title.setTypeface(face, Typeface.BOLD);

            image = (ImageView) itemView.findViewById(R.id.item_icon);
            image.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION while the holder's row is being removed or
            // re-laid out. The guard keeps item.get from being called with -1.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION)
                listener.onAllergenClick(item.get(position), cardItems);
        }
    }
}
