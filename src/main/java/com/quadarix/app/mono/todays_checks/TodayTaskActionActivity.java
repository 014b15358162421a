/*
 * Shows one scheduled task, or a prompt to confirm a whole group of tasks, and sends the user's
 * answer on to the next screen. onCreate picks a layout from the "OldNewConfig" preference, finds
 * the views, fills them through populateTaskView, and then binds the link, positive and negative
 * buttons. State passes mostly through PrefManager keys, through static lists on BaseTaskService,
 * and through the task object taken from ListaTaskAdapter. The click handlers write flags such as
 * "TaskSuccess", "TaskProbe", "BatchOrNotBatch" and "ProcessName" before starting the next screen.
 * The positive button on H or B tasks goes through probe selection and then batch or product
 * routing; other task types open a value screen or go straight to SummaryTask.
 */
package com.quadarix.app.mono.todays_checks;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.BluetoothScanService;
import com.quadarix.app.mono.cooking_and_chilling.BatchSelectionTab;
import com.quadarix.app.mono.cooking_and_chilling.CategoryActivity;
import com.quadarix.app.mono.cooking_and_chilling.NoContactProbe;
import com.quadarix.app.mono.cooking_and_chilling.ProbeObject;
import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.cooking_and_chilling.ProductTab;
import com.quadarix.app.mono.cooking_and_chilling.TemperatureActivity;
import com.quadarix.app.mono.db.dbstore.ProductBatchObject;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.ui.PowerConnectionReceiver;
import com.quadarix.app.mono.main.utility.InternetUtil;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.upgrade_ble_work.activities.NewScanNfcProbe;
import com.quadarix.app.mono.upgrade_ble_work.activities.ProbeListActivity;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewProbeListAdapter;
import com.quadarix.app.mono.utils.Constants;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.FileUtil;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.OpenBrowser;
import com.quadarix.app.mono.utils.TypefaceUtil;
import com.rajat.pdfviewer.PdfViewerActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TodayTaskActionActivity extends BaseActivity {
	    /**
	     * positive and negative are found as button3 and button4. Their labels and visibility
	     * depend on the mode: the group branch of populateTaskView sets them for a group of tasks,
	     * and configureButtons sets them for a single task.
	     */
	    Button positive, negative, viewUrl;
        /**
         * Snapshot of BaseTaskService.productBatchRS, searched by selectBatch. It is assigned only
         * in the single-task branch of populateTaskView.
         */
        List<ProductBatchObject> listBacthObjects;
        /**
         * Holds the actions from BaseTaskService.taskActionRS whose id equals the current task's
         * id. updateActionFlags reads this list to set the action flags.
         */
        ArrayList<ActionTask> listTaskAction;
	    private Toast toast;
        String instruction = "";
        int taskId = 0;
	    TextView description, procedure, documents, instr;
	    ImageView topImage;
		TextView username, subtitle1, subtitle2;
		String siteCode = "";
		/**
		 * Holds the "OldNewConfig" preference, which is -1 when the key is unset. Only 1 or -2
		 * select the old layout.
		 */
		int oldNewValue=0;

		StringBuilder sb;
		/**
		 * contPositive counts positive linked actions in updateActionFlags. It is a field, so its
		 * value carries over between clicks on the same screen.
		 */
		int contNegative =0;
		int contPositive=0;
		/**
		 * The single task being shown, read from ListaTaskAdapter.getObject(). It stays null in
		 * the group branch, where every handler takes the "TasksChecked" path before reading it.
		 */
		TaskAndInstructionObject object = null;
	    /**
	     * Both fields are static, so the product and batch chosen by selectProduct and selectBatch
	     * are shared by all instances and outlive this activity.
	     */
	    public static ProductObject productObject;
	    public static ProductBatchObject productBatchObject;
	    /**
	     * Registered in onResume and unregistered in onPause, so it receives power events only
	     * while this screen is in the foreground.
	     */
	    PowerConnectionReceiver powerConnectionReceiver;

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);
			// 1 or -2 chooses the old layout. Any other value, including the unset default of -1,
			// chooses the new one.
			if(oldNewValue == 1 || oldNewValue == -2) {
				setContentView(R.layout.activity_today_task_action_old);
			} else {
				setContentView(R.layout.activity_today_task_action);
			}
			powerConnectionReceiver = new PowerConnectionReceiver();

			siteCode = PrefManager.getInstance().getStringWithDefault("userCode","");
			// These header views are looked up through com.quadarix.app.R rather than this
			// module's R.
			username = findViewById(com.quadarix.app.R.id.user);
			subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
			subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);
			topImage = findViewById(com.quadarix.app.R.id.pa_image);
			documents = findViewById(R.id.documents);

			// Clears "TaskActionToShow" and "ProcessName" and resets "TaskValueType" to false.
			// This stops values from an earlier task from carrying over; openTaskValueScreen sets
			// "TaskValueType" to true again when a category is attached.
			PrefManager.getInstance().remove("TaskActionToShow");
	        PrefManager.getInstance().remove("ProcessName");
	        PrefManager.getInstance().putBoolean("TaskValueType",false);
			Typeface typeface = TypefaceUtil.getSourceSansTypeface(this);

			username.setTypeface(typeface);
			subtitle2.setTypeface(typeface);
			subtitle1.setTypeface(typeface);
			subtitle1.setText(R.string.activity_procedure_subtitle1_text);
			subtitle2.setText(ExtensionsKt.getResourceString(this, R.string.activity_task_action_subtitle2_text));

			listTaskAction = new ArrayList<>();
			listTaskAction.clear();
			viewUrl = findViewById(R.id.viewurl);
			username.setText(PrefManager.getInstance().getStringWithDefault("UserSet", "User"));
			LogUtils.log("user code " + PrefManager.getInstance().getInt("userId", 0));
			taskId = getIntent().getIntExtra("TaskId", 0);

			instr = findViewById(R.id.instruction);
			instr.setTypeface(typeface);

			// Lets long instruction text scroll inside the TextView instead of being cut off.
			instr.setMovementMethod(new ScrollingMovementMethod());

			sb = new StringBuilder();

			description = findViewById(com.quadarix.app.R.id.title_description);
			description.setTypeface(typeface);
			procedure = findViewById(com.quadarix.app.R.id.title_procedure);

			// instruction is still empty at this point. populateTaskView replaces this text with
			// the real instruction or the group question.
			instr.setText(instruction);
			topImage.setImageResource(R.drawable.close_chk);
			positive = findViewById(R.id.button3);
			negative = findViewById(R.id.button4);
			// Must run after positive and negative are found, because both branches of
			// populateTaskView change their labels and visibility.
			populateTaskView();
			bindViewUrlButton();
			bindPositiveButton();
			bindNegativeButton();

		}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume. Each pause unregisters the receiver that the
		// matching resume registered.
		unregisterReceiver(powerConnectionReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens for charger connect and disconnect broadcasts for as long as the screen is
		// visible.
		IntentFilter chargerFilter = new IntentFilter();
		chargerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		chargerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(powerConnectionReceiver, chargerFilter);
	}

	private void updateDocumentsLink() {
		// A blank URL after trimming hides the link button and shows a notice; any other value
		// shows the button. Only single tasks reach this method.
		if(object.getUrl().trim().equals("")){
			viewUrl.setVisibility(View.GONE);
			documents.setText("No Link Available");
		} else {
			viewUrl.setVisibility(View.VISIBLE);
			documents.setText("Documents");
		}
	}

	private void populateTaskView() {
		// "TasksChecked" true means the user is confirming a whole group of tasks. Otherwise a
		// single task is shown from the adapter.
		if(PrefManager.getInstance().getBoolean("TasksChecked", false)) {
			instruction = "Have all tasks been performed as per their instructions?  Click back and select a task if you are unsure";
			description.setText(PrefManager.getInstance().getStringWithDefault("Procedure", "Group of tasks"));
			procedure.setText("");
			negative.setVisibility(View.VISIBLE);
			positive.setText("Yes");
			negative.setText("No");
			// INVISIBLE hides the link button but keeps its space in the layout, because groups
			// have no document link.
			viewUrl.setVisibility(View.INVISIBLE);
			instr.setText(instruction);
			documents.setText("Link not available for group of tasks");
		} else {
			listBacthObjects = BaseTaskService.productBatchRS.getList();

			object = ListaTaskAdapter.getObject();

			// When the adapter holds no task, the views keep their layout defaults and no buttons
			// are configured.
			if (object != null) {
				instruction = object.getInstructions();
				instr.setText(instruction);
				description.setText(object.getTaskName());
				procedure.setText(object.getProcedureName());

				configureButtons();
				saveBatchMode();

				// Keeps only the actions whose id equals the task id. For example, action ids 5, 7
				// and 5 with task id 5 add two entries.
				for (ActionTask task : BaseTaskService.taskActionRS.getList()) {
					LogUtils.log("Alex iterator: " + task.getId() + " " + object.getTaskId());
					if (task.getId() == object.getTaskId())
						listTaskAction.add(task);
				}

				updateDocumentsLink();
			}
		}
	}

	private void bindNegativeButton() {
		negative.setOnClickListener(v -> {
			// Outcome is set to failure first. Only the H/B batch branch below overrides it with
			// true.
			PrefManager.getInstance().putBoolean("TaskSuccess",false);
			if (PrefManager.getInstance().getBoolean("TasksChecked", false)) {
				PrefManager.getInstance().putBoolean("TaskProbe", false);
				startActivity(new Intent(TodayTaskActionActivity.this, SummaryTask.class));
			} else {
				// For a batch task, "Skip reading" on an H or B type counts as a success with no
				// reading. Batch tasks of other types start no screen here and simply close.
				if (!object.getBatchNumber().equals("")) {
					if (object.getTaskTypeCode().trim().equals("H") || object.getTaskTypeCode().trim().equals("B")) {
						PrefManager.getInstance().putBoolean("TaskSuccess", true);
						PrefManager.getInstance().putBoolean("SkipReading", true);
						PrefManager.getInstance().putBoolean("TaskProbe", false);
						startActivity(new Intent(TodayTaskActionActivity.this, SummaryTask.class));
					}
				} else {
					// Both branches open SummaryTask; the size check changes only what gets
					// logged.
					if(BaseTaskService.taskActionRS.size() == 0){
						LogUtils.log("Alex Action: "+BaseTaskService.taskActionRS.size());
							startActivity(new Intent(TodayTaskActionActivity.this, SummaryTask.class));
					} else {
						LogUtils.log("Alex Action listTascAction: "+listTaskAction.size());
						openSummaryTask();
					}
				}
			}
			// Runs on every path, so this screen is removed from the back stack after any negative
			// answer.
			finish();
		});
	}

	private void configureButtons() {
		// H, B and V tasks take a reading or value, so they get one action button. A batch task
		// whose task step is not 1 also offers "Skip reading". Other task types show their own
		// yes/no labels.
		if (object.getTaskTypeCode().trim().equals("H") ||
                object.getTaskTypeCode().trim().equals("B")|| object.getTaskTypeCode().trim().equals("V")) {
			if (!object.getBatchNumber().equals("")) {
				if (object.getTaskStep() != 1) {
					negative.setVisibility(View.VISIBLE);
					negative.setText("Skip reading");
				} else {
					negative.setVisibility(View.GONE);
					positive.setText(ExtensionsKt.getResourceString(this, R.string.new_task_action_button3_text));
				}
			} else {
				negative.setVisibility(View.GONE);
				positive.setText(ExtensionsKt.getResourceString(this, R.string.new_task_action_button3_text));
			}
		} else {
			negative.setVisibility(View.VISIBLE);
			// Non-reading tasks use their own outcome texts, trimmed, as the button labels.
			positive.setText(object.getOutcome().trim());
			negative.setText(object.getNegativeOutcome().trim());
		}
	}

	private void bindPositiveButton() {
		positive.setOnClickListener(v -> {
			// In group mode, "Yes" records success and goes straight to the summary.
			if (PrefManager.getInstance().getBoolean("TasksChecked", false)) {
				PrefManager.getInstance().putBoolean("TaskProbe", false);
				PrefManager.getInstance().putBoolean("TaskSuccess", true);
				startActivity(new Intent(TodayTaskActionActivity.this, SummaryTask.class));
				finish();
			} else if (object.getTaskTypeCode() != null) {
				if (object.getTaskTypeCode().trim().equals("H") ||
                        object.getTaskTypeCode().trim().equals("B")) {
					// Sets the action flags before the probe screens open, so those screens see
					// flags for this task.
					updateActionFlags();
					openProbeScreen();
				} else {
					completeTask();
				}
			} else {
				showToast("Task Type Code empty!!");
			}
		});
	}

	private void completeTask() {
		// A V task moves on to value entry. Every other type is recorded as a success straight
		// away.
		if (object.getTaskTypeCode().trim().equals("V")) {
			PrefManager.getInstance().putBoolean("TaskProbe", false);
			openTaskValueScreen();
			finish();
		} else {
			PrefManager.getInstance().putBoolean("TaskProbe", false);
			PrefManager.getInstance().putBoolean("TaskSuccess", true);
			finishToSummaryTask();
		}
	}

	private void openTaskValueScreen() {
		// With a category attached, the category is saved. The value screen then opens directly if
		// a product is also attached; otherwise ProductTab opens so the user can pick a product.
		if (!object.getCategoryName().equals("")) {
			PrefManager.getInstance().putBoolean("TaskValueType", true);
			PrefManager.getInstance().putInt("CategoryId", object.getCategoryId());
			PrefManager.getInstance().putString("CategoryName", object.getCategoryName());
			if (!object.getProductName().equals("")) {
				PrefManager.getInstance().putString("TaskValueProductName", object.getProductName());
				PrefManager.getInstance().putInt("TaskValueProductId", object.getProductId());
				startActivity(new Intent(TodayTaskActionActivity.this, TaskValueActivity.class));
			} else {
				startActivity(new Intent(TodayTaskActionActivity.this, ProductTab.class));
			}
		} else {
			// Without a category, the category and product keys are cleared, so TaskValueActivity
			// does not reuse an earlier task's selection.
			PrefManager.getInstance().remove("CategoryId");
			PrefManager.getInstance().putString("CategoryName", "");
			PrefManager.getInstance().putString("TaskValueProductName", "");
			PrefManager.getInstance().putInt("TaskValueProductId", 0);
			startActivity(new Intent(TodayTaskActionActivity.this, TaskValueActivity.class));
		}
	}

	private void finishToSummaryTask() {
		startActivity(new Intent(TodayTaskActionActivity.this, SummaryTask.class));
		finish();
	}

	private void updateActionFlags() {
			// "ActionForTask" and "Positive" are true only when at least one linked action is
			// positive.
			PrefManager.getInstance().putBoolean("Positive", false);
			if (listTaskAction.size()== 0) {
				PrefManager.getInstance().putBoolean("ActionForTask", false);
				LogUtils.log("Alex ActionTest: " + listTaskAction.size());
 			} else {
				// contPositive only grows while it is below 1, so counting stops after the first
				// positive action. Starting from 0, three positive actions still leave it at 1.
				for (int j = 0; j < listTaskAction.size(); j++) {
					if (contPositive < 1 ) {
						if (listTaskAction.get(j).isPositive()) {
							contPositive++;
						}
					}
				}
				LogUtils.log("Alex ActionTestPositive: " + contPositive);
				if (contPositive == 0) {
					PrefManager.getInstance().putBoolean("ActionForTask", false);
				} else {
					PrefManager.getInstance().putBoolean("ActionForTask", true);
					PrefManager.getInstance().putBoolean("Positive", true);
				}
			}
	}

	private void openProbeScreen() {
		// If "StillConnected" is true, probe setup is skipped and the category screen opens
		// directly.
		if (PrefManager.getInstance().getBoolean("StillConnected", false)) {
			startActivity(new Intent(TodayTaskActionActivity.this, CategoryActivity.class));
		} else {
			List<ProbeObject> listHand = BaseTaskService.handprobeRS.getList();
			List<ProbeObject> listNoContact = BaseTaskService.handprobeNonContactRS.getList();

			// Resets the flags for other entry points so the probe screens treat this as a task
			// reading. This method is reached only for H or B tasks, so "BatchProbe" ends up true
			// only for B.
			PrefManager.getInstance().putInt("ContBatch", 1);
			PrefManager.getInstance().putBoolean("FromDeliveries", false);
			PrefManager.getInstance().putBoolean("DeliveriesProbe", false);
			PrefManager.getInstance().putBoolean("FromAllergens", false);
			PrefManager.getInstance().putBoolean("FridgeProbe", false);
			PrefManager.getInstance().putBoolean("BatchProbe", !(object.getTaskTypeCode().trim().equals("H")));

			PrefManager.getInstance().putBoolean("TaskProbe", true);
			PrefManager.getInstance().putBoolean("Selected", false);

			// When exactly one probe exists across both lists, it is chosen automatically and its
			// address, number, name and type are stored. With zero or several probes, the user
			// picks one through the NFC scan screen or the probe list.
			if (listHand.size() == 1 && listNoContact.size() == 0) {
				PrefManager.getInstance().putString("BleSet", listHand.get(0).getBtAddress());
				PrefManager.getInstance().putInt("handprobe_no", listHand.get(0).getHandprobeNo());
				PrefManager.getInstance().putString("handprobe_name", listHand.get(0).getName());
				PrefManager.getInstance().putString("TypeProbe", listHand.get(0).getTypeCode());
				routeAfterProbeSelection();
			} else if(listHand.size() == 0 && listNoContact.size() == 1) {
				PrefManager.getInstance().putString("BleSet", listNoContact.get(0).getBtAddress());
				PrefManager.getInstance().putInt("handprobe_no", listNoContact.get(0).getHandprobeNo());
				PrefManager.getInstance().putString("handprobe_name", listNoContact.get(0).getName());
				PrefManager.getInstance().putString("TypeProbe", listNoContact.get(0).getTypeCode());
				routeAfterProbeSelection();
			} else {
				if(PrefManager.getInstance().getBoolean("ScanNfcActivated", false))
					startActivity(new Intent(TodayTaskActionActivity.this, NewScanNfcProbe.class));
				else
					startActivity(new Intent(TodayTaskActionActivity.this, ProbeListActivity.class));
			}
		}
	}

	private void routeAfterProbeSelection() {
		// "BatchOrNotBatch" is written by saveBatchMode: "Batch" for B tasks and "NotBatch" for H
		// tasks.
		if (PrefManager.getInstance().getStringWithDefault("BatchOrNotBatch", "").equals("Batch")) {
			// A batch task with no batch number and a step other than 1 starts a new automatic
			// batch through BatchSelectionTab.
			if (object.getBatchNumber().equals("") && object.getTaskStep() != 1) {
				PrefManager.getInstance().putBoolean("FromExistingBatch", false);
				PrefManager.getInstance().putBoolean("AutomaticBatch", true);
				if (!object.getProcessName().equals(""))
					PrefManager.getInstance().putString("ProcessName", object.getProcessName());
				startService(new Intent(this, BluetoothScanService.class));
				startActivity(new Intent(TodayTaskActionActivity.this, BatchSelectionTab.class));
			} else {
				// Step 1 also uses an automatic batch, but it routes through the task's category
				// and product instead of batch selection.
				if (object.getTaskStep() == 1) {
					PrefManager.getInstance().putBoolean("FromExistingBatch", false);
					PrefManager.getInstance().putBoolean("AutomaticBatch", true);
					if (!object.getProcessName().equals(""))
						PrefManager.getInstance().putString("ProcessName", object.getProcessName());
					openNextTaskScreen();
				} else {
					if (!object.getBatchNumber().equals("")) {
						// selectBatch looks up the task's existing batch and stores its number and
						// category. The flags below mark this as a task sequence rather than a
						// single-probe task.
						selectBatch(object.getBatchNumber());
						if (!object.getProcessName().equals(""))
							PrefManager.getInstance().putString("ProcessName", object.getProcessName());
						PrefManager.getInstance().putBoolean("FromTaskSchedule", true);
						PrefManager.getInstance().putBoolean("FromTaskScheduleProduct", true);
						PrefManager.getInstance().putBoolean(Constants.PROBE_LIST, false);
						PrefManager.getInstance().putBoolean("Manually", false);
						PrefManager.getInstance().putBoolean("SingleProbeTask", false);
						PrefManager.getInstance().putBoolean("TaskSequence", true);
						PrefManager.getInstance().putBoolean("ScanningProbe", false);
						PrefManager.getInstance().putBoolean("NewBatchNumber", false);
						// "TypeProbe" holds the chosen probe's type code, written in
						// openProbeScreen or by the probe picker. A code containing "N" opens the
						// no-contact reading screen; any other code opens the temperature screen.
						if (PrefManager.getInstance().getString("TypeProbe").contains("N")) {
							startActivity(new Intent(TodayTaskActionActivity.this, NoContactProbe.class));
						} else {
							startActivity(new Intent(TodayTaskActionActivity.this, TemperatureActivity.class));
						}
					} else {
						if (!object.getProcessName().equals(""))
							PrefManager.getInstance().putString("ProcessName", object.getProcessName());
						openNextTaskScreen();
					}
				}
			}
		} else {
			if (!object.getProcessName().equals(""))
				PrefManager.getInstance().putString("ProcessName", object.getProcessName());
			// Non-batch tasks start the Bluetooth scan service and then route by the task's
			// category and product.
			startService(new Intent(this, BluetoothScanService.class));
			openNextTaskScreen();
		}
	}

	private void saveBatchMode() {
		// Only H and B write "BatchOrNotBatch". For other types the key keeps whatever value it
		// already had.
		if (object.getTaskTypeCode().trim().equals("H")) {
			PrefManager.getInstance().putString("BatchOrNotBatch", "NotBatch");
		} else if (object.getTaskTypeCode().trim().equals("B")) {
			PrefManager.getInstance().putString("BatchOrNotBatch", "Batch");
		}
	}

	private void openNextTaskScreen() {
		// A category and a product both present lead to a single-probe task for that product. A
		// category alone opens ProductTab, and no category opens CategoryActivity.
		if(!object.getCategoryName().equals("")){
			PrefManager.getInstance().putInt("CategoryId", object.getCategoryId());
			if(!object.getProductName().equals("")){
				PrefManager.getInstance().putBoolean("FromTaskSchedule", true);
				PrefManager.getInstance().putBoolean("FromTaskScheduleProduct", true);
				PrefManager.getInstance().putBoolean(Constants.PROBE_LIST, false);
				PrefManager.getInstance().putBoolean("Manually", false);
				// SingleProbeTask true with TaskSequence false is the opposite of what the
				// existing-batch path in routeAfterProbeSelection sets.
				PrefManager.getInstance().putBoolean("SingleProbeTask", true);
				PrefManager.getInstance().putBoolean("ScanningProbe", false);
				PrefManager.getInstance().putBoolean("NewBatchNumber", false);
				PrefManager.getInstance().putBoolean("TaskSequence", false);
				selectProduct(object.getProductId());
			} else {
				startActivity(new Intent(TodayTaskActionActivity.this, ProductTab.class));
			}
		} else {
			startActivity(new Intent(TodayTaskActionActivity.this, CategoryActivity.class));
		}
	}

	private void openSummaryTask() {
            	startActivity(new Intent(TodayTaskActionActivity.this, SummaryTask.class));
	}

	private void bindViewUrlButton() {
		// A link opens only when the URL is non-blank and the device is online. The URL is stored
		// under "TaskUrl" for openTaskUrl to read.
		viewUrl.setOnClickListener(v -> {
			LogUtils.log("Hyperlink " + object.getUrl());
			if(!object.getUrl().trim().equals("")) {
				if (isInternetConnected()) {
					PrefManager.getInstance().putString("TaskUrl", object.getUrl());
					openTaskUrl();
				} else {
					showToast("You are offline");
				}
			} else {
				showToast(ExtensionsKt.getResourceString(this, R.string.no_documents_attached));
			}
		});
	}

	private void openTaskUrl() {
		// When "LaunchLiveMonitor" is true, a fixed address opens in place of the task link. An
		// empty "TaskUrl" opens a different fixed address.
		if(PrefManager.getInstance().getBoolean("LaunchLiveMonitor", false)) {
			OpenBrowser.getInstance().openInChrome(TodayTaskActionActivity.this,
					"https://live.vendor.example/prime/index.php/dashboard/region/0/site/1220/live_monitoring");
		} else {
			if(PrefManager.getInstance().getStringWithDefault("TaskUrl", "").equals("")) {
				OpenBrowser.getInstance().openInChrome(TodayTaskActionActivity.this,
						"https://www.vendor.example/help-centre/");
			} else {
				String filePath = PrefManager.getInstance().getStringWithDefault("TaskUrl", "");
				String httpPrefix = "http";
				if(!filePath.contains(httpPrefix))
					filePath = httpPrefix + "://" + filePath;
				URL url = null;
				try {
					url = new URL(filePath);
				} catch (MalformedURLException e) {
					LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
					return;
				}
				// A path containing ".pdf" opens in the in-app PDF viewer, titled with the last
				// path segment; for example, "/files/guide.pdf" gives "guide.pdf". Any other path
				// opens in the browser.
				if(!url.getPath().contains(".pdf"))
					OpenBrowser.getInstance().openInChrome(TodayTaskActionActivity.this,
							filePath);
				else {
					String fileName = org.apache.commons.io.FilenameUtils.getName(url.getPath());
					String filePathPdf = filePath;
					startActivity(PdfViewerActivity.Companion.launchPdfFromUrl(TodayTaskActionActivity.this, filePathPdf, fileName, "", false));
				}
			}
		}
	}

	public boolean isInternetConnected(){
		// Shows a toast in both cases as well as returning the result, so callers do not need to
		// report the connection state themselves.
		if (InternetUtil.isConnected(this)) {
			showToast("Connected");
			return true;
		} else { 
			showToast("Internet Not Connected");
			return false;
		}
	}

	@Override
    public void onBackPressed() {
    	// Unless "SingleTask" is set, going back returns to procedure selection. In every case
    	// this screen finishes.
    	if(!PrefManager.getInstance().getBoolean("SingleTask", false))
    		startActivity(new Intent(this, TodayTaskSelectProcedureActivity.class));
    	finish();
    }

	public ProductBatchObject selectBatch(String batch){
    	// Linear scan in which the last matching batch number wins. If nothing matches, the static
    	// productBatchObject keeps its previous value.
    	for(int j=0;j<listBacthObjects.size();j++){
			if(listBacthObjects.get(j).getBatchNo().equals(batch)){
				productBatchObject = listBacthObjects.get(j);
			}
		}
    	PrefManager.getInstance().putString("Batch", productBatchObject.getBatchNo());
    	PrefManager.getInstance().putBoolean("AutomaticBatch", false);
    	PrefManager.getInstance().putString("CategoryName", productBatchObject.getCategoryName());
    	PrefManager.getInstance().putBoolean("FromExistingBatch", false);
		// Clears the static batch fields on the NFC and probe-list classes, so the batch stored
		// here is the one held in static state.
		NewScanNfcProbe.productBatchObject = null;
		NewProbeListAdapter.productBatchObject = null;
        return TodayTaskActionActivity.productBatchObject;
    }

    public void selectProduct(int id){
		// Same linear scan over all products, where the last id match wins.
		// FileUtil.openNextScreen then decides the next screen from the chosen product.
		List<ProductObject> listProductObjects = BaseTaskService.productAll.getList();
    	for(int j=0;j<listProductObjects.size();j++){
			LogUtils.log("product id "+listProductObjects.get(j).getProductId());
			if(listProductObjects.get(j).getProductId()==id){
				productObject = listProductObjects.get(j);
			}
		}
        FileUtil.openNextScreen(productObject, this);
    }
    
    /**
     * The first call fails on the null toast and builds one from msg. Later calls re-show that
     * same toast with the new text while it is off screen; a new toast with the new text is made
     * only if the check throws.
     */
    public void showToast(String msg){
    	  try {
                if(!toast.getView().isShown()) {
             	   toast.setText(msg);
             	   toast.show();
                }
              } catch (Exception e) {
            	  LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
            	  toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
           	      toast.show();
              }
    }
}
