/*
 * Shows a list of ATime rows in a dialog and lets the user pick one whose available flag is "Y".
 * onCreate binds a RowAdapter to the dataRows list, and RowAdapter greys out rows that are not
 * "Y". A valid click writes the time into the optional timeField, calls the optional click
 * listener and then the optional Listener, in that order, and dismisses the dialog. The title and
 * rows are read in onCreate, so set them before the dialog is first shown.
 */
package com.brivolio.brivolio;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolio.brivolio.beans.ATime;

import java.util.ArrayList;

public class TimesDialog extends Dialog {

    /**
     * onCreate builds the adapter on this list object and the click handler indexes into it, so
     * clicked positions match the shown rows only while both use the same list.
     */
    private ArrayList<ATime> dataRows = new ArrayList<ATime>();
    private ListView listView;
    private ArrayAdapter<ATime> listAdapter;
    private TextView alertTitleTextView;

    /**
     * Default heading, copied into the title view once in onCreate.
     */
    private String alertTitle = "Select Time";
    private TextView timeField;
    View.OnClickListener dialogClickListener;

    private Listener listener;

    public TimesDialog(Context context, View.OnClickListener dialogClickListener) {
        super(context);
        this.dialogClickListener = dialogClickListener;
    }

    public TimesDialog(Context context, TextView timeField) {
        super(context);
        this.timeField = timeField;
    }

    public TimesDialog(Context context) {
        super(context);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timesdialog);

        alertTitleTextView = (TextView) findViewById(R.id.alertTitleTextView);
        alertTitleTextView.setText(alertTitle);

        listView = (ListView) findViewById(R.id.listView);
        listAdapter = new RowAdapter(this.getContext(), dataRows);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ATime time = dataRows.get(position);
                    // Rows with a null or non-"Y" flag are ignored and the dialog stays open;
                    // calling equals on the literal keeps a null flag from throwing.
                    if("Y".equals(time.getAvailable())) {
                        if (timeField != null)
                            timeField.setText(time.getTime());
                        if (dialogClickListener != null)
                            dialogClickListener.onClick(view);
                        if (listener != null)
                            listener.timeSelected(time.getTime());
                        // Dismissal comes after all three callbacks, so they run while the dialog
                        // is still showing.
                        TimesDialog.this.dismiss();
                    }
                } catch(Exception e) {
                    // A failure in a callback is logged and the dialog is left open.
                    App.logError("onItemClick failed: " + e.getMessage(), e);
                }
            }
        });
    }

    public interface Listener {
        public void timeSelected(String time);
    }

    public class RowAdapter extends ArrayAdapter<ATime> {

        public RowAdapter(Context context, ArrayList<ATime> aDataRowList) {
            // A resource id of 0 works because getView inflates time_row itself instead of relying
            // on the base class.
            super(context, 0, aDataRowList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ATime dataRow = getItem(position);
            // Recycled row views are reused and only inflated when none is offered.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.time_row, parent, false);

            TextView timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
            timeTextView.setText(dataRow.getTime());
            int timeColorEnabled = getContext().getResources().getColor(R.color.timetextenabled);
            int timeColorDisabled = getContext().getResources().getColor(R.color.timetextdisabled);
            // Any value but "Y", null included, gets the disabled colour, matching the click rule
            // above.
            timeTextView.setTextColor(!"Y".equals(dataRow.getAvailable()) ? timeColorDisabled : timeColorEnabled);
            return convertView;
        }
    }

    public ArrayList<ATime> getDataRows() {
        return dataRows;
    }

    public void setDataRows(ArrayList<ATime> aDataRows) {
        // Only the reference is swapped and the adapter is not notified, so a call after onCreate
        // leaves the list shown unchanged.
        dataRows = aDataRows;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
