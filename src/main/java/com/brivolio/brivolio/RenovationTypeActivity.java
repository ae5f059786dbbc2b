/*
 * Shows a checklist of renovation types passed in by the caller and returns the ones the user
 * ticks. The caller supplies both the full list and the already selected entries as string-list
 * extras; onCreate copies them into dataRows and selectedTypes. Row taps and checkbox clicks both
 * go through handleRowTap, which toggles membership in selectedTypes and asks the adapter to
 * redraw. Done returns selectedTypes under the same extra key with RESULT_OK, while Cancel and
 * Back return RESULT_CANCELED with no data.
 */
package com.brivolio.brivolio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class RenovationTypeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key for the full list of types the caller wants shown.
     */
    public static final String INTENT_DATA_RENOVATION_TYPES = "INTENT_DATA_RENOVATION_TYPES";
    /**
     * Extra key used in both directions: the caller's initial selection on the way in, and the
     * final selection on the way out.
     */
    public static final String INTENT_DATE_SELECTED_RENOVATION_TYPES = "INTENT_DATE_SELECTED_RENOVATION_TYPES";

    public static final int REQUEST_CODE = 24681;

    /**
     * Backing list for the adapter. The adapter is built on this same list, so it must be filled
     * before the adapter is set.
     */
    private ArrayList<String> dataRows = new ArrayList<>();
    /**
     * Current selection, matched by string equality against dataRows entries.
     */
    private ArrayList<String> selectedTypes = new ArrayList<>();

    private ListView listView;
    private ArrayAdapter<String> listAdapter;

    private Button cancelButton;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renovation_type);

        try {

            String title = "Select Renovation Type(s)";
            setCommonToolbar(title, true, true);

            Intent intent = getIntent();
            // Missing extras leave the lists empty, which gives an empty list view rather than an
            // error.
            ArrayList<String> data = intent.getStringArrayListExtra(INTENT_DATA_RENOVATION_TYPES);
            if (data != null) {
                dataRows.addAll(data);
            }

            ArrayList<String> selected = intent.getStringArrayListExtra(INTENT_DATE_SELECTED_RENOVATION_TYPES);
            if(selected != null) {
                selectedTypes.addAll(selected);
            }

            listView = (ListView) findViewById(R.id.renovationTypeListView);
            listAdapter = new RenovationTypeAdapter(this, dataRows);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    final String type = dataRows.get(position);
                    App.logInfo(this + "onItemClick type=" + type);
                    handleRowTap(type);
                }
            });
            listAdapter.notifyDataSetChanged();

            cancelButton = (Button)findViewById(R.id.cancelButton);
            doneButton = (Button)findViewById(R.id.doneButton);

            cancelButton.setOnClickListener(this);
            doneButton.setOnClickListener(this);


        }  catch (Exception ex) {
            App.handleException(this, ex);
        }

    }

    /**
     * Toggles the type in or out of the selection. Because getView reads selectedTypes on every
     * bind, notifyDataSetChanged is what brings the checkboxes in line with the list.
     */
    void handleRowTap(String type) {
        //update local structure
        if (selectedTypes.contains(type)) {
            selectedTypes.remove(type);
        } else {
            selectedTypes.add(type);
        }
        listAdapter.notifyDataSetChanged();
    }


    /**
     * Cancel and the system back key both end here, so any toggles made are discarded.
     */
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    public void onClick(View v) {

        if(cancelButton == v) {
            onBackPressed();
        } else if(doneButton == v) {
            Intent resultIntent = new Intent();
            // Sends back the whole selection, including entries that were only passed in and never
            // touched.
            resultIntent.putExtra(INTENT_DATE_SELECTED_RENOVATION_TYPES, selectedTypes);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    public class RenovationTypeAdapter extends ArrayAdapter<String> {

        public RenovationTypeAdapter(Context context, ArrayList<String> types) {
            // Resource id 0 is never used, since getView inflates its own row layout.
            super(context, 0, types);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final String type = getItem(position);

            // Recycled rows are reused as they are, so every field below must be set again on each
            // bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.renovation_type_row, parent, false);
            }

            TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
            nameTextView.setText(type);

            CheckBox checkbox = (CheckBox)convertView.findViewById(R.id.checkbox);
            // The checked state comes from selectedTypes, not from the recycled view, so a reused
            // row never keeps another type's tick.
            boolean checked = selectedTypes.contains(type);
            checkbox.setChecked(checked);
            // The listener is replaced on each bind so it captures this row's type. A click flips
            // the box itself, then handleRowTap toggles the list and the redraw sets the box to
            // match.
            checkbox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    App.logInfo(this + "onClick type=" + type);
                    handleRowTap(type);
                }
            });

            return convertView;
        }
    }

}
