/*
 * Shows the topics that the user stored under "UserQualId" holds no qualification for, and lets
 * them be picked and submitted. onCreateView loads topics and qualification rows from
 * BaseTaskService, filters them into listFiltered, shows them through UntrainedAdapter and wires
 * the Edit/Update button. Each press of the button toggles the shared "UntrainedCheck" preference,
 * which the adapter reads to show checkboxes and accept toggles. On the second press, each checked
 * topic is sent as a qual_user_add query to OutgoingService. Training data is then reloaded
 * through InvokeActUtil, whose listener rebuilds the list on the main thread.
 */
package com.quadarix.app.mono.start_training;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class UntrainedFragment extends Fragment {

    /**
     * Bound to the main looper so work posted from the InvokeActUtil listener touches views on the
     * UI thread.
     */
    Handler mUiHandler = new Handler(Looper.getMainLooper());
    RecyclerView recyclerView;
    UntrainedAdapter detailAdapter;

    List<TopicsObject> listTopic;
    ArrayList<TopicsObject> listFiltered;
    List<UserQualify> listUserQualify;
    TextView noDataFoundTxt;

    Button editSave;

    int userId = 0;

    /**
     * False while viewing and true while in edit mode; every press of editSave flips it.
     */
    boolean save = false;

    View rootView;


    /**
     * Scratch flag used by filterTopics, reset after each topic so one topic's match never carries
     * over to the next.
     */
    boolean found = false;

    int layoutValue = 0;

    /**
     * Only the two new-UI values restyle the button; old-UI layouts keep the background their
     * layout defines.
     */
    private void applySaveButtonDarkStyle() {
        if (layoutValue == EnumLayoutChange.NEW_UI_WITH_OPTION.getType()
                || layoutValue == EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType()) {
            editSave.setBackgroundResource(R.drawable.button_darkblue);
        }
    }

    private void applySaveButtonLightStyle() {
        if (layoutValue == EnumLayoutChange.NEW_UI_WITH_OPTION.getType()
                || layoutValue == EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType()) {
            editSave.setBackgroundResource(R.drawable.buttonbg);
        }
    }

    /**
     * A non-empty list gets a brand-new adapter, so new holders re-read "UntrainedCheck" and
     * switch between icon and checkbox. When the list is empty only the message is shown. Any
     * existing adapter is told to redraw, and because it holds this same listFiltered object, it
     * then shows no rows.
     */
    private void refreshList() {
        if (listFiltered.size() != 0) {
            noDataFoundTxt.setVisibility(View.GONE);
            detailAdapter = new UntrainedAdapter(listFiltered);
            recyclerView.setAdapter(detailAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            detailAdapter.notifyDataSetChanged();
        } else {
            noDataFoundTxt.setVisibility(View.VISIBLE);
            if (detailAdapter != null) {
                detailAdapter.notifyDataSetChanged();
            }
        }
    }

    private void reloadList() {
        // Cleared first because filterTopics only appends to the list.
        listFiltered.clear();
        // Re-read after the training reload so topics whose qualifications were just added drop
        // out of the list.
        listUserQualify = BaseTaskService.userQualificationRS.getList();
        filterTopics();
        refreshList();
    }

    // Collects the topics for which the user has no qualification yet
    private void filterTopics() {
        // A topic counts as held when a qualification row with this userId has a qual that is a
        // substring of the topic's qual. For example, topic qual "AB,CD" and row qual "CD" match.
        // Once found is set, later rows are skipped.
        for (int i = 0; i < listTopic.size(); i++) {
            for (int j = 0; j < listUserQualify.size(); j++) {
                if (!found) {
                    if (listUserQualify.get(j).getId() == userId) {
                        LogUtils.log(listTopic.get(i).getQual() + " " + listUserQualify.get(j).getQual());
                        if (listTopic.get(i).getQual().contains(listUserQualify.get(j).getQual())) {
                            found = true;
                        }
                    }
                }
            }
            // The contains check keeps repeated calls from adding a topic twice, and only newly
            // added topics are reset to unchecked.
            if (!found && !listFiltered.contains(listTopic.get(i))) {
                listTopic.get(i).setChecked(false);
                listFiltered.add(listTopic.get(i));
            }
            found = false;
        }
    }


    void setupSaveListener() {
        editSave.setOnClickListener(v -> {
            // Second press: leave edit mode, then submit every checked topic.
            if (save) {
                editSave.setText("Edit");
                applySaveButtonLightStyle();

                // Cleared before refreshList so the rebuilt adapter shows icons again. The checked
                // flags stay on the TopicsObject entries, so the loop below still sees the
                // selection.
                PrefManager.getInstance().putBoolean("UntrainedCheck", false);
                refreshList();
                for (int i = 0; i < listFiltered.size(); i++) {
                    if (listFiltered.get(i).isChecked()) {
                        LogUtils.log("Aggiungi " + listFiltered.get(i).getLabel());
                        // Produces SELECT qual_user_add('<qual>','<userId>'); with single quotes
                        // in qual doubled so the value stays inside its quoted literal. Each
                        // checked topic starts the service once.
                        String query = "SELECT qual_user_add(" + "'" + String.valueOf(listFiltered.get(i).getQual()).replace("'", "''") + "'" + "," + "'" + userId + "'" + ");";
                        Intent intent = new Intent(getContext(), OutgoingService.class);
                        intent.putExtra("query", query);
                        getContext().startService(intent);
                    }
                }
                save = false;
                // Triggers a training data load. The listener set next posts reloadList to the
                // main handler, so the list is rebuilt from the refreshed qualification rows.
                InvokeActUtil.getInstance().loadFor(getActivity(), InvokeActUtil.DIRECTION.TRAINING_DIR);

                InvokeActUtil.getInstance().setGeneralListener(() -> {
                    mUiHandler.post(() -> reloadList());
                });
            } else {
                // First press: enter edit mode. The preference must be true before refreshList so
                // the new holders show checkboxes and accept toggles.
                editSave.setText("Update Records");
                applySaveButtonDarkStyle();
                PrefManager.getInstance().putBoolean("UntrainedCheck", true);
                refreshList();
                save = true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The two old-UI values pick the old layout; any other value, including the default, picks
        // the new one. The value is also used later to style the button.
        layoutValue = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());
        if (layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType()
                || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType()) {
            rootView = inflater.inflate(R.layout.fragment_untrained, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_untrained_new, container, false);

        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.lista_untrained);
        noDataFoundTxt = (TextView) rootView.findViewById(R.id.noDataFoundTxt);
        listFiltered = new ArrayList<>();
        listFiltered.clear();
        // Every open of the fragment starts out of edit mode, matching save being false.
        PrefManager.getInstance().putBoolean("UntrainedCheck", false);

        editSave = (Button) rootView.findViewById(R.id.view_info);
        listTopic = BaseTaskService.topicsRS.getList();
        listUserQualify = BaseTaskService.userQualificationRS.getList();

        // Defaults to 0 when no user id is stored.
        userId = PrefManager.getInstance().getInt("UserQualId", 0);

        // filterTopics needs listTopic, listUserQualify and userId set above; refreshList needs
        // the views and listFiltered created above.
        filterTopics();
        refreshList();
        setupSaveListener();



        return rootView;
    }


}
