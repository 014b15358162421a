/*
 * Shows, with checkboxes, the topics that the user stored under "UserQualId" does not yet hold,
 * through UntrainedManagebyUserAdapter. An adapter is first attached over the still-empty list.
 * The list is then filled, and a second adapter over the same list is attached and notified.
 * Topics and qualification rows come from BaseTaskService.
 */
package com.quadarix.app.mono.start_training;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.PrefManager;

import java.util.ArrayList;
import java.util.List;

public class UntrainedManagebyUser extends Fragment {

    RecyclerView recyclerView;
    UntrainedManagebyUserAdapter detailAdapter;


    ArrayList<TopicsObject> listFiltered;

    List<TopicsObject> listTopic;
    List<UserQualify> listUserQualify;

    int userId = 0;

    boolean found = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_untrained_manageby_user, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.lista_untrained);
        listFiltered = new ArrayList<>();

        listTopic = BaseTaskService.topicsRS.getList();
        listUserQualify = BaseTaskService.userQualificationRS.getList();

        detailAdapter = new UntrainedManagebyUserAdapter(listFiltered);
        recyclerView.setAdapter(detailAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        detailAdapter.notifyDataSetChanged();

        // Must be read before the loop, which compares each qualification row id with it.
        userId = PrefManager.getInstance().getInt("UserQualId");

        // Collects the topics for which the user has no qualification yet
        for (int i = 0; i < listTopic.size(); i++) {
            // Same rule as UntrainedFragment.filterTopics: a topic is held when a row for this
            // user has a qual that is a substring of the topic's qual. There is no duplicate
            // check, but listFiltered is created fresh on each onCreateView.
            for (int j = 0; j < listUserQualify.size(); j++) {
                if (!found) {
                    if (listUserQualify.get(j).getId() == userId) {
                        if (listTopic.get(i).getQual().contains(listUserQualify.get(j).getQual())) {
                            found = true;
                        }
                    }
                }
            }
            if (!found) {
                // Every listed topic starts unchecked, whatever flag it carried from earlier
                // screens.
                listTopic.get(i).setChecked(false);
                listFiltered.add(listTopic.get(i));
            }
            // Reset so the next topic is checked from scratch.
            found = false;
        }

        // Attached again after filling so the list shows the topics just collected.
        detailAdapter = new UntrainedManagebyUserAdapter(listFiltered);
        recyclerView.setAdapter(detailAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        detailAdapter.notifyDataSetChanged();



        return rootView;
    }
}
