/*
 * Binds a list of UserObject rows into a RecyclerView, showing each row's name and either a
 * checkbox or an icon. The row layout and typeface come from the "OldNewConfig" preference, and
 * checkbox visibility comes from the "UntrainedTopicCheck" preference. Both are read when a row
 * holder is built, so a holder keeps its look until the adapter is replaced. While
 * "UntrainedTopicCheck" is true, clicking a row or its checkbox flips that item's checked flag in
 * the shared list and then redraws every row.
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
import com.quadarix.app.mono.main.models.UserObject;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class UntrainedbyTopicsAdapter extends RecyclerView.Adapter<UntrainedbyTopicsAdapter.MyViewHolder> {
	/**
	 * Set by onCreateViewHolder just before a holder is constructed, then read inside the
	 * MyViewHolder constructor, so the layout and the typeface always come from the same old or
	 * new family.
	 */
	int layoutValue = 0;
	List<UserObject> item;

	public UntrainedbyTopicsAdapter(List<UserObject> item) {
		// The list is kept by reference, so toggling writes the checked flag straight into the
		// caller's objects.
		this.item = item;
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {
		// The checkbox always mirrors the model flag, because clicks change the model and then
		// trigger a rebind.
		holder.checkbox.setChecked(item.get(position).isChecked());
		holder.qName.setText(item.get(position).getName());
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;

		// When the preference is unset this defaults to the new layout without option; only the
		// two OLD_UI values select the old row layout.
		layoutValue = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());
		if ((layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType())) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.untrained_qual_item, parent, false);
		} else {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.untrained_qual_item_new, parent, false);
		}
		MyViewHolder mViewHolder = new MyViewHolder(v);
		return mViewHolder;
	}

	@Override
	public int getItemCount() {
		return item.size();
	}

	public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView qName;
		Typeface font;
		CheckBox checkbox;
		Context context;
		ImageView imageView;
		Activity activity;

		public MyViewHolder(View itemView) {
			super(itemView);
			context = itemView.getContext();
			activity = (Activity) context;


			if ((layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType())) {
				font = TypefaceUtil.getSourceSansTypeface(context);
			} else {
				font = TypefaceUtil.getSansProSemiboldTypeface(context);
			}

			checkbox = (CheckBox) itemView.findViewById(R.id.checkuntrained);
			checkbox.setEnabled(true);
			// Hidden here by default; the edit-mode check below decides the final visibility.
			checkbox.setVisibility(View.GONE);
			imageView = (ImageView) itemView.findViewById(R.id.item_icon);
			imageView.setBackgroundResource(R.drawable.x);

			qName = (TextView) itemView.findViewById(R.id.item_title);
			qName.setTypeface(font);

			// The row and the checkbox share one handler, so tapping either one toggles the same
			// item.
			itemView.setOnClickListener(this);
			checkbox.setOnClickListener(this);

			// Checkboxes are only shown while the list is in edit mode
			if (PrefManager.getInstance().getBoolean("UntrainedTopicCheck", false)) {
				checkbox.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.GONE);
			} else {
				checkbox.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
			}
		}

		void toggleItemChecked(int position) {
			// Flips the model flag, so false becomes true; the full redraw then rebinds every
			// checkbox from its model.
			item.get(position).setChecked(!item.get(position).isChecked());
			notifyDataSetChanged();
		}

		@Override
		public void onClick(View view) {
			int position = getAdapterPosition();
			// Ignores the click when the holder is no longer tied to an adapter position, for
			// example during a removal.
			if (position == RecyclerView.NO_POSITION) {
				return;
			}
			if (PrefManager.getInstance().getBoolean("UntrainedTopicCheck", false)) {
				toggleItemChecked(position);
			}
		}
	}
}
