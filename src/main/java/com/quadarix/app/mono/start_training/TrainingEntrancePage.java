/*
 * Serves as the staff training menu, with four entries: record by topic, record by user, manage by
 * user and manage by topic. The two record entries first check the cached lists in BaseTaskService
 * and show a toast when those lists are empty. Otherwise they store FrombyTopic as true or false
 * and open TrainingbyTopics or TrainingDetail. The manage entries open their screens without
 * checks. onResume logs a screen event to Firebase Analytics each time the menu becomes visible.
 */
package com.quadarix.app.mono.start_training;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.models.UserObject;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.ui.PowerConnectionReceiver;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.ToastUtil;

import java.util.List;

public class TrainingEntrancePage extends BaseActivity {
    /**
     * Preference key set to true on the topic path and to false on the user path before either
     * screen opens.
     */
    public static final String FROMBY_TOPIC = "FrombyTopic";
    LinearLayout recordUser, manageUser, recordTopic, manageTopic;
    List<UserObject> listUserQual;
    TextView username, subtitle, subtitle1;
    ImageView topImage;
    int layoutValue = 0;
    PowerConnectionReceiver powerConnectionReceiver;

    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Must run after setContentView, since the four entries are looked up in the inflated layout.
     */
    void initViews() {
        recordUser = (LinearLayout) findViewById(R.id.recorduser);
        recordTopic = (LinearLayout) findViewById(R.id.recordtopic);
        manageTopic = (LinearLayout) findViewById(R.id.managetopic);
        manageUser = (LinearLayout) findViewById(R.id.manageuser);

        recordTopic.setOnClickListener(v -> {

            // TrainingbyTopics preselects the first topic, so it is opened only when topicsRS has
            // at least one item.
            if (BaseTaskService.topicsRS.getItems().size() == 0) {
                ToastUtil.getInstance().showToast(TrainingEntrancePage.this, "No records founds or connectivity issues");

            } else {
                PrefManager.getInstance().putBoolean(FROMBY_TOPIC, true);
                startActivity(new Intent(TrainingEntrancePage.this, TrainingbyTopics.class));
            }

        });

        recordUser.setOnClickListener(v -> {

            // The user list is fetched again on every tap, so a list refreshed since onCreate is
            // picked up. It must have items because TrainingDetail preselects the first user.
            listUserQual = BaseTaskService.usersListRS.getItems();
            if (listUserQual.size() == 0) {
                ToastUtil.getInstance().showToast(TrainingEntrancePage.this, "No records founds or connectivity issues");

            } else {
                PrefManager.getInstance().putBoolean(FROMBY_TOPIC, false);
                startActivity(new Intent(TrainingEntrancePage.this, TrainingDetail.class));
            }

        });

        // The manage screens open directly and leave FrombyTopic unchanged.
        manageUser.setOnClickListener(v -> startActivity(new Intent(TrainingEntrancePage.this, ManageByUserTab.class)));
        manageTopic.setOnClickListener(v -> startActivity(new Intent(TrainingEntrancePage.this, ManagebyTopicTab.class)));
    }


    @Override
    public void onBackPressed() {
        // Finishes only this activity, which returns to whatever activity lies beneath it in the
        // task.
        TrainingEntrancePage.this.finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to the new layout without options when OldNewConfig was never stored.
        layoutValue = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());
        if (layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType()) {
            setContentView(R.layout.activity_training_entrance_page_old);
        } else {
            setContentView(R.layout.activity_training_entrance_page);
        }
        powerConnectionReceiver=new PowerConnectionReceiver();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        username = (TextView) findViewById(com.quadarix.app.R.id.user);
        subtitle = (TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle1 = (TextView) findViewById(com.quadarix.app.R.id.subtitle2);
        topImage = findViewById(com.quadarix.app.R.id.pa_image);
        subtitle.setText("Staff Training");

        subtitle1.setText("Select Option");
        username.setText(PrefManager.getInstance().getUsername());

        if (layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType()) {
            topImage.setImageResource(R.drawable.staffrecord);
        } else {
            topImage.setImageResource(R.drawable.icon_training_new);
        }

        // Called last so the click handlers are attached to views from whichever layout was set
        // above.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "training_entrance_page_activity");
        // Logged on every resume, so returning from any of the four screens counts as another view
        // of this menu.
        mFirebaseAnalytics.logEvent("select_content", bundle);
    }

}
