/*
 * Lets the user type a free-text comment for a task and keeps it in shared preferences under
 * "CommentTask". onCreate picks one of two layouts from the stored "OldNewConfig" value, fills the
 * headings and user name, and wires the button to save the text and close. onResume runs after
 * onCreate and on every return, copying any non-empty saved comment back into the field, so the
 * last saved text reappears. Back only finishes, so edits that were not saved are dropped.
 */
package com.quadarix.app.mono.todays_checks;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;

public class TaskOutcome extends BaseActivity {


    TextView username;
    TextView subtitle1;
    TextView subtitle2;
    String siteCode = "";
    TaskAndInstructionObject object = null;
    Button positive;
    EditText editText;
    ImageView topImage;
    int taskId = 0;
    String areaCode = "";
    ArrayList<ActionTask> listTaskAction;
    int oldNewValue = 0;

    /**
     * Closes without writing "CommentTask", so text typed since the last save is lost.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only 1 or -2 select the older layout; the default -1, used when the key is absent, and
        // every other value select the newer one.
        oldNewValue = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);
        if (oldNewValue == 1 || oldNewValue == -2) {
            setContentView(R.layout.new_task_outcome_old);
        } else {
            setContentView(R.layout.new_task_outcome);
        }


        listTaskAction = new ArrayList<>();
        listTaskAction.clear();
        siteCode = PrefManager.getInstance().getStringWithDefault("userCode", "");
        username = findViewById(com.quadarix.app.R.id.user);
        subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);
        editText = findViewById(R.id.editText);
        topImage = findViewById(com.quadarix.app.R.id.pa_image);
        Typeface typeface = TypefaceUtil.getSourceSansTypeface(this);
        username.setTypeface(typeface);
        subtitle2.setTypeface(typeface);
        subtitle1.setTypeface(typeface);
        subtitle1.setText(ExtensionsKt.getResourceString(TaskOutcome.this, R.string.activity_task_outcome_subtitle1_text));
        subtitle2.setText(ExtensionsKt.getResourceString(TaskOutcome.this,R.string.activity_task_outcome_subtitle2a_text));
        username.setText(PrefManager.getInstance().getStringWithDefault("UserSet", "User"));
        // Falls back to 0 when the starting intent carries no "TaskId".
        taskId = getIntent().getIntExtra("TaskId", 0);
        areaCode = PrefManager.getInstance().getStringWithDefault("AreaCodePrime", "");

        topImage.setImageResource(R.drawable.open_chk);

        positive = findViewById(R.id.button3);
        positive.setOnClickListener(view -> {
            // Stores the field text even when empty, which replaces any earlier comment, then
            // closes.
            PrefManager.getInstance().setString("CommentTask", editText.getText().toString());
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty stored comment leaves the field as the layout set it.
        if (!PrefManager.getInstance().getStringWithDefault("CommentTask", "").equals("")) {
            editText.setText(PrefManager.getInstance().getStringWithDefault("CommentTask", ""));
        }
    }


}
