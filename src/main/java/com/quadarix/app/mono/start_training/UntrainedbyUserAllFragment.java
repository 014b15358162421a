/*
 * Shows every topic for the user whose id is stored in "UserQualId", pre-checked where that user
 * already holds the topic's qualification. On save it turns the differences into qualification add
 * and drop queries. Topics come from BaseTaskService.topicsRS and held qualifications from
 * BaseTaskService.userQualificationRS. The topic objects carry the checked flag and date that the
 * adapter and the save handler share. Each query goes to OutgoingService as its own start, after
 * which the task and query services are started and training is opened.
 */
package com.quadarix.app.mono.start_training;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.ServiceUtil;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class UntrainedbyUserAllFragment extends Fragment {
	UntrainedManagebyUserAdapter detailAdapter;
	RecyclerView recyclerView;
	ArrayList<TopicsObject> listFiltered;
	List<UserQualify> listUserQualify;

	int userId = 0;

	List<TopicsObject> listTopic;

	Button save;

	/**
	 * Per-topic match flag for the marking loop, reset at the start of each topic.
	 */
	boolean found = false;
	/**
	 * Must be false before each addTopicQualification call, because that method's loop stops once
	 * the flag is true.
	 */
	boolean foundCheck = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_untrainedby_user_all, container, false);

		recyclerView = (RecyclerView) view.findViewById(R.id.lista_untrained);
		listFiltered = new ArrayList<>();
		listFiltered.clear();
		listTopic = new ArrayList<>();
		listTopic.clear();
		save = (Button) view.findViewById(R.id.view_info);
		listTopic = BaseTaskService.topicsRS.getItems();
		listUserQualify = BaseTaskService.userQualificationRS.getItems();

		detailAdapter = new UntrainedManagebyUserAdapter(listTopic);
		recyclerView.setAdapter(detailAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		detailAdapter.notifyDataSetChanged();
		userId = PrefManager.getInstance().getInt("UserQualId");

		// Mark the topics the selected user is already qualified for
		for (int i = 0; i < listTopic.size(); i++) {
			found = false;
			for (int j = 0; j < listUserQualify.size() && !found; j++) {
				if (listUserQualify.get(j).getId() == userId) {
					// A topic matches when the held qualification code appears inside the topic's
					// qual string; for example, topic qual "Q1,Q2" matches a held "Q2". The first
					// match's date is kept on the topic for later drop queries.
					if (listTopic.get(i).getQual().contains(listUserQualify.get(j).getQual())) {
						found = true;
						listTopic.get(i).setDate(listUserQualify.get(j).getDate());
					}
				}
			}
			// Unmatched topics are set to false explicitly, which overwrites any earlier flag on
			// these topic objects.
			listTopic.get(i).setChecked(found);
		}
		detailAdapter = new UntrainedManagebyUserAdapter(listTopic);
		recyclerView.setAdapter(detailAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		detailAdapter.notifyDataSetChanged();
		setupSaveButton();

		return view;
	}

	void setupSaveButton() {
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unchanged topics produce no query. A checked topic that is already held skips
				// the add, and an unchecked topic that is not held finds nothing to drop.
				for (int i = 0; i < listTopic.size(); i++) {
					if (listTopic.get(i).isChecked()) {
						foundCheck = false;
						addTopicQualification(i);
					} else {
						dropTopicQualification(i);
					}
				}

				ServiceUtil.getInstance().startTaskServiceWithNotification(getActivity());
				ServiceUtil.getInstance().startExecuteQueryService(getActivity());

				InvokeActUtil.getDefault().openTraining(getActivity());
			}
		});
	}

	private void addTopicQualification(int topicIndex) {
		// Looks for an existing entry of this user that matches the topic, stopping at the first
		// one found.
		for (int i = 0; i < listUserQualify.size() && !foundCheck; i++) {
			if (listUserQualify.get(i).getId() == userId && listTopic.get(topicIndex).getQual().contains(listUserQualify.get(i).getQual())) {
				foundCheck = true;
			}
		}
		if (!foundCheck) {
			LogUtils.log("Aggiungi " + listTopic.get(topicIndex).getLabel());
			// Doubling single quotes keeps the topic's qual inside the SQL literal; userId is an
			// int and is appended as digits.
			String query = "SELECT qual_user_add('" + listTopic.get(topicIndex).getQual().replace("'", "''") + "','" + userId + "');";
			Intent intent = new Intent(getContext(), OutgoingService.class);
			intent.putExtra("query", query);
			getContext().startService(intent);

		}
	}

	private void dropTopicQualification(int topicIndex) {
		// Sends one drop query for each held entry that matches, so a topic that matches two
		// entries produces two identical queries.
		for (int i = 0; i < listUserQualify.size(); i++) {
			if (listUserQualify.get(i).getId() == userId && listTopic.get(topicIndex).getQual().contains(listUserQualify.get(i).getQual())) {
				// The date is the one copied from the held qualification while the topics were
				// marked in onCreateView.
				String query = "SELECT qual_user_drop('" + listTopic.get(topicIndex).getQual().replace("'", "''") + "','" + userId + "','" + String.valueOf(listTopic.get(topicIndex).getDate()).replace("'", "''") + "');";
				Intent intent = new Intent(getContext(), OutgoingService.class);
				intent.putExtra("query", query);
				getContext().startService(intent);
			}
		}
	}
}
