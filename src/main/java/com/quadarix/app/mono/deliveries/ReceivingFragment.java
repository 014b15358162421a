/*
 * Collects the details of one received delivery: supplier, category and product from chained
 * search spinners, a reference number, a use-by date, a picture, a probe temperature and a
 * comment. Every value is written straight into the shared PrefManager store, so it survives trips
 * to the date, picture and temperature screens and is read back in onResume. Choosing a supplier
 * builds its category list from the supplier's products. Choosing a category fills the product
 * list, and choosing a product enables the temperature row and places that product in
 * ReceivingActivity.supplierProducts. The accept and reject buttons check that a supplier is
 * stored and the reference is non-empty before saving and opening AcceptActivity or
 * RejectActivity.
 */
package com.quadarix.app.mono.deliveries;

import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.BluetoothScanService;
import com.quadarix.app.mono.cooking_and_chilling.ProbeObject;
import com.quadarix.app.mono.cooking_and_chilling.ProbeSelection;
import com.quadarix.app.mono.cooking_and_chilling.ScanNfcProbe;
import com.quadarix.app.mono.cooking_and_chilling.TemperatureActivity;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.occurrences.AddDeliveryPictureActivity;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.GeneralModel;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReceivingFragment extends Fragment {

    Button report;
    Button exit;
    TextView insertWeight;
    /**
     * Uses the default locale's date style, so the same picked date can render differently on
     * devices with different locales.
     */
    DateFormat formatDateTime = DateFormat.getDateInstance();
    /**
     * Starts at the current date, so the picker first opens on today and later reopens on the last
     * picked date.
     */
    Calendar dateTime = Calendar.getInstance();
    /**
     * Both DatePicker and Calendar count months from zero, so monthOfYear is stored without any
     * offset, e.g. March arrives as 2 and is set as 2.
     */
    DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    dateTime.set(Calendar.YEAR, year);
                    dateTime.set(Calendar.MONTH, monthOfYear);
                    dateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // Runs only after all three fields are set, so the label and the stored text
                    // never show a half-updated date.
                    refreshUsebyDate();
                }
            };
    LinearLayout weight;
    LinearLayout pictureBtn;
    TextView pictureSelect;
    ImageView pictureArrow;
    ImageView weightArrow;
    TextView temp;
    ImageView tempArrow;
    LinearLayout temperaturePart;
    BaseSearchSpinner spinnerSupplier;
    BaseSearchSpinner spinnerCategory;
    BaseSearchSpinner spinnerProduct;

    LinearLayout productPart;
    LinearLayout categoryPart;

    EditText comment;
    EditText placeholderref;
    /**
     * Loaded only when a supplier is chosen; the category listener filters this list, so a
     * category choice depends on an earlier supplier choice.
     */
    List<SupplierProduct> listProductTotal;
    /**
     * Holds only the products matching both the stored supplier number and category id; the
     * product listener searches it by name.
     */
    ArrayList<SupplierProduct> listFiltered;
    String siteCode;
    /**
     * Loaded once in onViewCreated; the index of the chosen supplier in this list is what gets
     * stored as userChoiceSpinner.
     */
    List<SupplierObject> listSupplier;
    ArrayList<SupplierCategoryObject> listCategory;
    /**
     * The product whose name matches the product spinner's selection, found case-insensitively; it
     * is null when no name matches.
     */
    SupplierProduct supplierProduct;

    /**
     * This formats the picked date with the default locale's date format. The displayed text, not
     * a date value, is stored under "UsebyDate", and onResume puts the same text back into the label.
     */
    private void refreshUsebyDate() {
        this.insertWeight.setText(formatDateTime.format(this.dateTime.getTime()));
        PrefManager.getInstance().putString("UsebyDate", insertWeight.getText().toString());
    }

    /**
     * The buttons are enabled only when a supplier index is stored (anything but -1) and the
     * reference field is not empty. For example, with supplier index 2 stored and an empty
     * reference, both buttons turn grey and stop taking clicks. It is called from the reference
     * watcher and after each supplier selection.
     */
    private void updateButtonState() {
        if (PrefManager.getInstance().getInt("userChoiceSpinner", -1) != -1 && !placeholderref.getText().toString().equals("")) {
            report.setClickable(true);
            // setReportButtonState takes true for the greyed-out look and false for the active
            // look, which is why the flag is inverted against the clickable state.
            setReportButtonState(false);
            exit.setClickable(true);
            exit.setBackgroundColor(getResources().getColor(R.color.fridgered));
        } else {
            report.setClickable(false);
            setReportButtonState(true);
            exit.setClickable(false);
            exit.setBackgroundColor(ContextCompat.getColor(requireActivity(), android.R.color.darker_gray));
        }
    }

    /**
     * Only inflates the layout; every view is looked up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_receiving, container, false);
    }


    /**
     * Opens on whatever date dateTime currently holds, and the chosen date comes back through
     * dateSetListener.
     */
    private void showDatePicker() {
        DatePickerDialog fromDate = new DatePickerDialog(requireActivity(), dateSetListener, dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH),
                dateTime.get(Calendar.DAY_OF_MONTH));
        fromDate.show();
    }

    /**
     * Results from started activities are ignored; the screens they open hand back data through
     * PrefManager, which onResume reads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }


    /**
     * Linear scan by id that stops at the first match and returns false for an empty list; it
     * keeps the category list free of duplicate ids.
     */
    public boolean containsCategory(ArrayList<SupplierCategoryObject> list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == id) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Restores the comment when the user comes back from another screen, since the fragment
        // itself keeps no copy.
        comment.setText(PrefManager.getInstance().getString("CommentDelivery", ""));

        // A picture counts as taken when any file in the app's external pictures directory has
        // "Deliveries" in its name.
        File path = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (path.listFiles().length != 0) {
            // Each file that does not match resets the label, and the loop stops at the first
            // match. For example, with files a.jpg and Deliveries_1.jpg, the first pass sets "Take
            // a Picture" and the second sets "Picture Taken" and breaks.
            for (File file : path.listFiles()) {
                if (file.isFile() && file.getName().contains("Deliveries")) {
                    pictureSelect.setText("Picture Taken");
                    break;
                } else {
                    pictureSelect.setText("Take a Picture");
                }
            }
        } else {
            pictureSelect.setText("Take a Picture");

        }
        placeholderref.setText(PrefManager.getInstance().getString("ReferenceNumber", ""));
        // With no date stored yet, the label falls back to the deliveries_packaging string, and
        // that placeholder text is what the buttons later save.
        insertWeight.setText(PrefManager.getInstance().getString("UsebyDate", ExtensionsKt.getResourceString(getActivity(), R.string.deliveries_packaging)));
        LogUtils.log("UsebyDate" + PrefManager.getInstance().getString("UsebyDate", ExtensionsKt.getResourceString(getActivity(), R.string.deliveries_packaging)));

        if (PrefManager.getInstance().getString("UsebyDate", "") != null) {
            LogUtils.log("Jordan: " + PrefManager.getInstance().getString("UsebyDate", ""));
        }
        // Unlike updateButtonState, this check ignores the reference field. Both click handlers
        // still test the supplier and the reference again before doing anything.
        if (PrefManager.getInstance().getInt("userChoiceSpinner", -1) != -1) {
            report.setClickable(true);
            setReportButtonState(false);
            exit.setClickable(true);
            exit.setBackgroundColor(getResources().getColor(R.color.fridgered));
        } else {
            report.setClickable(false);
            setReportButtonState(true);
            exit.setClickable(false);
            exit.setBackgroundColor(ContextCompat.getColor(requireActivity(), android.R.color.darker_gray));

        }

        // The reading is shown only once TempDetected is stored as true. With Range false it is
        // green, e.g. "4.2 °C ". With Range true it is red and has the stored ActionProbe text
        // after a slash.
        if (PrefManager.getInstance().getBoolean("TempDetected", false)) {
            if (!PrefManager.getInstance().getBoolean("Range",false)) {
                temp.setText(PrefManager.getInstance().getString("TemperatureDetected", null) + " °C ");
                temp.setTextColor(Color.GREEN);
                temp.setAlpha(1.0f);
            } else {
                temp.setText(PrefManager.getInstance().getString("TemperatureDetected", null) + " °C / " + PrefManager.getInstance().getString("ActionProbe", ""));
                temp.setTextColor(Color.RED);
            }

        }

    }

    /**
     * True gives the inactive look (grey background, white text). Any other value, including null
     * (which Boolean.TRUE.equals treats as not true), gives the active look (green background,
     * black text).
     */
    public void setReportButtonState(Boolean setState) {
        if (Boolean.TRUE.equals(setState)) {
            report.setBackgroundColor(ContextCompat.getColor(requireActivity(), android.R.color.darker_gray));
            report.setTextColor(Color.WHITE);
        } else {
            report.setBackgroundColor(getResources().getColor(R.color.colorRejectGreen));
            report.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // All views are bound here, before onResume, which sets text on them without any null
        // checks.
        super.onViewCreated(view, savedInstanceState);
        productPart = view.findViewById(R.id.product_part);
        categoryPart = view.findViewById(R.id.category_part);
        temperaturePart = view.findViewById(R.id.temperature_part);
        pictureBtn = view.findViewById(R.id.picture_part);
        // The picture, date and temperature rows start disabled and are enabled only once a
        // supplier (or a product, for the temperature row) is chosen.
        pictureBtn.setEnabled(false);
        pictureSelect = view.findViewById(R.id.picture_select);
        pictureSelect.setTextColor(ContextCompat.getColor(requireActivity(), android.R.color.darker_gray));
        pictureArrow = view.findViewById(R.id.picture_arrow);
        weightArrow = view.findViewById((R.id.weight_arrow));
        tempArrow = view.findViewById(R.id.temp_arrow);
        comment = view.findViewById(R.id.comment);
        comment.setText(PrefManager.getInstance().getString("CommentDelivery", ""));

        // Both probe lists are read once here; the temperature click handler below decides on
        // these snapshots, not on fresh data.
        List<ProbeObject> listHandprobe = BaseTaskService.handprobeRS.getAll();
        List<ProbeObject> listHandprobeNonContact = BaseTaskService.handprobeNonContactRS.getAll();

        comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
             // Each edit is saved at once, so the comment outlives the view when another activity
             // is opened.
             PrefManager.getInstance().putString("CommentDelivery", editable.toString());
            }
        });
        // This row opens the date picker, and its text view insertWeight holds the use-by date
        // label.
        weight = view.findViewById(com.quadarix.app.R.id.weight_part);
        weight.setEnabled(false);
        weight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        insertWeight = view.findViewById(R.id.weight_select);
        insertWeight.setTextColor(ContextCompat.getColor(requireActivity(), android.R.color.darker_gray));

        report = view.findViewById(R.id.reportbtn);
        exit = view.findViewById(R.id.exitbtn);

        // The reject path: it reruns the supplier and reference check, stores the reference, date
        // label and comment, resets "position" to 0 and opens RejectActivity.
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             if(PrefManager.getInstance().getInt("userChoiceSpinner", -1) != -1 && !placeholderref.getText().toString().equals("") ) {
                 exit.setClickable(true);
                 exit.setBackgroundColor(getResources().getColor(R.color.fridgered));
                 PrefManager.getInstance().putInt("position", 0);
                 PrefManager.getInstance().putString("ReferenceNumber", placeholderref.getText().toString());
                 // This stores whatever the date label shows. If no date was picked, that is the
                 // placeholder text restored in onResume rather than a date.
                 PrefManager.getInstance().putString("UsebyDate", insertWeight.getText().toString());
                 // An empty comment is not written here; the text watcher already stores every
                 // edit, including a cleared field.
                 if(!comment.getText().toString().equals("")){
                   PrefManager.getInstance().putString("CommentDelivery",comment.getText().toString());
                 }

                 Intent activity = new Intent(requireActivity(), RejectActivity.class);
                requireActivity().startActivity(activity);

             }  else  Toast.makeText(requireActivity(),"You need to provide more information to proceed", Toast.LENGTH_LONG).show();
            }
        });
        // The accept path, which saves the same values as the reject path but opens
        // AcceptActivity.
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              if(PrefManager.getInstance().getInt("userChoiceSpinner", -1) != -1 && !placeholderref.getText().toString().equals("")) {
                  report.setClickable(true);
                  setReportButtonState(false);
                  PrefManager.getInstance().putInt("position", 0);
                  PrefManager.getInstance().putString("ReferenceNumber", placeholderref.getText().toString());
                  PrefManager.getInstance().putString("UsebyDate", insertWeight.getText().toString());
                  if(!comment.getText().toString().equals("")){
                      PrefManager.getInstance().putString("CommentDelivery",comment.getText().toString());
                  }
                  Intent activity = new Intent(requireActivity(), AcceptActivity.class);
                  requireActivity().startActivity(activity);
              }
              else {
                  // A failed check also greys out the report button, whatever state onResume left
                  // it in.
                  report.setClickable(false);
                  setReportButtonState(true);
                  Toast.makeText(requireActivity(), ExtensionsKt.getResourceString(getActivity(), R.string.provide_more_information_proceed), Toast.LENGTH_LONG).show();
              }
            }
        });
        // The picture screen is opened without waiting for a result; onResume then looks for the
        // saved "Deliveries" file.
        pictureBtn.setOnClickListener(view1 -> startActivity(new Intent(requireActivity(), AddDeliveryPictureActivity.class)));

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/sourcesonpro.ttf");
        temp = view.findViewById(R.id.temp);
        temp.setTypeface(typeface);
        siteCode = PrefManager.getInstance().getString("userCode", "");
        listSupplier = BaseTaskService.supplierRS.getAll();

        // Tapping the temperature row turns Bluetooth on when the device has an adapter and sets
        // the DeliveriesProbe and TaskProbe flags for the probe screens to read.
        temperaturePart.setOnClickListener(view1 -> {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.enable();
            }
            PrefManager.getInstance().putBoolean("DeliveriesProbe", true);
            PrefManager.getInstance().putBoolean("TaskProbe", false);

            // With exactly one contact probe and no non-contact probes, no choice is needed: its
            // address and number are stored, the scan service starts and the temperature screen
            // opens at once. Any other count goes to the NFC scan screen or, when ScanNfcActivated
            // is false, to the probe list.
            if (listHandprobe.size() == 1 && listHandprobeNonContact.size() == 0) {
                PrefManager.getInstance().putString("BleSet", listHandprobe.get(0).getBtAddress());
                PrefManager.getInstance().putInt("handprobe_no", (listHandprobe.get(0).getHandprobeNo()));
                Intent mServiceIntent = new Intent(requireActivity(), BluetoothScanService.class);
                requireActivity().startService(mServiceIntent);
                Intent temperaturePage = new Intent(requireActivity(), TemperatureActivity.class);
                requireActivity().startActivity(temperaturePage);
            } else {

                if (PrefManager.getInstance().getBoolean("ScanNfcActivated", false)) {
                    Intent scanNfcPage = new Intent(requireActivity(), ScanNfcProbe.class);
                    requireActivity().startActivity(scanNfcPage);
                } else {
                    Intent listOfAllProbe = new Intent(requireActivity(), ProbeSelection.class);
                    requireActivity().startActivity(listOfAllProbe);
                }

            }
        });

        spinnerSupplier = view.findViewById(R.id.spinnerSupplier);
        spinnerCategory = view.findViewById(R.id.spinnerCategory);
        spinnerProduct = view.findViewById(com.quadarix.app.R.id.spinnerProduct);
        placeholderref = view.findViewById(R.id.placeholderref);


        // At first only the supplier spinner and the reference field show; the category and
        // product rows appear as each earlier choice is made.
        spinnerCategory.setVisibility(View.GONE);
        spinnerProduct.setVisibility(View.GONE);
        categoryPart.setVisibility(View.GONE);
        productPart.setVisibility(View.GONE);
        placeholderref.setVisibility(View.VISIBLE);


        ArrayList<GeneralModel> listGeneralDataSupplierTotal = new ArrayList<>();

        for (int i = 0; i < listSupplier.size(); i++) {
            // Each item's id is the supplier number as text and its label is the supplier name.
            // This id is not read back later; suppliers are matched by name.
            listGeneralDataSupplierTotal.add(new GeneralModel(listSupplier.get(i).getSupplierNo() + "", listSupplier.get(i).getName()));
        }
        spinnerSupplier.setSearchable(true);
        spinnerSupplier.setEnableSearchHeader(true);
        spinnerSupplier.setData(listGeneralDataSupplierTotal);

        // Restores the previous supplier by its stored Supplier_no, not by the stored index, and
        // leaves the spinner empty if no supplier has that number.
        if (PrefManager.getInstance().getInt("userChoiceSpinner", -1) != -1) {
            ArrayList<GeneralModel> listGeneral = new ArrayList<>();
            SupplierObject supplier =
                    listSupplier.stream()
                            .filter(place -> place.getSupplierNo() == PrefManager.getInstance().getInt("Supplier_no"))
                            .findFirst().orElse(null);

            if (supplier != null) {
                listGeneral.add(new GeneralModel(supplier.getSupplierNo() + "", supplier.getName()));
                spinnerSupplier.setSelectedData(listGeneral);
            }

        }

        spinnerSupplier.setOnValueChangedListener(new BaseSearchSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged() {
                // Clearing the supplier hides the category and product rows, resets and disables
                // the temperature, date and picture rows, stores -1 as the choice and greys out
                // both buttons.
                if (spinnerSupplier.getSelectedData().size() == 0) {
                    spinnerCategory.setVisibility(View.GONE);
                    categoryPart.setVisibility(View.GONE);
                    spinnerProduct.setVisibility(View.GONE);
                    productPart.setVisibility(View.GONE);
                    temp.setText(ExtensionsKt.getResourceString(getActivity(), R.string.deliveries_take_reading));
                    temp.setEnabled(false);
                    temperaturePart.setEnabled(false);
                    temp.setTextColor(ContextCompat.getColor(requireActivity(), android.R.color.darker_gray));
                    weight.setEnabled(false);
                    pictureBtn.setEnabled(false);
                    insertWeight.setTextColor(ContextCompat.getColor(requireActivity(), android.R.color.darker_gray));
                    pictureSelect.setTextColor(ContextCompat.getColor(requireActivity(), android.R.color.darker_gray));
                    PrefManager.getInstance().putInt("userChoiceSpinner", -1);
                    report.setClickable(false);
                    setReportButtonState(true);
                    exit.setClickable(false);
                    exit.setBackgroundColor(ContextCompat.getColor(requireActivity(), android.R.color.darker_gray));

                }

                if (spinnerSupplier.getSelectedData().size() > 0) {
                    // The supplier is found by a case-insensitive name match, and the first match
                    // wins, so two suppliers with the same name always resolve to the earlier one.
                    // Its index in listSupplier becomes userChoiceSpinner.
                    SupplierObject supplier = listSupplier.stream()
                            .filter(place -> place.getName().equalsIgnoreCase(spinnerSupplier.getSelectedData().get(0).getName()))
                            .findFirst().orElse(null);
                    int pos = listSupplier.indexOf(supplier);
                    spinnerCategory.setVisibility(View.VISIBLE);
                    categoryPart.setVisibility(View.VISIBLE);

                    weight.setEnabled(true);
                    insertWeight.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    weightArrow.setBackgroundResource(R.drawable.pa_rightarrowsm);
                    pictureArrow.setBackgroundResource(R.drawable.pa_rightarrowsm);
                    pictureBtn.setEnabled(true);
                    pictureSelect.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    placeholderref.setVisibility(View.VISIBLE);
                    // The stored reference is put back before the watcher below is added, so this
                    // setText does not trigger that watcher.
                    placeholderref.setText(PrefManager.getInstance().getString("ReferenceNumber", ""));
                    placeholderref.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            LogUtils.log("Friday afternoon");
                            // Each edit saves the reference and rechecks the buttons, so typing
                            // the first character can enable them.
                            PrefManager.getInstance().putString("ReferenceNumber", editable.toString());
                            updateButtonState();

                        }
                    });
                    // Both the supplier number and its list index are stored. The number drives
                    // the product filters and the restore in onViewCreated; the index drives the
                    // button checks.
                    PrefManager.getInstance().putInt("Supplier_no", supplier.getSupplierNo());
                    PrefManager.getInstance().putInt("userChoiceSpinner", pos);

                    ArrayList<GeneralModel> listGeneralCategory = new ArrayList<>();
                    ArrayList<GeneralModel> listGeneralDataProduct = new ArrayList<>();
                    listCategory = new ArrayList<>();
                    listCategory.clear();
                    // The full product list is reloaded on every supplier choice, so the category
                    // and product lists reflect the current store contents.
                    listProductTotal = BaseTaskService.supplierProductRS.getAll();


                    // Builds distinct categories from the supplier's products in first-seen order;
                    // for example, products with category ids 3, 3 and 7 give categories 3 and 7.
                    for (int i = 0; i < listProductTotal.size(); i++) {
                        if (listProductTotal.get(i).getSupplierNo() == supplier.getSupplierNo()) {
                            if (!containsCategory(listCategory, listProductTotal.get(i).getCategoryId())) {
                                listCategory.add(new SupplierCategoryObject(listProductTotal.get(i).getCategoryId(), listProductTotal.get(i).getCategoryName()));
                            }
                        }

                    }
                    for (int i = 0; i < listCategory.size(); i++) {
                        listGeneralCategory.add(new GeneralModel(listCategory.get(i).getId() + "", listCategory.get(i).getName()));
                    }
                    spinnerCategory.setSearchable(true);
                    spinnerCategory.setEnableSearchHeader(true);
                    spinnerCategory.setData(listGeneralCategory);
                    // A new category listener replaces the old one on each supplier choice, so it
                    // always uses this supplier's lists.
                    spinnerCategory.setOnValueChangedListener(new BaseSearchSpinner.OnValueChangedListener() {
                        @Override
                        public void onValueChanged() {

                            // Clearing the category hides the product row, disables the
                            // temperature row and greys out both buttons, even though a supplier
                            // is still stored.
                            if (spinnerCategory.getSelectedData().size() == 0) {
                                spinnerProduct.setVisibility(View.GONE);
                                productPart.setVisibility(View.GONE);
                                temp.setText(ExtensionsKt.getResourceString(getActivity(), R.string.deliveries_take_reading));
                                temp.setEnabled(false);
                                temperaturePart.setEnabled(false);
                                temp.setTextColor(ContextCompat.getColor(requireActivity(), android.R.color.darker_gray));
                                report.setClickable(false);
                                setReportButtonState(true);
                                exit.setClickable(false);
                                exit.setBackgroundColor(ContextCompat.getColor(requireActivity(), android.R.color.darker_gray));
                            }

                            if (spinnerCategory.getSelectedData().size() > 0) {

                                // The spinner id is the category id as text, so parsing "7" gives
                                // 7. The same value is stored under both CategoryId and
                                // CategorySupplierId.
                                PrefManager.getInstance().putInt("CategoryId", Integer.parseInt(""+spinnerCategory.getSelectedData().get(0).getId()));
                                PrefManager.getInstance().putInt("CategorySupplierId", Integer.parseInt(spinnerCategory.getSelectedData().get(0).getId()));
                                // The filter reads the ids back from PrefManager rather than from
                                // the spinner; a missing key gives 0.
                                int categoryId = PrefManager.getInstance().getInt("CategoryId", 0);
                                int supplierId = PrefManager.getInstance().getInt("Supplier_no", 0);

                                listFiltered = new ArrayList<>();

                                // Keeps only products of the stored supplier in the chosen
                                // category; the result replaces listFiltered for the product
                                // listener.
                                for (int i = 0; i < listProductTotal.size(); i++) {
                                    if (listProductTotal.get(i).getSupplierNo() == supplierId && listProductTotal.get(i).getCategoryId() == categoryId) {
                                        listFiltered.add(listProductTotal.get(i));
                                    }
                                }

                                // Only the products of the currently selected category are offered
                                listGeneralDataProduct.clear();
                                for (int i = 0; i < listFiltered.size(); i++) {
                                    listGeneralDataProduct.add(new GeneralModel(listFiltered.get(i).getProductId() + "", listFiltered.get(i).getProductName()));
                                }
                                spinnerProduct.setSearchable(true);
                                spinnerProduct.setEnableSearchHeader(true);
                                spinnerProduct.setData(listGeneralDataProduct);
                                spinnerProduct.setVisibility(View.VISIBLE);
                                productPart.setVisibility(View.VISIBLE);

                                spinnerProduct.setOnValueChangedListener(new BaseSearchSpinner.OnValueChangedListener() {
                                    @Override
                                    public void onValueChanged() {

                                        // Clearing the product only resets and disables the
                                        // temperature row; the buttons keep their state.
                                        if (spinnerProduct.getSelectedData().size() == 0) {
                                            temp.setText(ExtensionsKt.getResourceString(getActivity(), R.string.deliveries_take_reading));
                                            temp.setEnabled(false);
                                            temperaturePart.setEnabled(false);
                                            temp.setTextColor(ContextCompat.getColor(requireActivity(), android.R.color.darker_gray));

                                        }
                                        if (spinnerProduct.getSelectedData().size() > 0) {

                                            temp.setText(ExtensionsKt.getResourceString(getActivity(), R.string.deliveries_take_reading));
                                            temp.setEnabled(true);
                                            temperaturePart.setEnabled(true);
                                            tempArrow.setBackgroundResource(R.drawable.pa_rightarrowsm);
                                            temp.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimaryDark));
                                             // The product id is parsed from the spinner's text
                                             // id, and the name is stored beside it for later
                                             // screens.
                                             PrefManager.getInstance().putInt("ProductSupplierId", Integer.parseInt(""+spinnerProduct.getSelectedData().get(0).getId()));
                                             PrefManager.getInstance().putString("ProductSupplierName", spinnerProduct.getSelectedData().get(0).getName());
                                            // The product is found by a case-insensitive name
                                            // match within the filtered list, and the first match
                                            // wins.
                                            supplierProduct = listFiltered.stream()
                                                    .filter(place -> place.getProductName().equalsIgnoreCase(spinnerProduct.getSelectedData().get(0).getName()))
                                                    .findFirst().orElse(null);
                                            // Accept and Reject save the products of this list.
                                            ReceivingActivity.supplierProducts.clear();
                                            ReceivingActivity.supplierProducts.add(supplierProduct);
                                        }

                                    }

                                });
                            }
                        }
                    });
                    // Rechecks the buttons after a supplier choice, using the reference that was
                    // just restored.
                    updateButtonState();

                }
            }
        });

    }
}
