/*
 * Turns a list of club JSON objects into contact rows showing a cover image, name, address and
 * phone. Each row is filled straight from its object's keys, and the cover is fetched
 * asynchronously by Picasso from a URL built on Globals.COVER_PHOTO_URL.
 */
package com.syvaria.padelmode.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.support.Globals;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsListAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    /**
     * This is the same list handed to super, so the positions ArrayAdapter counts match what
     * getView reads.
     */
    private ArrayList<JSONObject> values;

    public ContactsListAdapter(Context context, ArrayList<JSONObject> values) {
        super(context, R.layout.contacts_list_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not used; every call inflates a new row, so no state carries over between
        // rows.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.contacts_list_cell, parent, false);

        try {
            JSONObject club = values.get(position);

            ImageView contact_cover = rowView.findViewById(R.id.contact_cover);
            TextView contact_title = rowView.findViewById(R.id.contact_title);
            TextView contact_address = rowView.findViewById(R.id.contact_address);
            TextView contact_phone = rowView.findViewById(R.id.contact_phone);

            // A missing "cover_photo", "name", "address" or "phone" key throws JSONException and
            // the row keeps what was filled before it.
            String cover_url = club.getString("cover_photo");
            // The key is appended with no separator, e.g. "a.jpg" becomes COVER_PHOTO_URL
            // immediately followed by "a.jpg", so the base must end where the file name begins.
            cover_url = Globals.COVER_PHOTO_URL + cover_url;

            // bgplaceholder shows while the image loads and stays if the load fails, so the cell
            // never shows a blank cover.
            Picasso.with(context).load(cover_url)
                    .placeholder(context.getResources().getDrawable(R.drawable.bgplaceholder))
                    .error(context.getResources().getDrawable(R.drawable.bgplaceholder))
                    .into(contact_cover);

            contact_title.setText(club.getString("name"));
            // The Portuguese labels are fixed strings put before the raw values, not resources.
            contact_address.setText("Morada: " + club.getString("address"));
            contact_phone.setText("Telefone: " + club.getString("phone"));
        } catch (JSONException e) {
            // A malformed club still gets its row, since ListView throws on a null one.
            return rowView;
        }

        return rowView;
    }
}
