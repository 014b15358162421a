/*
 * Records one incoming delivery: the user picks a supplier (only suppliers with at least one
 * product are offered), then a category of that supplier's products, then one or more products,
 * and can add a reference number, use-by date, comment, picture and probe temperature. Nearly all
 * entered values are written straight into PrefManager keys, and onResume reads them back so
 * values survive trips to the picture, probe, accept and reject screens. Control is staged: the
 * supplier listener builds the category spinner and its listener, the category listener calls
 * setupProductSpinner, and the product callback recomputes the buttons and the temperature
 * section. The selected products are also kept in two static fields that live beyond this screen.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.ProbeObject;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.occurrences.AddDeliveryPictureActivity;
import com.quadarix.app.mono.todays_checks.FirebaseUtil;
import com.quadarix.app.mono.upgrade_ble_work.activities.BleGattControlActivity;
import com.quadarix.app.mono.upgrade_ble_work.activities.NewScanNfcProbe;
import com.quadarix.app.mono.upgrade_ble_work.activities.ProbeListActivity;
import com.quadarix.app.mono.upgrade_ble_work.utility.FragmentSelection;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.GeneralModel;
import com.quadarix.app.mono.utils.TypefaceUtil;
import com.quadarix.app.mono.utils.multiselectspinner.MultiSpinnerSearch;
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class ReceivingActivity extends BaseActivity {

    Typeface font;
    TextView subTitle, subTitle1, userName;
    ImageView topImage;
    LinearLayout productPart;
    LinearLayout categoryPart;
    LinearLayout temperaturePart;
    ImageView pictureArrow;
    ImageView weightArrow;
    ImageView tempArrow;
    LinearLayout pictureBtn;
    EditText comment;
    Button acceptButton;
    Button rejectButton;
    TextView insertWeight, pictureSelect;
    LinearLayout weight;
    BaseSearchSpinner spinnerSupplier;
    BaseSearchSpinner spinnerCategory;
    MultiSpinnerSearch spinnerProduct;
    String siteCode;
    List<SupplierObject> listSupplier;
    List<SupplierProduct> listProductTotal;
    ArrayList<SupplierCategoryObject> listCategory;
    ArrayList<GeneralModel> listGeneralDataProduct, listGeneralDataCategory;
    /**
     * Static, so the values outlive this activity; the list is emptied in onCreate and at the
     * start of every updateTemperatureSection, while supplierProduct keeps its last value until a
     * new product selection replaces it.
     */
    public static SupplierProduct  supplierProduct = null;
    public static List<SupplierProduct> supplierProducts = new ArrayList<>();
    /**
     * Comma-joined ids of the currently selected products, rebuilt by the product spinner
     * callback; an empty string means no product is selected and keeps the temperature step
     * disabled.
     */
    String productsId ="";
    EditText referralNumber;
    /**
     * dateTime starts at the current date and is updated by the picker, so the picker reopens on
     * the last chosen date.
     */
    DateFormat formatDateTime = DateFormat.getDateInstance();
    Calendar dateTime=Calendar.getInstance();
    TextView temp;
    int layoutValue = 0;
    /**
     * Products of the stored supplier and category, rebuilt by setupProductSpinner;
     * updateTemperatureSection looks up selected names in this list.
     */
    ArrayList<SupplierProduct> listFiltered;

    /**
     * DatePicker months are zero-based like Calendar.MONTH, so the picker values are copied into
     * dateTime unchanged before the text is formatted.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
            dateTime.set(Calendar.YEAR, i);
            dateTime.set(Calendar.MONTH, i1);
            dateTime.set(Calendar.DATE, i2);
            updateDateText();
        }
        private void updateDateText() {
            insertWeight.setText(formatDateTime.format(dateTime.getTime()));
            // The formatted date is stored under "UsebyDate" so onResume can restore it and accept
            // or reject can keep it.
            PrefManager.getInstance().putString("UsebyDate",insertWeight.getText().toString());
        }
    };

    /**
     * Accept is made unclickable and greyed. Reject stays usable while a supplier is chosen and a
     * reference number entered, all that its click handler needs.
     */
    private void setAcceptDisabled() {
        acceptButton.setClickable(false);
        setAcceptButtonState(true);

        boolean canReject = PrefManager.getInstance().getInt("userChoiceSpinner", -1) != -1 && !referralNumber.getText().toString().equals("");
        rejectButton.setClickable(canReject);
        // setRejectButtonState takes "greyed", so it gets the negation of canReject: a usable
        // reject button is drawn red.
        setRejectButtonState(!canReject);
    }

    /**
     * Both buttons become clickable and coloured; called only when updateButtonStates finds every
     * required field present.
     */
    private void setAcceptEnabled() {
        acceptButton.setClickable(true);
        setAcceptButtonState(false);

        rejectButton.setClickable(true);
        setRejectButtonState(false);
    }

    /**
     * Stores position 0 (reject stores -1), the reference number and use-by value, then opens
     * AcceptActivity; unlike reject, this screen is not finished, so it stays on the back stack.
     */
    private void acceptDelivery() {
        acceptButton.setClickable(true);
        setAcceptButtonState(false);

        PrefManager.getInstance().putInt("position", 0);
        PrefManager.getInstance().putString("ReferenceNumber",referralNumber.getText().toString());
        // With no stored date the use-by value becomes the literal "infinity"; otherwise the shown
        // date text is stored again.
        if (PrefManager.getInstance().getString("UsebyDate", "").equals("")) {
            PrefManager.getInstance().putString("UsebyDate", "infinity");
        } else {
            PrefManager.getInstance().putString("UsebyDate",insertWeight.getText().toString());
        }

        if(!comment.getText().toString().equals("")) {
            PrefManager.getInstance().putString("CommentDelivery",comment.getText().toString());
        }

        Intent intent = new Intent(ReceivingActivity.this, AcceptActivity.class);
        startActivity(intent);
    }

    /**
     * true draws the button greyed with white text, false draws it green with black text.
     */
    private void setAcceptButtonState(Boolean b) {
        if (Boolean.TRUE.equals(b)) {
            acceptButton.setBackgroundColor(ContextCompat.getColor(this, android.R.color.darker_gray));
            acceptButton.setTextColor(Color.WHITE);
        } else {
            acceptButton.setBackgroundColor(getResources().getColor(R.color.colorRejectGreen));
            acceptButton.setTextColor(Color.BLACK);
        }
    }

    /**
     * Reads "CategoryId" and "Supplier_no", which the spinner listeners write just before this
     * runs; with supplier 7 and category 3 stored, only products having both supplier 7 and
     * category 3 are offered, sorted with the name comparator.
     */
    private void setupProductSpinner() {
        int categoryId = PrefManager.getInstance().getInt("CategoryId", 0);
        int supplierId = PrefManager.getInstance().getInt("Supplier_no", 0);
        listFiltered = new ArrayList<>();
        for (int j = 0; j < listProductTotal.size(); j++) {
            if (listProductTotal.get(j).getSupplierNo() ==  supplierId && listProductTotal.get(j).getCategoryId() == categoryId) {
                listFiltered.add(listProductTotal.get(j));
            }
        }
        listGeneralDataProduct.clear();
        for (int j = 0; j < listFiltered.size(); j++) {
            listGeneralDataProduct.add(new GeneralModel(listFiltered.get(j).getProductId() + "", listFiltered.get(j).getProductName()));
        }
        Collections.sort(listGeneralDataProduct, GeneralModel.STU_NAME_COMPARATOR);

        spinnerProduct.setShowSelectAllButton(true);
        // The callback runs on each change of the product selection and receives the full list of
        // selected items.
        spinnerProduct.setItems(listGeneralDataProduct, items -> {
            // Each selected id is appended with a comma after it, so ids 12 and 15 give "12,15,".
            // The trailing comma is then cut.
            productsId = "";
            // i counts the selected items, so it ends equal to items.size() and is zero only for
            // an empty selection.
            int i = 0;
            for (int y = 0; y < items.size(); y++) {
                i = i + 1;
                productsId = productsId + items.get(y).getId() + ",";
            }

            // drop the trailing comma
            if (i != 0) {
                productsId = productsId.substring(0, productsId.length() - 1);
            } else {
                productsId = "";
            }
            updateButtonStates();
            updateTemperatureSection();
        });
    }

    private void setRejectButtonState(Boolean b) {
        if (Boolean.TRUE.equals(b)) {
            rejectButton.setBackgroundColor(ContextCompat.getColor(this, android.R.color.darker_gray));
        } else {
            rejectButton.setBackgroundColor(getResources().getColor(R.color.fridgered));
        }
    }

    /**
     * An empty productsId greys and disables the temperature step; a non-empty one enables it and
     * rebuilds supplierProducts from the selection.
     */
    private void updateTemperatureSection() {
        // The list holds the current choice only, so a repeated choice saves each product once.
        supplierProducts.clear();
        if (productsId.length() == 0) {
            temp.setText(ExtensionsKt.getResourceString(this,R.string.deliveries_take_reading));
            temp.setEnabled(false);
            temperaturePart.setEnabled(false);
            temp.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
        }

        if (productsId.length() > 0) {
            temp.setText(ExtensionsKt.getResourceString(this,R.string.deliveries_take_reading));
            temp.setEnabled(true);
            temperaturePart.setEnabled(true);
            tempArrow.setBackgroundResource(R.drawable.pa_rightarrowsm);
            temp.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

            for (int i = 0; i < spinnerProduct.getSelectedItems().size(); i++) {
                int finalI = i;

                // Selected items are matched to listFiltered by name, ignoring case, taking the
                // first match; a name with no match adds a null entry, so the list keeps one entry
                // per selected item in selection order.
                Optional<SupplierProduct> optional = listFiltered.stream().filter(supp -> supp.getProductName().equalsIgnoreCase(spinnerProduct.getSelectedItems().get(finalI).getName())).findFirst();
                supplierProducts.add(optional.orElse(null));
            }
            // The probe screens read the product of a delivery reading here.
            supplierProduct = supplierProducts.get(0);
        }
    }

    /**
     * The dialog opens on the date held in dateTime and reports through dateSetListener.
     */
    private void showDatePicker(){
        DatePickerDialog dp = new DatePickerDialog(ReceivingActivity.this, dateSetListener,
                dateTime.get(Calendar.YEAR),
                dateTime.get(Calendar.MONTH),
                dateTime.get(Calendar.DATE));
        dp.show();
    }

    /**
     * Called from the reference-number watcher, the product callback, the supplier listener and
     * onResume, so the buttons follow every change to the required fields.
     */
    private void updateButtonStates() {
        if(listGeneralDataCategory != null && listGeneralDataProduct != null) {
            // Once a supplier has been picked in this screen, the category and product lists
            // exist, and accept needs a category and at least one product as well. Before that, a
            // stored supplier choice and a non-empty reference number are enough.
            if (PrefManager.getInstance().getInt("userChoiceSpinner", -1) != -1 && !referralNumber.getText().toString().equals("") &&
                    spinnerCategory.getSelectedData().size() > 0 && spinnerProduct.getSelectedItems().size() > 0) {
                setAcceptEnabled();
            } else {
                setAcceptDisabled();
            }
        }
        else {
            if (PrefManager.getInstance().getInt("userChoiceSpinner", -1) != -1 && !referralNumber.getText().toString().equals("")) {
                setAcceptEnabled();
            } else {
                setAcceptDisabled();
            }
        }
    }

    /**
     * Linear scan by id, used to keep each category once while categories are collected from
     * products.
     */
    public boolean containsCategory(ArrayList<SupplierCategoryObject>  pList, int categoryId) {
        for(int i = 0; i < pList.size(); i++) {
            if(pList.get(i).getId() == categoryId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Back always opens the deliveries main screen explicitly and finishes this one instead of
     * returning to whatever screen was below.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainDeliveriesActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a stored setting the new layout is used; only the two old values select the old
        // layout, so both layouts must contain every view id looked up below.
        layoutValue = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());
        if (layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType() || layoutValue ==EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType())
            setContentView(R.layout.activity_deliveries_tab_old);
        else
            setContentView(R.layout.activity_deliveries_tab);
        // Emptied here so products chosen for an earlier delivery are not carried into this one.
        supplierProducts.clear();
        userName = (TextView)findViewById(com.quadarix.app.R.id.user);
        subTitle = (TextView)findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle1 = (TextView)findViewById(com.quadarix.app.R.id.subtitle2);
        topImage = (ImageView)findViewById(com.quadarix.app.R.id.pa_image);
        productPart = findViewById(R.id.product_part);
        categoryPart = findViewById(R.id.category_part);
        temperaturePart = findViewById(R.id.temperature_part);
        pictureBtn = findViewById(R.id.picture_part);
        pictureSelect = findViewById(R.id.picture_select);
        pictureArrow = findViewById(R.id.picture_arrow);
        weightArrow =findViewById(R.id.weight_arrow);
        tempArrow =findViewById(R.id.temp_arrow);
        weight = findViewById(com.quadarix.app.R.id.weight_part);
        comment = findViewById(R.id.comment);
        insertWeight = findViewById(R.id.weight_select);
        acceptButton = findViewById(R.id.reportbtn);
        rejectButton = findViewById(R.id.exitbtn);
        temp = findViewById(R.id.temp);
        spinnerSupplier = findViewById(R.id.spinnerSupplier);
        spinnerCategory = findViewById(R.id.spinnerCategory);
        spinnerProduct = findViewById(com.quadarix.app.R.id.spinnerProduct);
        referralNumber = findViewById(R.id.placeholderref);

        font = TypefaceUtil.getSourceSansTypeface(this);
        subTitle.setTypeface(font);
        subTitle1.setTypeface(font);
        userName.setTypeface(font);
        temp.setTypeface(font);
        userName.setText(PrefManager.getInstance().getUserName());
        subTitle.setText(R.string.activity_deliveries_tab_subtitle1_text);
        subTitle1.setText(R.string.activity_deliveries_tab_subtitle2_text);
        comment.setText(PrefManager.getInstance().getString("CommentDelivery",""));
        pictureSelect.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
        insertWeight.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));

        topImage.setImageResource(R.drawable.dleivery);

        // The probe lists are read once here; the temperature click handler decides on these
        // snapshots, not on the lists at click time.
        List<ProbeObject> handprobes = BaseTaskService.handprobeRS.getAll();
        List<ProbeObject> nonContactHandprobes = BaseTaskService.handprobeNonContactRS.getAll();
        // Picture and use-by date stay disabled until a supplier is picked in the supplier
        // listener.
        pictureBtn.setEnabled(false);
        weight.setEnabled(false);

        comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit is saved at once so the comment survives leaving for the picture or
                // probe screens and is restored in onResume.
                PrefManager.getInstance().putString("CommentDelivery",editable.toString());
            }
        });

        weight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        // Reject needs only a stored supplier choice and a reference number; it stores position -1
        // and the same reference, use-by and comment values as accept, then finishes this screen.
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PrefManager.getInstance().getInt("userChoiceSpinner", -1) != -1 && !referralNumber.getText().toString().equals("")) {
                    rejectButton.setClickable(true);
                    setRejectButtonState(false);

                    final Intent intent;
                    PrefManager.getInstance().putInt("position", -1);
                    PrefManager.getInstance().putString("ReferenceNumber",referralNumber.getText().toString());
                    if (PrefManager.getInstance().getString("UsebyDate", "").equals("")) {
                        PrefManager.getInstance().putString("UsebyDate", "infinity");
                    } else {
                        PrefManager.getInstance().putString("UsebyDate",insertWeight.getText().toString());
                    }

                    if(!comment.getText().toString().equals("")) {
                        PrefManager.getInstance().putString("CommentDelivery",comment.getText().toString());
                    }

                    intent = new Intent(ReceivingActivity.this, RejectActivity.class);

                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(ReceivingActivity.this, "You need to provide more information to proceed", Toast.LENGTH_LONG).show();
                }
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same two-stage test as updateButtonStates: once the category and product lists
                // exist, a category and at least one product are also required; a failed test
                // greys accept and shows a message.
                if(listGeneralDataCategory != null && listGeneralDataProduct != null) {
                    if (PrefManager.getInstance().getInt("userChoiceSpinner", -1) != -1 && !referralNumber.getText().toString().equals("")
                            && spinnerCategory.getSelectedData().size() > 0 && spinnerProduct.getSelectedItems().size() > 0) {
                        acceptDelivery();
                    } else {
                        acceptButton.setClickable(false);
                        setAcceptButtonState(true);
                        Log.d("checking", "need permission");
                        Toast.makeText(ReceivingActivity.this, ExtensionsKt.getResourceString(ReceivingActivity.this,R.string.provide_more_information_proceed), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    if (PrefManager.getInstance().getInt("userChoiceSpinner", -1) != -1 && !referralNumber.getText().toString().equals("")) {
                        acceptDelivery();
                    } else {
                        acceptButton.setClickable(false);
                        setAcceptButtonState(true);
                        Toast.makeText(ReceivingActivity.this, ExtensionsKt.getResourceString(ReceivingActivity.this,R.string.provide_more_information_proceed), Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
        pictureBtn.setOnClickListener(view -> {
            Intent intent;
            intent = new Intent(ReceivingActivity.this, AddDeliveryPictureActivity.class);
            startActivity(intent);
        });
        // Turns Bluetooth on when the device has an adapter and sets the DeliveriesProbe and
        // TaskProbe flags before any probe screen opens.
        temperaturePart.setOnClickListener(view -> {
            Intent intent;

            if (BluetoothAdapter.getDefaultAdapter() != null)
                BluetoothAdapter.getDefaultAdapter().enable();

            PrefManager.getInstance().putBoolean("DeliveriesProbe", true);
            PrefManager.getInstance().putBoolean("TaskProbe", false);
            // Exactly one contact probe and no non-contact probe connects straight to that probe,
            // storing its address and number; any other mix, for example two contact probes, goes
            // to the NFC scan screen when "ScanNfcActivated" is set, otherwise to the probe list.
            if (handprobes.size() == 1 && nonContactHandprobes.size() == 0) {
                PrefManager.getInstance().putString("BleSet", handprobes.get(0).getBtAddress());
                PrefManager.getInstance().putInt("handprobe_no", handprobes.get(0).getHandprobeNo());
                intent = new Intent(ReceivingActivity.this, BleGattControlActivity.class);
                intent.putExtra("selectedfragment", FragmentSelection.TEMPERATURE.getFragmentType());
                startActivity(intent);
            } else {
                if (PrefManager.getInstance().getBoolean("ScanNfcActivated", false)) {
                    intent = new Intent(ReceivingActivity.this, NewScanNfcProbe.class);
                    startActivity(intent);
                } else {
                    Intent intentHandprobe = new Intent(ReceivingActivity.this, ProbeListActivity.class);
                    startActivity(intentHandprobe);
                }
            }
        });
        siteCode = PrefManager.getInstance().getString("userCode", "");
        listSupplier = BaseTaskService.supplierRS.getAll();

        spinnerCategory.setVisibility(View.GONE);
        spinnerProduct.setVisibility(View.GONE);
        categoryPart.setVisibility(View.GONE);
        productPart.setVisibility(View.GONE);
        referralNumber.setVisibility(View.VISIBLE);

        ArrayList<GeneralModel> listGeneralDataSupplier =new ArrayList<>();
        listProductTotal = BaseTaskService.supplierProductRS.getAll();
        listCategory = new ArrayList<>();

        // only suppliers that have at least one product are offered
        for (int i = 0; i < listSupplier.size(); i++) {
            for (int j = 0; j < listProductTotal.size(); j++) {
                if (listProductTotal.get(j).getSupplierNo() == listSupplier.get(i).getSupplierNo() && !containsCategory(listCategory, listProductTotal.get(j).getCategoryId())) {
                      listCategory.add(new SupplierCategoryObject(listProductTotal.get(j).getCategoryId(), listProductTotal.get(j).getCategoryName()));
                    break;
                }
            }
            if (listCategory.size() > 0) {
                listGeneralDataSupplier.add(new GeneralModel(listSupplier.get(i).getSupplierNo() + "", listSupplier.get(i).getName()));
                listCategory = new ArrayList<>();
            }
        }
        // Suppliers are shown sorted with the same name comparator as products.
        Collections.sort(listGeneralDataSupplier, GeneralModel.STU_NAME_COMPARATOR);

        spinnerSupplier. setSpinnerBackground(R.drawable.spinner_bg_transparent);
        spinnerSupplier.setSearchable(true);
        spinnerSupplier.setEnableSearchHeader(true);
        spinnerSupplier.setSearchHeaderText( getResources().getString(R.string.select_supplier));
        spinnerSupplier.setData(listGeneralDataSupplier);

        // "userChoiceSpinner" other than -1 means a supplier was chosen earlier; that supplier is
        // found by the stored "Supplier_no" and preselected, and nothing is preselected if it is
        // no longer in the list.
        if (PrefManager.getInstance().getInt("userChoiceSpinner", -1) != -1) {
            ArrayList<GeneralModel> selectedData = new ArrayList<>();
            int supplierId = PrefManager.getInstance().getInt("Supplier_no");
            SupplierObject supplier = listSupplier.stream().filter(c -> c.getSupplierNo() == supplierId).findFirst().orElse(null);
            if (supplier != null) {
                GeneralModel model = new GeneralModel(supplier.getSupplierNo() + "", supplier.getName());
                Log.d("name:", supplier.getName());
                selectedData.add(model);

                spinnerSupplier.setSelectedData(selectedData);
            }
        }

        // Clearing the supplier hides category and product, clears the reference number and
        // disables the later steps; choosing one looks it up by name, stores it, enables the
        // remaining fields and builds its categories.
        spinnerSupplier.setOnValueChangedListener(new BaseSearchSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged() {
                Optional<SupplierObject> findSupp;
                SupplierObject supp = null;

                if (spinnerSupplier.getSelectedData().size()  == 0) {
                    spinnerProduct.setVisibility(View.GONE);
                    productPart.setVisibility(View.GONE);
                    spinnerCategory.setVisibility(View.GONE);
                    categoryPart.setVisibility(View.GONE);
                    PrefManager.getInstance().putString("ReferenceNumber","");
                    referralNumber.setText(null);
                    temp.setText(ExtensionsKt.getResourceString(ReceivingActivity.this,R.string.deliveries_take_reading));
                    temp.setEnabled(false);
                    temperaturePart.setEnabled(false);
                    temp.setTextColor(ContextCompat.getColor(ReceivingActivity.this, android.R.color.darker_gray));
                    weight.setEnabled(false);
                    pictureBtn.setEnabled(false);
                    insertWeight.setTextColor(ContextCompat.getColor(ReceivingActivity.this, android.R.color.darker_gray));
                    pictureSelect.setTextColor(ContextCompat.getColor(ReceivingActivity.this, android.R.color.darker_gray));
                    setAcceptDisabled();
                }
                if (spinnerSupplier.getSelectedData().size() > 0) {
                    // Lookup is by display name ignoring case, so with two suppliers of the same
                    // name the first in listSupplier is used.
                    findSupp = listSupplier.stream().filter(c -> c.getName().equalsIgnoreCase(spinnerSupplier.getSelectedData().get(0).getName())).findFirst();
                    supp = findSupp.orElse(null);
                    // The stored value is the supplier's index in listSupplier; elsewhere only its
                    // difference from -1 is tested, as "a supplier is chosen".
                    int supplierListIndex = listSupplier.indexOf(supp);
                    PrefManager.getInstance().putInt("userChoiceSpinner", supplierListIndex);
                    spinnerCategory.setVisibility(View.GONE);
                    categoryPart.setVisibility(View.GONE);
                    spinnerProduct.setVisibility(View.GONE);
                    productPart.setVisibility(View.GONE);
                    weight.setEnabled(true);
                    insertWeight.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    weightArrow.setBackgroundResource(R.drawable.pa_rightarrowsm);
                    pictureArrow.setBackgroundResource(R.drawable.pa_rightarrowsm);
                    pictureBtn.setEnabled(true);
                    pictureSelect.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    referralNumber.setVisibility(View.VISIBLE);
                    referralNumber.setText(PrefManager.getInstance().getString("ReferenceNumber", ""));
                    // The watcher stores every edit of the reference number and re-evaluates the
                    // buttons, since the reference is required by both accept and reject.
                    referralNumber.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            PrefManager.getInstance().putString("ReferenceNumber",editable.toString());
                            updateButtonStates();
                        }
                    });
                    PrefManager.getInstance().putInt("Supplier_no", supp.getSupplierNo());
                    PrefManager.getInstance().putString("Supplier_name", supp.getName());
                    // Fresh lists for this supplier; making listGeneralDataCategory and
                    // listGeneralDataProduct non-null switches updateButtonStates and the accept
                    // handler to the stricter test.
                    listCategory = new ArrayList<>();
                    listGeneralDataCategory = new ArrayList<>();
                    listGeneralDataProduct = new ArrayList<>();

                    // Unlike the supplier filter there is no break, so every distinct category is
                    // collected; products in categories 3, 3 and 5 give categories 3 and 5.
                    for (int j = 0; j < listProductTotal.size(); j++) {
                        if (listProductTotal.get(j).getSupplierNo() == supp.getSupplierNo() && !containsCategory(listCategory, listProductTotal.get(j).getCategoryId())) {
                            listCategory.add(new SupplierCategoryObject(listProductTotal.get(j).getCategoryId(), listProductTotal.get(j).getCategoryName()));
                        }
                    }

                    for (int j = 0; j < listCategory.size(); j++) {
                        listGeneralDataCategory.add(new GeneralModel(listCategory.get(j).getId()+"",listCategory.get(j).getName()));
                    }

                    if (listGeneralDataCategory !=null && listGeneralDataCategory.size() > 0) {
                        spinnerCategory.setVisibility(View.VISIBLE);
                        categoryPart.setVisibility(View.VISIBLE);
                        spinnerCategory. setSpinnerBackground(R.drawable.spinner_bg_transparent);
                        spinnerCategory.setSearchable(true);
                        spinnerCategory.setEnableSearchHeader(true);
                        spinnerCategory.setSearchHeaderText(getResources().getString(R.string.select_category));
                        spinnerCategory.setData(listGeneralDataCategory);
                        // Each pick of a supplier installs a new listener on the category spinner
                        // with the data built for that supplier.
                        spinnerCategory.setOnValueChangedListener(new BaseSearchSpinner.OnValueChangedListener() {
                            @Override
                            public void onValueChanged() {
                                // Emptying the category hides the products and disables the
                                // temperature step and accept.
                                if (spinnerCategory.getSelectedData().size() == 0) {
                                    spinnerProduct.setVisibility(View.GONE);
                                    productPart.setVisibility(View.GONE);
                                    temp.setText(ExtensionsKt.getResourceString(ReceivingActivity.this,R.string.deliveries_take_reading));
                                    temp.setEnabled(false);
                                    temperaturePart.setEnabled(false);
                                    temp.setTextColor(ContextCompat.getColor(ReceivingActivity.this, android.R.color.darker_gray));
                                    setAcceptDisabled();
                                }
                                if (spinnerCategory.getSelectedData().size() > 0) {
                                    // Both "CategoryId" and "CategorySupplierId" get the selected
                                    // category id; the ids were built from ints, so parseInt reads
                                    // them back.
                                    PrefManager.getInstance().putInt("CategoryId",Integer.parseInt(spinnerCategory.getSelectedData().get(0).getId()));
                                    PrefManager.getInstance().putString("CategoryName", spinnerCategory.getSelectedData().get(0).getName());
                                    PrefManager.getInstance().putInt("CategorySupplierId",Integer.parseInt(spinnerCategory.getSelectedData().get(0).getId()));
                                    spinnerProduct.setSearchEnabled(true);
                                    spinnerProduct.setVisibility(View.VISIBLE);
                                    spinnerProduct.setHintText("Select Products...");
                                    productPart.setVisibility(View.VISIBLE);

                                    // Must run after the preferences above are written, because
                                    // setupProductSpinner filters on "CategoryId" and
                                    // "Supplier_no".
                                    setupProductSpinner();
                                }
                            }
                        });
                    }
                    // Runs with the lists now non-null, so accept stays disabled until a category
                    // and products are also chosen.
                    updateButtonStates();
                } else {
                    // Reached when the selection is empty and marks that no supplier is chosen.
                    PrefManager.getInstance().putInt("userChoiceSpinner", -1);
                }
            }
        });
    }

    /**
     * Runs on return from the picture, date, probe or other screens and redraws the fields from
     * the stored preferences.
     */
    @Override
    public void onResume() {
        super.onResume();
        FirebaseUtil.logScreenSelect("ReceivingActivity");
        comment.setText(PrefManager.getInstance().getString("CommentDelivery", ""));

        // Shows "Picture Taken" if any file in the app's pictures folder has "Deliveries" in its
        // name: with files a.jpg then Deliveries_1.jpg, the first sets "Take a Picture" and the
        // second overwrites it and stops the loop.
        File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (path.listFiles().length!= 0) {
            for (File f : path.listFiles()) {
                if (f.isFile() && f.getName().contains("Deliveries")) {
                    pictureSelect.setText("Picture Taken");
                    break;
                }
                else {
                    pictureSelect.setText("Take a Picture");
                }
            }
        }else {
            pictureSelect.setText("Take a Picture");
        }
        // Restoring the text also fires any reference watchers, which save the same value back and
        // re-evaluate the buttons.
        referralNumber.setText(PrefManager.getInstance().getString("ReferenceNumber", ""));
        // Without a stored date the packaging text resource is shown instead.
        insertWeight.setText(PrefManager.getInstance().getString("UsebyDate", ExtensionsKt.getResourceString(this,R.string.deliveries_packaging)));

        // Recomputed after the reference number is restored, since both buttons depend on it.
        updateButtonStates();

        // A stored reading is shown in green when "Range" is false, and in red with the
        // "ActionProbe" text appended when it is true; without a reading the prompt to record one
        // is shown.
        if(PrefManager.getInstance().getBoolean("TempDetected", false)) {
        if (!PrefManager.getInstance().getBoolean("Range", false)){
                temp.setText(PrefManager.getInstance().getString("TemperatureDetected", null) + " \u00B0C ");
                temp.setTextColor(Color.GREEN);
                temp.setAlpha((float) 1.0);
            } else {
                temp.setText(PrefManager.getInstance().getString("TemperatureDetected", null) + " \u00B0C / " + PrefManager.getInstance().getString("ActionProbe", ""));
                temp.setTextColor(Color.RED);
            }
        } else {
            temp.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            temp.setText("Record a Temperature");
        }
    }
}
