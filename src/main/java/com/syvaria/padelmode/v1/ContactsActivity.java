/*
 * Lists the clubs' contacts from the "clubs" array stored in Globals, under the screen title
 * "Contactos".
 */
package com.syvaria.padelmode.v1;

import android.os.Bundle;
import android.view.Window;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.adapters.ContactsListAdapter;
import com.syvaria.padelmode.support.Globals;
import com.syvaria.padelmode.support.SideBarActivity;

/**
 * The clubs' contacts, from the "clubs" list loaded at the start.
 */
public class ContactsActivity extends SideBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_contacts);

        getTextView(R.id.menu_title).setText("Contactos");

        // Gets an empty list when "clubs" has not been stored yet, so the screen shows no rows
        // rather than failing.
        getListView(R.id.contacts).setAdapter(new ContactsListAdapter(this, Globals.getArrayList("clubs")));
    }
}
