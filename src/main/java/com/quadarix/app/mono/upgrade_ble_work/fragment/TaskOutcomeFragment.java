/*
 * Collects a free-text outcome comment for a task and hands it back to the host activity. The
 * layout is chosen from the stored OldNewConfig value. The header shows the stored user name and
 * fixed subtitles. Pressing the button stores the text under the CommentTask preference, publishes
 * it through the activity-scoped SharedViewModel, then navigates back. onResume reloads a
 * non-empty stored comment into the edit box, so a comment saved earlier reappears when the screen
 * is shown again.
 */
package com.quadarix.app.mono.upgrade_ble_work.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.ActionTask;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.upgrade_ble_work.utility.SharedViewModel;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;

public class TaskOutcomeFragment extends BaseFragment {
    private EditText editText;
    private TextView username;
    private String siteCode = "";
    private TextView subtitle1;
    private TextView subtitle2;
    private ImageView topImage;
    private Button positive;
    private TaskAndInstructionObject object = null;
    private ArrayList<ActionTask> listTaskAction;
    private int taskId = 0;
    private String areaCode = "";
    private SharedViewModel sharedViewModel;
    private int oldNewValue = 0;

    public TaskOutcomeFragment() {
    }

    public static TaskOutcomeFragment newInstance() {
        return new TaskOutcomeFragment();
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so editText is already bound here. An empty or missing
        // stored comment leaves the field's current text untouched.
        if (!PrefManager.getInstance().getString("CommentTask", "").equals("")) editText.setText(PrefManager.getInstance().getString("CommentTask", ""));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v;
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);
        // Only 1 or -2 selects the old layout. The default -1, used when the key is unset, and any
        // other value select the new layout.
        if (oldNewValue == 1 || oldNewValue == -2) v = inflater.inflate(R.layout.new_task_outcome_old, container, false);
        else v = inflater.inflate(R.layout.new_task_outcome, container, false);
        // Scoped to the host activity rather than this fragment, so other fragments of the same
        // activity get this SharedViewModel instance and receive the text set on confirm.
        sharedViewModel = new ViewModelProvider(mActivity).get(SharedViewModel.class);
        listTaskAction = new ArrayList<>();
        listTaskAction.clear();
        siteCode = PrefManager.getInstance().getString("userCode", "");
        username = v.findViewById(com.quadarix.app.R.id.user);
        subtitle1 = v.findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = v.findViewById(com.quadarix.app.R.id.subtitle2);
        editText = v.findViewById(R.id.editText);
        topImage = v.findViewById(com.quadarix.app.R.id.pa_image);
        Typeface tf = TypefaceUtil.getSourceSansTypeface(requireContext());
        username.setTypeface(tf);
        subtitle2.setTypeface(tf);
        subtitle1.setTypeface(tf);
        subtitle1.setText(getString(R.string.activity_task_outcome_subtitle1_text));
        subtitle2.setText(getString(R.string.activity_task_outcome_subtitle2a_text));
        username.setText(PrefManager.getInstance().getString("UserSet", "User"));
        taskId = requireActivity().getIntent().getIntExtra("TaskId", 0);
        areaCode = PrefManager.getInstance().getString("AreaCodePrime", "");
        topImage.setImageResource(R.drawable.open_chk);
        positive = v.findViewById(R.id.button3);
        // The text is saved to preferences first so onResume can restore it later. It is also
        // pushed to the view model for observers, and only then is back navigation triggered,
        // which closes this screen.
        positive.setOnClickListener(v1 -> {
            PrefManager.getInstance().putString("CommentTask", editText.getText().toString());
            sharedViewModel.setData(editText.getText().toString());
            mActivity.onBackPressed();

        });

        return v;
    }

}
