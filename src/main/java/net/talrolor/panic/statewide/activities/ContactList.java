/*
 * Lets the user pick a phone number from the contacts. onCreate wires the list tap and then either
 * loads contacts at once or asks for READ_CONTACTS, in which case loading waits for
 * onRequestPermissionsResult. loadContacts fills two parallel lists, the display text and the bare
 * number, so a tapped position maps straight to its number. A denial closes the screen.
 */
package net.talrolor.panic.statewide.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import net.talrolor.panic.statewide.R;

/**
 * Lists the phone's contacts that have a number. A pick returns RESULT_OK with extra "number"
 * (read by Registration.onActivityResult).
 */
public class ContactList extends AppCompatActivity {

    /**
     * Request code that matches this screen's permission request to its result callback.
     */
    private static final int RC_READ_CONTACTS = 1;
    /**
     * entries and numbers are always appended together, so the same index refers to the same row
     * in both.
     */
    private final ArrayList<String> entries = new ArrayList<>();
    private final ArrayList<String> numbers = new ArrayList<>();
    private ListView contactList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        contactList = (ListView) findViewById(R.id.contact_list);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The list adapter shows entries, and the same position picks the matching bare
                // number to return.
                result.putExtra("number", numbers.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            // The permission dialog is asynchronous. The list stays empty until
            // onRequestPermissionsResult calls loadContacts.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, RC_READ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_READ_CONTACTS) {
            // grantResults can be empty when the request is interrupted, and that case counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else {
                Toast.makeText(this, "Permission to read contacts denied!", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void loadContacts() {
        // Queries phone-number rows and not contacts, so a person with two numbers appears twice.
        // Rows come sorted by display name.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Each row shows the name above the number, for example "Ann\n555 0100".
                entries.add(cursor.getString(0) + "\n" + cursor.getString(1));
                numbers.add(cursor.getString(1));
            }
            cursor.close();
        }
        if (numbers.isEmpty()) {
            // With no numbers the screen still stays open and shows an empty list after the toast.
            Toast.makeText(this, "No contacts available!", Toast.LENGTH_SHORT).show();
        }
        contactList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
    }
}
