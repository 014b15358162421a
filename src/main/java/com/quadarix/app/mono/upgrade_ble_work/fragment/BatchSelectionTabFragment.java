/*
 * Lets the user choose a batch number for the task picked in the task list. It shows Open and
 * Close tabs backed by BatchPageAdapter and a single entry button, whose kind depends on the
 * SwitchBatchSetting preference. The manual button opens a dialog for typing a batch number, and
 * the automatic button skips that step. Both paths write process, category and mode flags into
 * PrefManager. They then replace this screen with ProductTabFragment when the task has a category
 * name, or with CategoryFragment when it does not.
 */
package com.quadarix.app.mono.upgrade_ble_work.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.BatchPageAdapter;
import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter;
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;
import com.quadarix.app.mono.upgrade_ble_work.utility.Utils;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.ExternalTabSelectedListener;

public class BatchSelectionTabFragment extends BaseFragment {

    public Button manually;
    public Button automatic;

    public TextView username;
    public ImageView topImage;
    public TextView subtitle1;
    public TextView subtitle2;

    /**
     * Taken from the static ListaTaskAdapter.object in onCreateView; both click paths read its
     * process and category from it.
     */
    public TaskAndInstructionObject object;
    public static ProductObject productObject;

    /**
     * Created in onCreateView with the add_batch_dialog layout; showBatchDialog looks views up in
     * it, so it must run after setContentView.
     */
    public Dialog dialog = null;


    public static BatchSelectionTabFragment newInstance() {
        BatchSelectionTabFragment fragment = new BatchSelectionTabFragment();
        return fragment;
    }



    /**
     * Binds the dialog's button, title and text field and sets the button's handler, without
     * showing the dialog. An empty entry only shows a toast and leaves the dialog open. Otherwise
     * the text is stored as Batch, and a task with a category name opens ProductTabFragment with
     * NewBatchNumber true and AutomaticBatch false. A task with an empty category name opens
     * CategoryFragment with only Batch, FromExistingBatch and possibly ProcessName written.
     */
    public void showBatchDialog() {
        Button btn = dialog.findViewById(R.id.button_add);
        TextView tv = dialog.findViewById(R.id.title_notification);
        EditText et = dialog.findViewById(R.id.batch_toadd);

        btn.setText(R.string.add_batch_number);
        tv.setText(R.string.enter_batch_number);
        btn.setOnClickListener(view -> {
            if (!et.getText().toString().equals("")) {

                PrefManager.getInstance().setString("Batch", et.getText().toString());
                PrefManager.getInstance().setBoolean("FromExistingBatch", false);
                // ProcessName is written only when the task has a process, so an empty process
                // leaves any earlier stored value in place.
                if (!object.getProcess().equals("")) {
                    PrefManager.getInstance().setString("ProcessName", object.getProcess());
                }

                if (!object.getCategoryName().equals("")) {
                    PrefManager.getInstance().setInt("CategoryId", object.getCategoryId());
                    PrefManager.getInstance().setBoolean("FromTaskSchedule", true);
                    PrefManager.getInstance().setBoolean(Constants.PROBE_LIST, false);
                    PrefManager.getInstance().setBoolean("AutomaticBatch", false);
                    PrefManager.getInstance().setBoolean("SingleProbeTask", false);
                    PrefManager.getInstance().setBoolean("ScanningProbe", false);
                    PrefManager.getInstance().setBoolean("Manually", false);
                    PrefManager.getInstance().setBoolean("NewBatchNumber", true);

                    Utils.replaceFragment(mActivity, ProductTabFragment.newInstance(), true);

                } else {
                    Utils.replaceFragment(mActivity, CategoryFragment.newInstance(), true);
                }

                // Dismissal happens only on the non-empty path, after the replace call has been
                // issued.
                dialog.dismiss();
            } else {
                Toast.makeText(mActivity, "Empty batch number is not allowed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Page swipes select the matching tab through TabLayoutOnPageChangeListener, and tab
     * selections go to ExternalTabSelectedListener, which is given the pager.
     */
    public void linkPagerWithTabs(ViewPager viewPager, TabLayout tabLayout) {
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new ExternalTabSelectedListener(viewPager));
    }

    /**
     * Nothing to do here; onCreateView does all the setup.
     */
    @Override
    protected void initData() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // This local hides the inherited mView field; the field is still set later by
        // BaseFragment.onViewCreated from the returned view.
        View mView = inflater.inflate(R.layout.activity_batch_selection_tab, container, false);
        // These header ids come from com.quadarix.app.R, while the other views use this module's
        // R.
        username = (TextView) mView.findViewById(com.quadarix.app.R.id.user);

        topImage = (ImageView) mView.findViewById(com.quadarix.app.R.id.pa_image);
        topImage.setImageResource(R.drawable.cookcool);

        subtitle1 = (TextView) mView.findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = (TextView) mView.findViewById(com.quadarix.app.R.id.subtitle2);


        subtitle1.setText(R.string.todays_task);
        subtitle2.setText(R.string.select_a_batch_number);



        manually = mView.findViewById(R.id.batch_manually);
        automatic = mView.findViewById(R.id.automatically_batch);

        object = ListaTaskAdapter.object;
        dialog = new Dialog(requireContext());



        // True shows only the manual button, and false or unset shows only the automatic one, so
        // exactly one entry path is visible.
        if (PrefManager.getInstance().getBooleanWithDefault("SwitchBatchSetting", false)) {
            manually.setVisibility(View.VISIBLE);
            automatic.setVisibility(View.GONE);
        } else {
            manually.setVisibility(View.GONE);
            automatic.setVisibility(View.VISIBLE);
        }

        username.setText(PrefManager.getInstance().getUserSet());

        // The no-title feature is requested before setContentView, the order Dialog requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_batch_dialog);

        TabLayout tabLayout = mView.findViewById(R.id.tab_layout);
        TabLayout.Tab openTabLayout = tabLayout.newTab();
        // Both tabs are added before the adapter is built, so tabLayout.getTabCount() passes 2 to
        // BatchPageAdapter.
        openTabLayout.setText(ExtensionsKt.getResourceString(mActivity, R.string.activity_batch_selection_tab_open));
        tabLayout.addTab(openTabLayout);

        TabLayout.Tab closeTabLayout = tabLayout.newTab();
        closeTabLayout.setText(ExtensionsKt.getResourceString(mActivity, R.string.activity_batch_selection_tab_close));
        tabLayout.addTab(closeTabLayout);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = (ViewPager) mView.findViewById(R.id.pager);
        final BatchPageAdapter adapter = new BatchPageAdapter(getChildFragmentManager(), tabLayout.getTabCount(), mActivity);
        viewPager.setAdapter(adapter);

        linkPagerWithTabs(viewPager, tabLayout);


        manually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press binds the dialog's click handler again before the dialog is created
                // and shown.
                showBatchDialog();
                dialog.create();
                dialog.show();
            }
        });

        automatic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the manual path, no Batch string is written. AutomaticBatch true marks
                // the automatic choice, and for a task with a category NewBatchNumber is set
                // false.
                PrefManager.getInstance().setBoolean("FromExistingBatch", false);
                PrefManager.getInstance().setBoolean("AutomaticBatch", true);

                if (!object.getProcess().equals("")) {
                    PrefManager.getInstance().setString("ProcessName", object.getProcess());
                }

                if (!object.getCategoryName().equals("")) {
                    PrefManager.getInstance().setInt("CategoryId", object.getCategoryId());
                    PrefManager.getInstance().setBoolean("FromTaskSchedule", true);
                    PrefManager.getInstance().setBoolean(Constants.PROBE_LIST, false);
                    PrefManager.getInstance().setBoolean("SingleProbeTask", false);
                    PrefManager.getInstance().setBoolean("ScanningProbe", false);
                    PrefManager.getInstance().setBoolean("Manually", false);
                    PrefManager.getInstance().setBoolean("NewBatchNumber", false);
                    Utils.replaceFragment(mActivity, ProductTabFragment.newInstance(), true);
                } else {
                    // Without a category name, only FromExistingBatch, AutomaticBatch and possibly
                    // ProcessName are written before CategoryFragment opens.
                    Utils.replaceFragment(mActivity, CategoryFragment.newInstance(), true);
                }

            }
        });
        return mView;
    }
}
