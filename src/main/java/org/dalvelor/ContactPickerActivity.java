/*
 * Lists every phone number of the contacts provider as a two-line row of name and number, then
 * returns the tapped row to the caller as extras. The rows are read once into a list of maps
 * before the adapter is built. The adapter and the tap handler both index that same list.
 */
package org.dalvelor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brivolio.brivolio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 전화번호가 있는 련락처를 보여주고 고른 이름과 번호를 돌려준다.
 * A tap returns RESULT_OK with INTENT_DATA_CONTACT_NAME and INTENT_DATA_PHONE; Back returns
 * RESULT_CANCELED. The caller must hold READ_CONTACTS.
 */
public class ContactPickerActivity extends Activity {

    public static final String INTENT_DATA_CONTACT_NAME = "INTENT_DATA_CONTACT_NAME";
    public static final String INTENT_DATA_PHONE = "INTENT_DATA_PHONE";

    /**
     * Each map is keyed by the two extra names, so the same keys feed the adapter's columns and
     * the result extras.
     */
    private final ArrayList<Map<String, String>> contacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_picker);

        // Filled before the adapter is made, since nothing later tells the adapter that the list
        // changed.
        loadContacts();

        ListView listView = (ListView) findViewById(R.id.contactListView);
        listView.setAdapter(new SimpleAdapter(this, contacts, android.R.layout.simple_list_item_2,
                new String[]{INTENT_DATA_CONTACT_NAME, INTENT_DATA_PHONE},
                new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header, so the tapped position is the index into contacts.
                Map<String, String> contact = contacts.get(position);
                Intent result = new Intent();
                result.putExtra(INTENT_DATA_CONTACT_NAME, contact.get(INTENT_DATA_CONTACT_NAME));
                result.putExtra(INTENT_DATA_PHONE, contact.get(INTENT_DATA_PHONE));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * One row per phone number, sorted by name, so a contact with two numbers shows twice.
     */
    private void loadContacts() {
        Cursor cursor = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // The query gives null when no contacts provider answers.
        if (cursor == null)
            return;

        try {
            while (cursor.moveToNext()) {
                Map<String, String> contact = new HashMap<>();
                // Column indexes follow the projection order: 0 is the display name, 1 the number.
                contact.put(INTENT_DATA_CONTACT_NAME, cursor.getString(0));
                contact.put(INTENT_DATA_PHONE, cursor.getString(1));
                contacts.add(contact);
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close();
        }
    }
}
