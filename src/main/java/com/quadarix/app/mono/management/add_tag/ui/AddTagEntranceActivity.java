/*
 * Entry screen for adding tags, offering area tags or user tags. Area tags open AddAreaTagActivity
 * only when the cached area list is non-empty and the device is online. User tags run a query on a
 * CustomThread worker for the site's enabled users who have no RFID, store the result as JSON
 * under "UsersNotRfid" in preferences and then start AddUserTagActivity. Back returns to
 * TrainingAssistance and closes this screen.
 */
package com.quadarix.app.mono.management.add_tag.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.models.UserObject;
import com.quadarix.app.mono.main.utility.InternetUtil;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.TrainingAssistance;
import com.quadarix.app.mono.todays_checks.AreaTagObject;
import com.quadarix.app.mono.utils.CustomThread;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.ToastUtil;

import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class AddTagEntranceActivity extends AppCompatActivity {
    TextView userName;
    TextView subTitle;
    TextView subTitle1;
    ImageView topImage;
    ArrayList<UserObject> listUserNotRfId;
    ArrayList<AreaTagObject> listAreaNotRfId;
    int oldNewValue = 0;
    @Override
    public void onBackPressed() {
        // Back always opens TrainingAssistance before finishing, rather than returning to whatever
        // lies beneath in the task.
        startActivity(new Intent(this, TrainingAssistance.class));
        finish();
    }

    public void onClickAreaTags(View v) {
        // The cached area list is checked before connectivity, so an empty cache shows its message
        // even when the device is offline.
        if(BaseTaskService.areaPrimeRS.getList().size()==0){
            ToastUtil.getInstance().showToast(this,"No area tag found or connectivity issues");
        }else if (InternetUtil.isConnected(this)) {
            startActivity(new Intent(this, AddAreaTagActivity.class));
        } else {
            Toast.makeText(this, "You are Offline", Toast.LENGTH_LONG).show();
        }
    }

    public void onClickUserTags(View v) {
        // The stored JSON and the in-memory list are both cleared first, so a failed query leaves
        // no users from an earlier run.
        PrefManager.getInstance().remove("UsersNotRfid");
        if (listUserNotRfId.size() > 0) {
            listUserNotRfId.clear();
        }
        if (InternetUtil.isConnected(this)) {
            CustomThread.getInstance().startThread(() -> {
                Connection connection = null;
                try {
                    connection = DbConnectionFactory.openTenantConnectionFromPreferences();
                    if (connection != null) {
                        // enabled users of this site that have no RFID yet
                        String searchQuery = "select distinct on (u.full_name) u.full_name,u.user_id, u.user_name,  " +
                                "u.rfid, u.pin, u.updated_dtm  from user_v u, site_permission_v p where " +
                                "p.site_code='" + PrefManager.getInstance().getString("userCode", "") + "' and (p.user_id=u.user_id  and " +
                                "u.full_name<>'Administrator' AND u.full_name<>'Sys / Administrator') AND u.rfid IS NULL and " +
                                "u.is_enabled=true ORDER BY u.full_name;";


                        // DISTINCT ON (u.full_name) keeps one row per full name, so users who
                        // share a name appear once, and the two administrator names are left out.
                        Statement st = connection.createStatement();
                        ResultSetWrapper rsw = new ResultSetWrapper(st.executeQuery(searchQuery));
                        while (rsw.next()) {
                            // Columns are read by position: full_name, user_id, user_name, rfid,
                            // pin as an int, then updated_dtm; the false and the empty string are
                            // fixed values, not columns.
                            listUserNotRfId.add(new UserObject(rsw.readString(1), rsw.readInt(2), false,
                                    "", rsw.readString(3), rsw.readString(4),rsw.readInt(5),rsw.readString(6)));
                        }
                        st.close();
                        DbConnectionFactory.closeConnection(connection);
                        Gson gson = new Gson();
                        String json_two = gson.toJson(listUserNotRfId);
                        // The list is serialised with Gson and stored under the key removed at the
                        // start, before the next screen is started.
                        PrefManager.getInstance().putString("UsersNotRfid", json_two);
                        startActivity(new Intent(this, AddUserTagActivity.class));
                    }
                } catch (SQLException exc) {
                    // On failure no screen opens, and only a log entry records the message.
                    LogUtils.error("Exception is ", String.valueOf(exc.getMessage()));
                    DbConnectionFactory.closeConnection(connection);
                }
            });
        } else {
            Toast.makeText(this, "You are Offline", Toast.LENGTH_LONG).show();
        }

    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getValue());

        if (oldNewValue == 1 || oldNewValue == -2) {
            setContentView(R.layout.activity_add_tag_entrance_page_old);
        } else {
            setContentView(R.layout.activity_add_tag_entrance_page);
        }

        // Replaces the current thread's StrictMode policy with one that permits every operation,
        // so disk or network work on the UI thread is not flagged.
        StrictMode.ThreadPolicy policy =
                new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        listUserNotRfId = new ArrayList<>();
        listAreaNotRfId = new ArrayList<>();
        topImage = (ImageView) findViewById(com.quadarix.app.R.id.pa_image);
        subTitle = (TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle1 = (TextView) findViewById(com.quadarix.app.R.id.subtitle2);
        topImage.setImageResource(R.drawable.live_view);
        subTitle.setText("Add Tags");
        subTitle1.setText("Select an Option");
        userName = (TextView) findViewById(com.quadarix.app.R.id.user);
        // Shows the "UserSet" preference, or "User" when it is not set.
        userName.setText(PrefManager.getInstance().getString("UserSet", "User"));


    }

}
