/*
 * Shows a form for reporting a new incident, or for updating or closing an existing one, depending
 * on whether SelectIncidentAdapter.object is null when the screen opens. onCreate reads cached
 * lookup lists from BaseTaskService, sorts them and loads them into four search spinners. In
 * update mode it preselects the incident's values and locks type, area and date. Spinner listeners
 * on the UI thread store the chosen type, area and action codes in fields. The send and close
 * handlers then pass those fields, with the date label text and preference values, to server
 * functions over a tenant JDBC connection. Each server call runs through runInBackground on a
 * worker thread, and afterBackground brings control back to the UI thread to dismiss the progress
 * indicator and then either open MainActivity or show a toast.
 */
package com.quadarix.app.mono.occurrences;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.DbConnectionFactory;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.ui.PowerConnectionReceiver;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.ServiceUtil;
import com.quadarix.app.mono.main.utility.TimeUtil;
import com.quadarix.app.mono.utils.CustomThread;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.GeneralModel;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.ToastUtil;
import com.quadarix.app.mono.utils.TypefaceUtil;
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The fields below hold the screen state. The code, codeArea and actionCode fields are written by
 * spinner listeners or by prefillFromObject on the UI thread, and read later by insertIncident,
 * updateIncident and the close handler on the worker thread.
 */
public class IncidentActivity extends BaseActivity {
    ImageView topImage;
    /**
     * Holds the "OldNewConfig" preference. A value of 1 or -2 selects the old layout. Any other
     * value, including the default -1 when the preference is unset, selects the new layout.
     */
    int oldNewValue=0;
    TextView username;
    TextView subtitle2;
    TextView subtitle1;
    BaseSearchSpinner spinnerIncident;
    BaseSearchSpinner spinnerSeverity;
    BaseSearchSpinner spinnerArea;
    BaseSearchSpinner spinnerAction;
    Button sendIncident;
    Button back;
    TextView date;
    PowerConnectionReceiver powerConnectionReceiver;
    LinearLayout dateAndTime;
    List<CommentOccurrencesObject> listComment;
    List<IncidentTypeObject> listIncidentType;
    List<AreaIncidentObject> listArea;
    List<IncidentAction> listAction;
    TextView addNote;
    TextView addPicture;
    /**
     * Holds the comments whose trimmed incident date and type code match the edited incident. It
     * is filled only in update mode, and its first element is the comment that updateIncident and
     * the notes screen use.
     */
    ArrayList<CommentOccurrencesObject> listCommentFiltered;
    List<String> listaSeverity;
    LayoutInflater layoutInflater;
    LinearLayout notesLayout;
    LinearLayout cameraLayout;
    LinearLayout buttonsLayout;
    DatePickerDialog.OnDateSetListener dateSetListener;
    TimePickerDialog.OnTimeSetListener timeSetListener;
    String severityList;
    ArrayList<GeneralModel> listSeverityselected;
    ArrayList<GeneralModel> listIncidentselected;
    ArrayList<GeneralModel> listActionSelected;
    ArrayList<GeneralModel> listAreaSelected;
    ArrayAdapter<IncidentTypeObject> adapter;
    /**
     * Holds the entries last matched by name from the type and area spinners.
     */
    IncidentTypeObject objectType=null;
    AreaIncidentObject objectArea=null;
    /**
     * Holds the file-name fragment that insertIncident uses to pick pictures. In create mode it is
     * the "IncidentName" preference. In update mode it is the site code followed by the incident
     * date text.
     */
    String name="";
    /**
     * Stays empty until the area spinner or the action spinner sets it.
     */
    String actionCode="";
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Holds the incident being edited. When it is null the screen is in create mode, and the
     * report, validation and picture paths depend on that.
     */
    IncidentNewObject object;
    /**
     * Holds the incident type code. In create mode the type spinner sets it, and in update mode
     * prefillFromObject sets it.
     */
    String code="";
    String codeArea="";
    String incidentName="";
    String incidentDtm="";
    /**
     * The pattern adds milliseconds and an RFC 822 zone offset, such as +0100, after the seconds.
     * currentTimestamp uses the same pattern, so sdf can parse its output.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
    /**
     * The date and time pickers edit this calendar, which starts at the time the activity was
     * created. The pickers set only year, month, day, hour and minute, so seconds and milliseconds
     * keep their initial values.
     */
    Calendar dateTime=Calendar.getInstance();
    /**
     * Stays null until the first showToast call creates a toast.
     */
    private Toast toast;

    public static PrefManager getPrefManager() {
        return PrefManager.getInstance();
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives -1 when the preference has never been set, so the else branch and the new layout
        // are used.
        oldNewValue = getPrefManager().getInt("OldNewConfig", -1);

        if (oldNewValue == 1 || oldNewValue == -2) {
            setContentView(R.layout.activity_layout_newincident_old);
        }else{
            setContentView(R.layout.activity_layout_newincident);
        }
        // The insert, update and close calls below run on the worker thread (runInBackground).
        // This permissive thread policy lifts the platform's checks on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        incidentName=getPrefManager().getString("IncidentName","");
        // Reads the static field that the incident list fills, so this screen's mode depends on
        // what was selected before the screen opened.
        object=SelectIncidentAdapter.object;
        sendIncident =(Button) findViewById(R.id.button);
        back=(Button) findViewById(R.id.button2);
        dateAndTime=(LinearLayout) findViewById(R.id.date_time_layout);
        spinnerIncident=(BaseSearchSpinner) findViewById(R.id.spinnerincident);
        spinnerSeverity=(BaseSearchSpinner) findViewById(R.id.spinner_severity);
        spinnerArea=(BaseSearchSpinner) findViewById(R.id.area_spinner);
        spinnerAction=(BaseSearchSpinner) findViewById(R.id.action_spinner);
        // The header views are looked up through the R class of com.quadarix.app, not through this
        // module's R.
        username=(TextView) findViewById(com.quadarix.app.R.id.user);
        subtitle1=(TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2=(TextView) findViewById(com.quadarix.app.R.id.subtitle2);
        topImage=(ImageView) findViewById(com.quadarix.app.R.id.pa_image);
        addNote=(TextView) findViewById(R.id.notetext);
        addPicture=(TextView) findViewById(R.id.cameratext);
        cameraLayout=(LinearLayout) findViewById(R.id.camera_layout);
        notesLayout=(LinearLayout) findViewById(R.id.layout_notes);
        buttonsLayout=(LinearLayout) findViewById(R.id.buttons_layout);
        date=(TextView) findViewById(R.id.date);
        // The receiver is registered in onResume and unregistered in onPause.
        powerConnectionReceiver = new PowerConnectionReceiver();

        Typeface typeface = TypefaceUtil.getSourceSansTypeface(this);
        username.setTypeface(typeface);
        subtitle2.setTypeface(typeface);
        subtitle1.setTypeface(typeface);


        username.setText(getPrefManager().getString("UserSet","User"));
        subtitle1.setText(R.string.activity_layout_newincident_subtitle1_text);
        subtitle2.setText(R.string.activity_layout_newincident_subtitle2_text);
        topImage.setImageResource(R.drawable.occurrences);
        // listComment and listIncidentType are reassigned just below, so listCommentFiltered is
        // the only one of these empty lists that is kept.
        listComment=new ArrayList<>();
        listCommentFiltered=new ArrayList<>();
        listIncidentType=new ArrayList<>();
        listComment.clear();
        listCommentFiltered.clear();
        listIncidentType.clear();

        // Reads the BaseTaskService result sets directly, so they must be loaded before this
        // screen opens, or these calls fail on the first line.
        listComment = BaseTaskService.incidentCommentRS.getItems();
        listArea= BaseTaskService.areaRS.getItems();
        listAction= BaseTaskService.incidentActionRS.getItems();
        listIncidentType= BaseTaskService.incidentTypeRS.getItems();
        listaSeverity= BaseTaskService.severityRS.getItems();
        layoutInflater=LayoutInflater.from(this);

        // Here i is the hour of day, 0 to 23 because the picker is opened in 24-hour mode, and i1
        // is the minute. The label is refreshed only after the time is set.
        timeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {

                dateTime.set(Calendar.HOUR_OF_DAY,i);
                dateTime.set(Calendar.MINUTE,i1);
                updateDateDisplay();
            }
        };
        // Here i is the year, i1 is the zero-based month (0 is January) and i2 is the day. Because
        // this listener opens the time picker next, one tap on the date row sets both the date and
        // the time.
        dateSetListener=new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                dateTime.set(Calendar.YEAR,i);
                dateTime.set(Calendar.MONTH,i1);
                dateTime.set(Calendar.DAY_OF_MONTH,i2);
                showTimePicker();
            }
        };

        // In update mode updateViewForMode disables this row, so the date cannot be changed there.
        dateAndTime.setOnClickListener(view -> showDatePicker());
        // Needs object, which is read above, because it chooses the button text and locks fields
        // according to the mode.
        updateViewForMode();
        setupNotesClick();
        // Pictures are taken on another screen. insertIncident later uploads the files in the
        // app's pictures directory whose names contain name.
        cameraLayout.setOnClickListener(view -> {

            Intent intent = new Intent(IncidentActivity.this, AddDeliveryPictureActivity.class);
            startActivity(intent);
        });

        // Uses String's natural order, which is case-sensitive, so "Zeta" sorts before "alpha".
        // The spinners are built after sorting, so their display order matches. listAction.get(0)
        // is therefore the alphabetically first action, which is used as the default.
        listaSeverity.sort((s, s1) -> s.compareTo(s1));
        listIncidentType.sort((object1, object2) -> object1.getName().compareTo(object2.getName()));
        listAction.sort((action, action1) -> action.getName().compareTo(action1.getName()));

        // Each setup call gives its spinner data and attaches its listener before
        // prefillFromObject sets any preselection.
        setupIncidentTypeSpinner();

        setupSeveritySpinner();

        setupAreaSpinner();

        setupActionSpinner();




        // In create mode the label starts at the current time. In update mode it shows the
        // incident's stored date text.
        if(object==null) {
            try {
                // The label shows Date.toString() output, not the sdf pattern. Later picks replace
                // it with sdf-pattern text. Whatever the label holds is what the ::TIMESTAMPTZ
                // parameters receive.
                date.setText(sdf.parse(currentTimestamp()).toString());
            }catch (ParseException e){LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));}
        }else{
            date.setText(object.getIncidentDtm());
        }
        // Runs after all four spinners are set up, because it reads the sorted lists and writes
        // selections into the spinners.
        prefillFromObject();

        setupBackButton();

        setupSendButton();
    }

    /**
     * Runs the add calls for the incident, comment, containment action and each matching picture.
     * They share one connection and one transaction, and use the same user, area, type and
     * date-label arguments. On success the screen returns to MainActivity. On failure nothing is
     * kept and the user is told and stays on this screen.
     */
    private void insertIncident() {
        // Starts as null so that the catch and finally blocks can tell whether a connection was
        // opened.
        Connection conn = null;
        try {
            conn = DbConnectionFactory.openTenantConnectionFromPreferences();
            // Turns off auto-commit so that the incident, comment, action and file adds form one
            // transaction, committed only at the end of the try block.
            conn.setAutoCommit(false);

            String queury="SELECT incident_add(?,?,?,?::TIMESTAMPTZ,?,?);";

            try (PreparedStatement stmt = conn.prepareStatement(queury)) {

                // Uses "BLOB" as the default user code when the preference is missing. The action
                // and file calls below use an empty string as their default instead.
                stmt.setString(1,getPrefManager().getString("userCode","BLOB"));
                stmt.setString(2,codeArea);
                stmt.setString(3,code);
                stmt.setString(4,date.getText().toString());
                // get(0) has an element here, because setupSendButton starts insertIncident only
                // after checking that a severity is selected.
                stmt.setString(5, spinnerSeverity.getSelectedData().get(0).getName());
                stmt.setString(6,getPrefManager().getString("IncidentName",""));

                // A SELECT of a function returns a result set, so executeQuery is used. The
                // returned value is not read.
                stmt.executeQuery();
            }

            queury="SELECT incident_comment_add(?,?,?,?::TIMESTAMPTZ,?);";

            try (PreparedStatement stmt = conn.prepareStatement(queury)) {

                stmt.setString(1,getPrefManager().getString("userCode","BLOB"));
                stmt.setString(2,codeArea);
                stmt.setString(3,code);
                stmt.setString(4,date.getText().toString());
                // Takes the note text from the "NotesToSave" preference, or an empty string when
                // none was saved.
                stmt.setString(5,getPrefManager().getString("NotesToSave",""));

                stmt.executeQuery();
            }

            // The sixth argument is a fixed empty string literal, so only five parameters are
            // bound.
            queury="SELECT incident_containment_action_add(?,?,?,?::TIMESTAMPTZ,?,'');";

            try (PreparedStatement stmt = conn.prepareStatement(queury)) {

                stmt.setString(1,getPrefManager().getString("userCode",""));
                stmt.setString(2,codeArea);
                stmt.setString(3,code);
                stmt.setString(4,date.getText().toString());
                // actionCode holds the code of the action the spinner shows: the first action after
                // each area selection, until the user picks another.
                stmt.setString(5,actionCode);

                stmt.executeQuery();
            }




            // Uses the app-specific pictures directory on external storage, where the picture
            // screen's files are expected.
            File picturesDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            for (File file : picturesDirectory.listFiles()) {
                if(file.isFile()){
                    // String.contains("") is true, so an empty name matches every file in the
                    // directory. This method runs only in create mode, so the object check holds
                    // here.
                    if (file.getName().contains(name) && object == null) {
                        LogUtils.log(file.getName());
                        // Decodes the whole file into a bitmap. encodeBitmap then compresses it
                        // again and recycles it.
                        Bitmap bitmapImage = BitmapFactory.decodeFile(picturesDirectory + "/" + file.getName());


                        // File type, kind and title are fixed literals, and only the encoded image
                        // text is bound as the fifth parameter.
                        queury="SELECT incident_file_add(?,?,?,?::TIMESTAMPTZ,'JPG','picture','phototest',?);";

                        try (PreparedStatement stmt = conn.prepareStatement(queury)) {

                            stmt.setString(1,getPrefManager().getString("userCode",""));
                            stmt.setString(2,codeArea);
                            stmt.setString(3,code);
                            stmt.setString(4,date.getText().toString());
                            stmt.setString(5,encodeBitmap(bitmapImage));

                            stmt.executeQuery();
                        }
                    }

                }
            }

            // The cache is invalidated only after a successful commit, so later reads fetch the
            // new incident instead of stale lists.
            conn.commit();
            BaseTaskService.invalidateIncidentCaches();

        } catch (SQLException e) {
            // The rollback discards every add in this transaction, and an error during rollback is
            // ignored. The return skips navigation, so the user stays on this screen with the form
            // intact.
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            try {
                if (conn != null) conn.rollback();
            } catch (SQLException ignored) {
            }
            afterBackground(() -> ToastUtil.getInstance().showToast(IncidentActivity.this, "The incident could not be reported"));
            return;
        } finally {
            // Runs on every path, including the early return, so the connection is always closed
            // once it has been opened.
            try {
                if (conn != null) conn.close();
            } catch (SQLException e) {
            }
        }
        afterBackground(this::goToMainActivity);
    }

    // Hex-encodes the bytes as bytea hex text, prefixed with "\x".
    public String bytesToHexPath(byte[] bytes) {
        // Example: the bytes 0x0A and 0xFF. Masking gives 10 and 255 (0xFF masks the sign, so -1
        // becomes 255). 10 is below 0x10, so a "0" is added before "a", and 255 gives "ff". The
        // result is "\x0aff".
        StringBuilder result = new StringBuilder();
        for (byte bb : bytes) {
            int v = (int) bb & 0xFF;
            if (v < 0x10) {
                result.append("0");
            }
            result.append(Integer.toHexString(v));
        }
        return "\\x" + result.toString();
    }

    /**
     * Creates a new formatter each call, so it uses the default time zone and locale in force at
     * that moment. The output has the same pattern as sdf, which lets onCreate parse it back.
     */
    public String currentTimestamp() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        Date today = new Date();
        String output = fmt.format(today);
        return output;
    }

    /**
     * Re-encodes the bitmap as JPEG at quality 50 and returns the "\x"-prefixed hex text. The
     * bitmap is recycled, so callers must not use it afterwards.
     */
    public String encodeBitmap(Bitmap bmp) {
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // Quality 50 is applied whatever the source file's quality was, so the uploaded bytes
        // differ from the file on disk.
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayBitmapStream);
        byte[] byteArray = byteArrayBitmapStream.toByteArray();
        bmp.recycle();
        String path=bytesToHexPath(byteArray);
        LogUtils.log(path);

        return path;
    }

    /**
     * Sends the type, area, severity and note changes for the edited incident. It does not call
     * setAutoCommit(false), so each function call commits on its own. Like insertIncident, it
     * returns to MainActivity on success and leaves a toast on failure.
     */
    private void updateIncident() {
        Connection conn = null;
        try {
            conn = DbConnectionFactory.openTenantConnectionFromPreferences();

            String queury="SELECT incident_mod(?,?,?,?,?,?,?);";

            try (PreparedStatement stmt = conn.prepareStatement(queury)) {

                stmt.setString(1,getPrefManager().getString("userCode","BLOB"));
                stmt.setString(2,codeArea);
                stmt.setString(3,code);
                // Identifies the row by the incident's stored date text and its last update time,
                // both taken from the object and not from the form.
                stmt.setString(4,object.getIncidentDtm());
                stmt.setString(5,object.getUpdatedDtm());
                stmt.setString(6, spinnerSeverity.getSelectedData().get(0).getName());//severity
                // Sends the incident's existing summary, so the name is not editable here.
                stmt.setString(7,object.getSummary());//name

                stmt.executeQuery();
            }

            queury="SELECT incident_comment_mod(?,?,?,?,?,?,?);";

            if (!listCommentFiltered.isEmpty()) {
                try (PreparedStatement stmt = conn.prepareStatement(queury)) {

                    stmt.setString(1,getPrefManager().getString("userCode","BLOB"));
                    stmt.setString(2,codeArea);
                    stmt.setString(3,code);
                    stmt.setString(4,object.getIncidentDtm());
                    // Runs only when prefillFromObject matched at least one comment, so get(0)
                    // has an element.
                    stmt.setInt(5,listCommentFiltered.get(0).getCommentNo());
                    stmt.setString(6,listCommentFiltered.get(0).getUpdatedDtm());
                    stmt.setString(7,getPrefManager().getString("NotesToSave",""));

                    stmt.executeQuery();
                }
            }

            BaseTaskService.invalidateIncidentCaches();
            // Shows "Updated" on the UI thread before afterBackground moves on to MainActivity.
            runOnUiThread(() -> showToast("Updated"));

        } catch (SQLException e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            afterBackground(() -> ToastUtil.getInstance().showToast(IncidentActivity.this, "The incident could not be updated"));
            return;
        } finally {
            try {
                if (conn != null) conn.close();
            } catch (SQLException e) {
                LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            }
        }

        afterBackground(this::goToMainActivity);
    }

    /**
     * Matches comments by trimmed date text and type code, so extra spaces on either side do not
     * prevent a match. In update mode it preselects type, severity and area from the incident and
     * always shows the first action. This needs listAction to be non-empty, or get(0) fails.
     */
    private void prefillFromObject() {
        if(object!=null) {
            for(int i=0;i<listComment.size();i++){
                if(listComment.get(i).getIncidentDtm().trim().equals(object.getIncidentDtm().trim()) && listComment.get(i).getIncidentTypeCode().trim().equals(object.getIncidentType().trim())){
                    listCommentFiltered.add(listComment.get(i));
                }
            }
            name=object.getSiteCode()+object.getIncidentDtm();
            incidentName=object.getSummary();
            preselectIncidentType();
            preselectSeverity();
            preselectArea();
            listActionSelected=new ArrayList<>();
            // The action id comes from the containmentAction field itself, while the label comes
            // from getName.
            GeneralModel act=new GeneralModel(""+listAction.get(0).containmentAction,listAction.get(0).getName());
            listActionSelected.add(act);
            spinnerAction.setSelectedData(listActionSelected);
            incidentDtm= object.getIncidentDtm();
            // Type and area are locked in update mode, so their keys come from the incident itself.
            code=object.getIncidentType();
            codeArea=object.getAreaCode();
        }else{
            name= getPrefManager().getString("IncidentName","");
        }
    }

    // Doubles single quotes so the value can be embedded in a SQL string literal.
    private static String escapeSqlLiteral(String value) {
        // Example: O'Brien becomes O''Brien. String.valueOf turns a null value into the text
        // "null" instead of throwing.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Closes the edited incident. The button is visible only in update mode, so object is set when
     * the click runs. The query is assembled from escaped literals and run as a plain Statement on
     * the worker thread. After a successful close, the shared object is marked as closed and the
     * screen returns to MainActivity.
     */
    private void setupBackButton() {
        back.setOnClickListener(view -> runInBackground(() -> {
            Connection conn = null;
            try {
                conn = DbConnectionFactory.openTenantConnectionFromPreferences();
                try (Statement aStatement = conn.createStatement()) {
                    // Passes five values in order: user code, area code, type code, the incident's
                    // stored date, and the current date label text.
                    String query="SELECT incident_close('"+escapeSqlLiteral(getPrefManager().getString("userCode","BLOB"))+"','"+escapeSqlLiteral(codeArea)+"','"+escapeSqlLiteral(code)+"','"+escapeSqlLiteral(object.getIncidentDtm())+"','"+escapeSqlLiteral(date.getText().toString())+"');";
                    LogUtils.logWithTag("Occurrence CLose: ",query);
                    aStatement.executeQuery(query);
                    BaseTaskService.invalidateIncidentCaches();
                    object.setClosedBy("close");
                }


            } catch (SQLException e) {
                LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
                afterBackground(() -> ToastUtil.getInstance().showToast(IncidentActivity.this, "The incident could not be closed"));
                return;
            } finally {
                try {
                    if (conn != null) conn.close();
                } catch (SQLException e) {
                    LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
                }
            }
            afterBackground(this::goToMainActivity);


        }));


    }

    /**
     * In create mode it checks type, then severity, then area, and shows a toast for the first one
     * that is empty. No action check is made. In update mode it starts updateIncident without any
     * check.
     */
    private void setupSendButton() {
        sendIncident.setOnClickListener(view -> {
            if(object==null)
            {if (spinnerIncident.getSelectedData().size() == 0)
                ToastUtil.getInstance().showToast(IncidentActivity.this, "Please select a incident type");
            else if (spinnerSeverity.getSelectedData().size() == 0)
                ToastUtil.getInstance().showToast(IncidentActivity.this, "Please select a severity");
            else if (spinnerArea.getSelectedData().size() == 0)
                ToastUtil.getInstance().showToast(IncidentActivity.this, "Please select an area");
            else {
                runInBackground(this::insertIncident);
            }
            }else{
                runInBackground(this::updateIncident);
            }
        });
    }

    /**
     * Each spinner item holds the type code as its id and the name as its label. Search is enabled
     * only when there are more than five types. The listener maps the selected name back to its
     * type, ignoring case, with the first match winning. It then stores the type code in code and
     * the list position in "TypeIncidentIndex".
     */
    private void setupIncidentTypeSpinner() {
        ArrayList<GeneralModel> list = new ArrayList<>();
        for (int i = 0; i < listIncidentType.size(); i++) {
            list.add(new GeneralModel(listIncidentType.get(i).getTypeCode() + "", listIncidentType.get(i).getName()));
        }
        spinnerIncident.setSpinnerBackground(R.drawable.spinner_bg_transparent);
        spinnerIncident.setSearchable(listIncidentType.size() > 5);
        spinnerIncident.setEnableSearchHeader(true);
        spinnerIncident.setSearchHeaderText(getResources().getString(R.string.select_incidenttype));
        spinnerIncident.setData(list);

        spinnerIncident.setOnValueChangedListener(new BaseSearchSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged() {
                String pre="";
                if(spinnerIncident.getSelectedData().size()>0) {
                    pre=String.valueOf(spinnerIncident.getSelectedData().get(0));
                    // The selected name comes from this same list, so a match is found and
                    // objectType is not null on the next line.
                    objectType = listIncidentType.stream().filter(object -> object.getName().equalsIgnoreCase(spinnerIncident.getSelectedData().get(0).getName())).findFirst().orElse(null);
                    code=objectType.getTypeCode();
                    int pos = listIncidentType.indexOf(objectType);
                    getPrefManager().putInt("TypeIncidentIndex", pos);
                    if(!pre.equals(String.valueOf(spinnerIncident.getSelectedData().get(0)))) {
                        if (spinnerIncident.getSelectedData().get(0).equals("Add Incident Type")) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(IncidentActivity.this);
                            View copiedialog = layoutInflater.inflate(R.layout.add_item_company, null);
                            builder1.setView(copiedialog);
                            ((TextView) copiedialog.findViewById(R.id.title_alert)).setText("Insert new Incident Type");
                            builder1.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getPrefManager().putString("ListaIncident", new Gson().toJson(listIncidentType));
                                    adapter.notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog dialog = builder1.create();
                            dialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Seeds the "CommentToAdd" preference before the note screen opens. In create mode it is
     * empty. In update mode it is the first matched comment, or empty when no comment matched,
     * which the IndexOutOfBoundsException catch handles.
     */
    private void setupNotesClick() {
        notesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(object==null){getPrefManager().putString("CommentToAdd","");}else{
                    try{getPrefManager().putString("CommentToAdd",listCommentFiltered.get(0).getComment());}catch (IndexOutOfBoundsException e){
                        LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
                        getPrefManager().putString("CommentToAdd","");}
                }
                Intent intent=new Intent(IncidentActivity.this, WriteNote.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Items use the containment action as id and the name as label. The listener resolves the
     * chosen name back to its action, ignoring case, and stores its code in actionCode for the
     * containment add.
     */
    private void setupActionSpinner() {
        ArrayList<GeneralModel> list = new ArrayList<>();
        for (int i = 0; i < listAction.size(); i++) {
            list.add(new GeneralModel(listAction.get(i).getContainmentAction() + "", listAction.get(i).getName()));
        }
        spinnerAction.setSpinnerBackground(R.drawable.spinner_bg_transparent);
        spinnerAction.setSearchable(listAction.size() > 5);
        spinnerAction.setEnableSearchHeader(true);
        spinnerAction.setSearchHeaderText(getResources().getString(R.string.select_action));
        spinnerAction.setData(list);

        spinnerAction.setOnValueChangedListener(new BaseSearchSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged() {
                spinnerAction.getSelectedData().size();
                if(spinnerAction.getSelectedData().size()>0) {
                    IncidentAction objectAction = listAction.stream().filter(action -> action.getName().equalsIgnoreCase(spinnerAction.getSelectedData().get(0).getName())).findFirst().orElse(null);
                    actionCode=objectAction.getContainmentAction();
                }
            }
        });
    }

    /**
     * Selects the first area whose code equals the incident's area code. The loop stops at that
     * match.
     */
    private void preselectArea() {

        for (int i = 0; i < listArea.size(); i++) {
            if (object.getAreaCode().equals(listArea.get(i).areaCode)) {
                listAreaSelected = new ArrayList<>();
                GeneralModel act = new GeneralModel(listArea.get(i).areaCode + "", listArea.get(i).areaName);
                listAreaSelected.add(act);
                break;
            }
        }
        spinnerArea.setSelectedData(listAreaSelected);

    }

    /**
     * Items use the area code as id and the area name as label. Search is enabled only when there
     * are more than five areas.
     */
    private void setupAreaSpinner() {
        ArrayList<GeneralModel> list = new ArrayList<>();
        for (int i = 0; i < listArea.size(); i++) {
            list.add(new GeneralModel(listArea.get(i).areaCode + "", listArea.get(i).areaName));
        }
        spinnerArea.setSpinnerBackground(R.drawable.spinner_bg_transparent);
        spinnerArea.setSearchable(listArea.size() > 5);
        spinnerArea.setEnableSearchHeader(true);
        spinnerArea.setSearchHeaderText(getResources().getString(R.string.select_area));
        spinnerArea.setData(list);

        spinnerArea.setOnValueChangedListener(new BaseSearchSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged() {
                spinnerArea.getSelectedData().size();
                if(spinnerArea.getSelectedData().size()>0) {
                    // Looks up the area by name, ignoring case, so two areas whose names differ
                    // only in case resolve to the first of them.
                    objectArea = listArea.stream().filter(object -> object.areaName.equalsIgnoreCase(spinnerArea.getSelectedData().get(0).getName())).findFirst().orElse(null);
                    int pos = listArea.indexOf(objectArea);
                    codeArea=objectArea.getAreaCode();
                    // Stores the selected area's position in the sorted list under
                    // "AreaIncidentIndex".
                    getPrefManager().putInt("AreaIncidentIndex", pos);
                    // Every area change resets the shown action to the first sorted action.
                    // actionCode follows it.
                    actionCode=listAction.get(0).getContainmentAction();
                    listActionSelected=new ArrayList<>();
                    GeneralModel act=new GeneralModel(""+listAction.get(0).containmentAction,listAction.get(0).getName());
                    listActionSelected.add(act);
                    spinnerAction.setSelectedData(listActionSelected);
                }

            }
        });
    }

    /**
     * Selects the first type whose code equals the incident's type code, in the sorted order.
     */
    private void preselectIncidentType() {

        for (int i = 0; i < listIncidentType.size(); i++) {
            if (object.getIncidentType().equals(listIncidentType.get(i).getTypeCode())) {
                listIncidentselected = new ArrayList<>();
                GeneralModel act = new GeneralModel(listIncidentType.get(i).getTypeCode() + "", listIncidentType.get(i).getName());
                listIncidentselected.add(act);
                break;
            }
        }
        spinnerIncident.setSelectedData(listIncidentselected);
    }

    /**
     * The comparison is exact and case-sensitive, unlike the listener's equalsIgnoreCase lookup.
     */
    private void preselectSeverity() {

        for (int i = 0; i < listaSeverity.size(); i++) {
            if (object.getSeverity().equals(listaSeverity.get(i))) {
                listSeverityselected = new ArrayList<>();
                GeneralModel act = new GeneralModel(listaSeverity.get(i) + "", listaSeverity.get(i));
                listSeverityselected.add(act);
                break;
            }
        }
        spinnerSeverity.setSelectedData(listSeverityselected);
    }

    /**
     * Each severity string is both the id and the label. The listener stores the selected string's
     * position under "SeverityIncidentIndex".
     */
    private void setupSeveritySpinner() {
        ArrayList<GeneralModel> list = new ArrayList<>();
        for (int i = 0; i < listaSeverity.size(); i++) {
            list.add(new GeneralModel(listaSeverity.get(i) + "", listaSeverity.get(i)));
        }
        spinnerSeverity.setSpinnerBackground(R.drawable.spinner_bg_transparent);
        spinnerSeverity.setSearchable(listaSeverity.size() > 5);
        spinnerSeverity.setEnableSearchHeader(true);
        spinnerSeverity.setSearchHeaderText(getResources().getString(R.string.select_severity));
        spinnerSeverity.setData(list);

        spinnerSeverity.setOnValueChangedListener(new BaseSearchSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged() {
                spinnerSeverity.getSelectedData().size();
                if(spinnerSeverity.getSelectedData().size()>0) {
                    // Compares ignoring case and takes the first match. indexOf then finds that
                    // same string, so the stored position is its index in the sorted list.
                    severityList = listaSeverity.stream().filter(s -> s.equalsIgnoreCase(spinnerSeverity.getSelectedData().get(0).getName())).findFirst().orElse(null);
                    int pos = listaSeverity.indexOf(severityList);
                    getPrefManager().putInt("SeverityIncidentIndex", pos);
                }
            }
        });
    }

    /**
     * In create mode the Close button is hidden. In update mode it is shown, and type, area and
     * date are disabled and dimmed to half opacity. Separately, the "ClosedIncident" preference
     * hides both buttons in either mode, so a closed incident can only be viewed.
     */
    private void updateViewForMode() {
        if(object==null){
            sendIncident.setText(ExtensionsKt.getResourceString(this,R.string.activity_incident_report));
            back.setVisibility(View.GONE);
        }else{
            sendIncident.setText(ExtensionsKt.getResourceString(this,R.string.activity_incident_update));
            back.setVisibility(View.VISIBLE);
            back.setText(ExtensionsKt.getResourceString(this,R.string.activity_incident_close));
            spinnerIncident.setEnabled(false);
            spinnerIncident.setAlpha(0.5F);
            dateAndTime.setAlpha(0.5F);
            spinnerArea.setAlpha(0.5F);
            dateAndTime.setEnabled(false);
            spinnerArea.setEnabled(false);
        }

        if(getPrefManager().getBoolean("ClosedIncident", false)){
            buttonsLayout.setVisibility(View.GONE);
        }else{
            buttonsLayout.setVisibility(View.VISIBLE);
        }
    }

    // The server calls run on the worker thread while the progress indicator holds the screen.
    private void runInBackground(Runnable calls) {
        ToastUtil.getInstance().showProgressHud(this);
        CustomThread.getInstance().startThread(calls);
    }

    // Back on the UI thread once the calls have ended.
    private void afterBackground(Runnable then) {
        runOnUiThread(() -> {
            ToastUtil.getInstance().dismissProgressHud();
            then.run();
        });
    }

    /**
     * Restarts the task service with its notification before leaving. CLEAR_TOP and
     * REORDER_TO_FRONT bring an existing MainActivity forward, and finish removes this screen from
     * the back stack.
     */
    private void goToMainActivity() {
        ServiceUtil.getInstance().startTaskServiceWithNotification(this);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    private void showDatePicker() {

        // Opens on the calendar's current values, so reopening the picker shows the last chosen
        // date.
        new DatePickerDialog(this,dateSetListener,dateTime.get(Calendar.YEAR),dateTime.get(Calendar.MONTH),dateTime.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showTimePicker() {

        // The final true selects a 24-hour clock, which matches the 0 to 23 hour that onTimeSet
        // writes into HOUR_OF_DAY.
        new TimePickerDialog(this,timeSetListener,dateTime.get(Calendar.HOUR_OF_DAY),dateTime.get(Calendar.MINUTE),true).show();
    }

    /**
     * The label uses the sdf pattern with a fixed locale, so it can be cast to a timestamp.
     */
    private void updateDateDisplay() {
        date.setText(TimeUtil.getTimestampFormat().format(dateTime.getTime()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // screen is in the foreground.
        unregisterReceiver(powerConnectionReceiver);
    }

    @Override protected void onResume() {
        super.onResume();
        // Listens only for charger connect and disconnect broadcasts.
        IntentFilter powerIntentFilter = new IntentFilter();
        powerIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        powerIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerConnectionReceiver,powerIntentFilter);
    }

    /**
     * On the first call toast is null, so getView throws. The catch creates a new toast with msg
     * and shows it. On later calls, the existing toast is shown again only when its view is not on
     * screen, and it keeps its original text, so msg is used only when a new toast is made.
     */
    public void showToast(final String msg) {
        try{
            if(!toast.getView().isShown()){
                toast.show();}
        }catch (Exception e){
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
