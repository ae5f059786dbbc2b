/*
 * Builds one contractor row by inflating its layout into itself. It hands out the inflated fields
 * and button through getters, so a caller can read the entries and attach the remove action.
 */
package com.brivolio.brivolio.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brivolio.brivolio.R;

/**
 * One contractor row of the renovation form: name, contact person and phone fields and a remove
 * button. The caller wires the remove button.
 */
public class ContractorView extends LinearLayout {

    private EditText nameField;
    private EditText personField;
    private EditText phoneField;
    private Button removeButton;

    public ContractorView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Inflating with this view as root and attach set to true makes the layout's views its
        // children, which is why findViewById below finds them.
        LayoutInflater.from(context).inflate(R.layout.view_contractor, this, true);
        nameField = (EditText) findViewById(R.id.contractorNameField);
        personField = (EditText) findViewById(R.id.contractorPersonField);
        phoneField = (EditText) findViewById(R.id.contractorPhoneField);
        removeButton = (Button) findViewById(R.id.contractorRemoveButton);
    }

    public EditText getNameField() {
        return nameField;
    }

    public EditText getPersonField() {
        return personField;
    }

    public EditText getPhoneField() {
        return phoneField;
    }

    public Button getRemoveButton() {
        return removeButton;
    }
}
