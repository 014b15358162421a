/*
 * Builds the supplier delivery form: a customer spinner, a reference-number spinner, and rows that
 * open other screens for product, weight, probe reading and picture. The customer, recipient and
 * reference lists are stored in PrefManager as JSON string lists. Each list is seeded with
 * defaults on first use and saved again whenever the user adds an entry through a dialog. Values
 * chosen on the screens it launches come back only through PrefManager, and onResume reads them.
 * onResume then relabels and recolours the product and temperature fields.
 */
package com.quadarix.app.mono.deliveries;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.CallbackBle;
import com.quadarix.app.mono.cooking_and_chilling.ScanNfcProbe;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.occurrences.AddDeliveryPictureActivity;
import com.quadarix.app.mono.occurrences.WeightPicker;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.ToastUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SupplyingFragment extends Fragment {
    LinearLayout productPart;
    LinearLayout picturebtn;
    Button exit;
    Spinner spinner, spinner2;
    TextView temp;
    TextView insertWeight;
    EditText insertRecipient;
    LinearLayout weight;
    Button report;
    LayoutInflater layoutInflater;
    List<String> listaCompany;
    List<String> refNumber;
    ArrayAdapter<String> adapter, adapter2;
    TextView selectProduct;
    /**
     * Captured before any recolouring so onResume can restore the normal colours after the label
     * has been set to gray, green or red.
     */
    ColorStateList tempDefaultColors;

    /**
     * Preference keys under which the three lists are stored as JSON arrays of strings.
     */
    public static final String LISTA_CUSTOMER = "ListaCustomer";
    public static final String LIST_RECIPIENT = "ListRecipient";
    public static final String LISTA_REF_NO = "ListaRefNo";

    /**
     * Sentinel entry kept as the last customer; selecting it opens the add-customer dialog instead
     * of choosing a customer.
     */
    public static final String ADD_CUSTOMER = "Add Customer";

    List<SupplierObject> listSupplier;

    List<String> quality;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_supplying, container, false);
        productPart = (LinearLayout) view.findViewById(R.id.product_part);
        picturebtn = (LinearLayout) view.findViewById(R.id.picture_part);
        productPart.setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), ScanNfcProbe.class);
            startActivity(intent);
        });
        weight = view.findViewById(com.quadarix.app.R.id.weight_part);
        weight.setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), WeightPicker.class);
            startActivity(intent);
        });
        insertWeight = view.findViewById(R.id.weight_select);
        report = view.findViewById(R.id.reportbtn);
        exit = (Button) view.findViewById(R.id.exitbtn);
        insertRecipient = view.findViewById(R.id.insert_recipient);
        selectProduct = view.findViewById(R.id.product_select);
        exit.setOnClickListener(v -> {
            // Resets the shared "position" preference and clears the Bluetooth continuation flags
            // before returning to MainActivity. CLEAR_TOP and REORDER_TO_FRONT bring an existing
            // instance forward rather than stacking a new one.
            PrefManager.getInstance().putInt("position", 0);
            Intent intent = new Intent(requireActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            PrefManager.getInstance().putBoolean("StillConnected", false);
            CallbackBle.shouldContinue = false;
            PrefManager.getInstance().putBoolean("BTContinue", false);
            startActivity(intent);
        });
        picturebtn.setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), AddDeliveryPictureActivity.class);
            startActivity(intent);
        });
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/sourcesonpro.ttf");
        temp = (TextView) view.findViewById(R.id.temp);
        // Must run before onResume changes the colour, otherwise a gray or coloured state would be
        // saved as the default.
        tempDefaultColors = temp.getTextColors();
        listSupplier = new ArrayList<>();
        temp.setTypeface(tf);
        listSupplier = BaseTaskService.supplierRS.getList();
        // Puts a placeholder supplier with all numeric fields zero at index 0, ahead of the real
        // suppliers.
        listSupplier.add(0, new SupplierObject(0, "Select a Supplier", 0, 0, 0));
        temp.setOnClickListener(v -> {
            // Unlike the product row, this sets DeliveriesProbe first so the probe screen is
            // opened with that flag on.
            PrefManager.getInstance().putBoolean("DeliveriesProbe", true);
            Intent intent = new Intent(requireActivity(), ScanNfcProbe.class);
            startActivity(intent);
        });
        selectProduct.setOnClickListener(v-> {

            // Sets "position" to 1 before opening the category screen; the exit button sets it
            // back to 0.
            PrefManager.getInstance().putInt("position",1);
            Intent intent = new Intent(requireActivity(), CategorySupplier.class);
            startActivity(intent);

        });

        layoutInflater = LayoutInflater.from(requireActivity());
        listaCompany = new ArrayList<>();

        quality = new ArrayList<>();

        // An anonymous TypeToken subclass keeps the generic type List<String> through erasure, so
        // Gson can build a list of strings.
        final Type listType = new TypeToken<List<String>>() {
        }.getType();

        // Gson returns null for the empty-string default, so a missing preference leads to the
        // seeding branch below.
        listaCompany = new Gson().fromJson(PrefManager.getInstance().getString(LISTA_CUSTOMER, ""), listType);

        // First run: seeds the prompt entry plus the ADD_CUSTOMER sentinel and stores them, so
        // later runs take the else branch.
        if(listaCompany == null){
            listaCompany = new ArrayList<>();
            listaCompany.add(ExtensionsKt.getResourceString(getActivity(), R.string.deliveries_select_customer));
            listaCompany.add(ADD_CUSTOMER);
            String listaJson = new Gson().toJson(listaCompany);
            PrefManager.getInstance().putString(LISTA_CUSTOMER,listaJson);
        }else {
            listaCompany = new Gson().fromJson(PrefManager.getInstance().getString(LISTA_CUSTOMER, ""), listType);
        }
            // Recipient list follows the same load-or-seed pattern, with "Add Recipient" as its
            // last entry.
            quality = new Gson().fromJson(PrefManager.getInstance().getString(LIST_RECIPIENT,""), listType);
            if(quality ==null){
                quality = new ArrayList<>();
                quality.add("Select a Recipient");
                quality.add("Add Recipient");
                String listaJson = new Gson().toJson(quality);
                PrefManager.getInstance().putString(LIST_RECIPIENT, listaJson);
            }else{
                quality = new Gson().fromJson(PrefManager.getInstance().getString(LIST_RECIPIENT,""), listType);
            }
            refNumber = new ArrayList<>();
            refNumber = new Gson().fromJson(PrefManager.getInstance().getString(LISTA_REF_NO,""), listType);

            // The seeded reference list has a prompt, three preset numbers, and the localized
            // "add" entry last; that last entry is the trigger the second listener checks for.
            if(refNumber==null){
                refNumber = new ArrayList<>();
                refNumber.add(ExtensionsKt.getResourceString(getActivity(), R.string.deliveries_select_ref_no));
                refNumber.add("23"); refNumber.add("333"); refNumber.add("3993");
                refNumber.add(ExtensionsKt.getResourceString(getActivity(), R.string.deliveries_add_ref_no));
                String listaJson = new Gson().toJson(refNumber);
                PrefManager.getInstance().putString(LISTA_REF_NO,listaJson);
            } else {
                refNumber = new Gson().fromJson(PrefManager.getInstance().getString(LISTA_REF_NO,""), listType);
            }

        spinner = (Spinner) view.findViewById(R.id.spinner);
        spinner2 = (Spinner) view.findViewById(R.id.spinner2);

        spinner2.setOnItemSelectedListener(new ItemSelectedListener2());
        spinner.setOnItemSelectedListener(new ItemSelectedListener());

        // The adapters hold the same list objects that the add dialogs change, so
        // notifyDataSetChanged after an insert is enough to show the new entry.
        adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.spinneritem, refNumber);
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinneritem, listaCompany);
        spinner.setAdapter(adapter);
        spinner2.setAdapter(adapter2);

        adapter2.notifyDataSetChanged();
        adapter.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Watches the customer spinner and, when the ADD_CUSTOMER sentinel is picked, asks for a name
     * and inserts it into the stored customer list.
     */
    public class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

        // Selection when the listener was created; only a change from it opens the dialog
        String firstItem =String.valueOf(spinner.getSelectedItem());

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // The dialog opens only when the current selection's text differs from firstItem and
            // the selection is the sentinel.
            if (!firstItem.equals(String.valueOf(spinner.getSelectedItem()))) {
                temp.setAlpha(1f);

                if (spinner.getSelectedItem().equals(ADD_CUSTOMER)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    final View addCompany = layoutInflater.inflate(R.layout.add_item_company, null);
                    builder.setView(addCompany);
                    // An empty name shows a toast and returns without changing or saving the list.
                    builder.setPositiveButton("Add", (dialog, id1) -> {

                        EditText editText = addCompany.findViewById(R.id.edittext);
                        if (editText.getText().length() == 0)
                        {
                            ToastUtil.getInstance().showToast(getActivity(),"Please add name first");
                            return;
                        }
                        // Inserting at size-1 keeps the sentinel last: for ["Select customer",
                        // "Add Customer"] a new "Acme" goes in at index 1, giving ["Select
                        // customer", "Acme", "Add Customer"].
                        listaCompany.add(listaCompany.size()-1, editText.getText().toString());
                        String listaJson = new Gson().toJson(listaCompany);
                        // The whole list is saved again so the new customer survives the next
                        // onCreateView load.
                        PrefManager.getInstance().putString(LISTA_CUSTOMER,listaJson);

                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();



                }
            }


        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Same flow as ItemSelectedListener for the reference spinner, with a retitled dialog and
     * LISTA_REF_NO as the stored list.
     */
    public class ItemSelectedListener2 implements AdapterView.OnItemSelectedListener {

        String firstItem =String.valueOf(spinner2.getSelectedItem());

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!firstItem.equals(String.valueOf(spinner2.getSelectedItem()))) {
                // The match uses the current resource text, so the stored last entry must equal
                // that text for the dialog to open.
                if (spinner2.getSelectedItem().equals(ExtensionsKt.getResourceString(getActivity(), R.string.deliveries_add_ref_no))) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    final View addCompany = layoutInflater.inflate(R.layout.add_item_company, null);
                    builder.setView(addCompany);
                    TextView titleAlert = (TextView) addCompany.findViewById(R.id.title_alert);
                    titleAlert.setText("Insert new Reference No.");
                    builder.setPositiveButton("Add", (dialog, id1) -> {

                        EditText editText = addCompany.findViewById(R.id.edittext);
                        if (editText.getText().length() == 0)
                        {
                            ToastUtil.getInstance().showToast(getActivity(),"Please add name first");
                            return;
                        }
                        // As with customers, the new number goes in just before the trailing "add"
                        // entry.
                        refNumber.add(refNumber.size() - 1, editText.getText().toString());
                        String listaJson = new Gson().toJson(refNumber);
                        PrefManager.getInstance().putString(LISTA_REF_NO, listaJson);
                        
                        adapter2.notifyDataSetChanged();
                        dialog.dismiss();


                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Runs on each return to the fragment, so labels reflect whatever the launched screens saved
     * in PrefManager.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        insertWeight.setText(PrefManager.getInstance().getString("WeightSelected", ExtensionsKt.getResourceString(getActivity(), R.string.deliveries_weight)));
        selectProduct.setText(PrefManager.getInstance().getString("ProductSupplierName", ExtensionsKt.getResourceString(getActivity(), R.string.deliveries_select_product)));

        // With no product chosen, the temperature row is disabled and gray; once a product name is
        // stored, it becomes the enabled "take reading" prompt.
        if(selectProduct.getText().equals(ExtensionsKt.getResourceString(getActivity(), R.string.deliveries_select_product)))
        {
            temp.setText(ExtensionsKt.getResourceString(getActivity(), R.string.deliveries_select_product));
            temp.setEnabled(false);
            temp.setTextColor(Color.GRAY);
        }
        else
        {
            temp.setText(ExtensionsKt.getResourceString(getActivity(), R.string.deliveries_take_reading));
            temp.setEnabled(true);
            temp.setTextColor(tempDefaultColors);
        }

        // A detected temperature overrides both labels: the product shows "Category / Product" and
        // temp shows the reading.
        if(PrefManager.getInstance().getBoolean("TempDetected", false))
        {
            selectProduct.setText(PrefManager.getInstance().getString("CategoryName", "") + " / " + PrefManager.getInstance().getString("ProdName", ""));

            // Range false gives a green reading at full opacity; Range true gives a red reading
            // followed by the stored ActionProbe text.
            if(!PrefManager.getInstance().getBoolean("Range", false))
            {
                temp.setText(PrefManager.getInstance().getString("TemperatureDetected", null) + " °C ");
                temp.setTextColor(Color.GREEN);
                temp.setAlpha(1f);
            }
            else
            {
                temp.setText(PrefManager.getInstance().getString("TemperatureDetected", null) + " °C " + PrefManager.getInstance().getString("ActionProbe", ""));
                temp.setTextColor(Color.RED);
            }
        }
    }


}
