/*
 * Lists the users who hold none of the current topic's qualifications and lets the user mark some
 * of them to receive that topic's qualification. On creation it loads users from the "ListaUtenti"
 * JSON preference, topic labels from "UserTops", the qualification code from "TopicsQual", and
 * held qualifications from BaseTaskService.userQualificationRS, then filters and shows the result.
 * The button switches between two states. Entering edit mode sets "UntrainedTopicCheck" so the
 * adapter shows checkboxes. Saving queues one qual_user_add query per checked user through
 * OutgoingService, starts the task services, opens training and finishes the activity.
 */
package com.quadarix.app.mono.start_training;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.models.UserObject;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.ServiceUtil;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UntrainedbyTopicsFragment extends Fragment {

	RecyclerView recyclerView;
	UntrainedbyTopicsAdapter adapter;
	TextView noDataFoundTxt;
	ArrayList<UserObject> listFiltered;

	ArrayList<UserObject> listUserQual;
	List<UserQualify> listUserQualify;
	View view;
	Button editSave;
	/**
	 * True while the list is in edit mode; the next button press then saves instead of entering
	 * edit mode.
	 */
	boolean save = false;
	/**
	 * Scratch flag for filterUntrainedUsers; it must be false when each user's scan starts, and
	 * the method resets it after every user.
	 */
	boolean found = false;
	String qual = "";
	String topicQual = "";
	int layoutValue = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		layoutValue = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());
		if ((layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType())) {
			view = inflater.inflate(R.layout.fragment_untrainedby_topics, container, false);
		} else {
			view = inflater.inflate(R.layout.fragment_untrainedby_topics_new, container, false);
		}

		recyclerView = (RecyclerView) view.findViewById(R.id.lista_untrained);
		noDataFoundTxt = (TextView) view.findViewById(R.id.noDataFoundTxt);

		listFiltered = new ArrayList<>();
		listFiltered.clear();

		listUserQualify = BaseTaskService.userQualificationRS.getItems();
		editSave = (Button) view.findViewById(R.id.view_info);
		Gson gson = new Gson();
		String response = PrefManager.getInstance().getString("ListaUtenti", "");
		Type userType = new TypeToken<List<UserObject>>() {
		}.getType();
		// When the preference is missing, Gson parses the empty string to null, hence the fallback
		// below.
		listUserQual = gson.fromJson(response, userType);
		if (listUserQual == null) {
			listUserQual = new ArrayList<>();
		}
		qual = PrefManager.getInstance().getString("UserTops", "").trim();
		topicQual = PrefManager.getInstance().getString("TopicsQual", "");
		// Filtering must finish before refreshList, which only builds an adapter when listFiltered
		// is non-empty.
		filterUntrainedUsers();
		refreshList();

		setupSaveButton();

		return view;
	}

	void setupSaveButton() {
		editSave.setOnClickListener(view -> {
			if (save) {
				BaseTaskService.invalidateUserCaches();
				save = false;
				editSave.setText("Edit");
				setSaveDefaultBackground();
				// Leaving edit mode: the later refreshList builds holders with the checkboxes
				// hidden, and row clicks stop toggling.
				PrefManager.getInstance().putBoolean("UntrainedTopicCheck", false);
				for (int i = 0; i < listFiltered.size(); i++) {
					if (listFiltered.get(i).isChecked()) {
						// Each checked user gets its own OutgoingService start carrying the query
						// in the "query" extra. Single quotes in the topic code are doubled so
						// they stay inside the SQL literal, so O'Neil becomes O''Neil.
						String query = "SELECT qual_user_add('" + topicQual.replace("'", "''") + "','" + listFiltered.get(i).getId() + "');";
						Intent intent = new Intent(getContext(), OutgoingService.class);
						intent.putExtra("query", query);
						getContext().startService(intent);
					}
				}

				refreshList();
				BaseTaskService.invalidateUserCaches();

				ServiceUtil.getInstance().startTaskServiceWithNotification(getActivity());
				ServiceUtil.getInstance().startExecuteQueryService(getActivity());

				InvokeActUtil.getDefault().openTraining(getActivity());
				// requireNonNull throws if the fragment is no longer attached to an activity.
				Objects.requireNonNull(getActivity()).finish();
			} else {
				save = true;
				editSave.setText("Update Records");
				setSaveDarkBackground();
				// Set before refreshList, because holders read this flag only when they are
				// created, and refreshList builds a fresh adapter.
				PrefManager.getInstance().putBoolean("UntrainedTopicCheck", true);
				refreshList();
			}
		});
	}

	private void refreshList() {
		if (listFiltered.size() != 0) {

			noDataFoundTxt.setVisibility(View.GONE);
			// A new adapter on every refresh forces new holders, so they pick up the current
			// "UntrainedTopicCheck" value.
			adapter = new UntrainedbyTopicsAdapter(listFiltered);
			recyclerView.setAdapter(adapter);
			recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			adapter.notifyDataSetChanged();
		} else {
			noDataFoundTxt.setVisibility(View.VISIBLE);
		}
	}

	// Keeps only the users that hold none of the current topic's qualifications
	private void filterUntrainedUsers() {

		// A label counts as a match when it appears anywhere in qual as a substring. For example,
		// with qual "Fire Safety, First Aid" and a held "First Aid" entry for user 7, user 7 is
		// left out.
		for (int i = 0; i < listUserQual.size(); i++) {
			LogUtils.log(qual);
			// Stops scanning this user's entries as soon as a matching qualification is found.
			for (int j = 0; j < listUserQualify.size() && !found; j++) {
				if (qual.contains(listUserQualify.get(j).getQualLabel())) {
					LogUtils.log(listUserQual.get(i).getName() + " " + listUserQualify.get(j).getUserName());
					if (listUserQual.get(i).getId() == listUserQualify.get(j).getId()) {
						found = true;
					}
				}
			}
			if (!found) {
				// Cleared so that no user starts out checked when edit mode opens.
				listUserQual.get(i).setChecked(false);
				listFiltered.add(listUserQual.get(i));
			}

			found = false;
		}
	}

	private void setSaveDarkBackground() {
		// Only the new layouts change the button background; the old layouts keep their own.
		if ((layoutValue == EnumLayoutChange.NEW_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType())) {
			editSave.setBackgroundResource(R.drawable.button_darkblue);
		}
	}

	private void setSaveDefaultBackground() {
		if ((layoutValue == EnumLayoutChange.NEW_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType())) {
			editSave.setBackgroundResource(R.drawable.buttonbg);
		}
	}
}
