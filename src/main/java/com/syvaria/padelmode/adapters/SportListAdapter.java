/*
 * Builds sport rows showing a name and photo read from each JSON object through
 * Globals.getStringFromObject. The photo loads asynchronously through Picasso.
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

import org.json.JSONObject;

public class SportListAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    private ArrayList<JSONObject> values;

    public SportListAdapter(Context context, ArrayList<JSONObject> values) {
        super(context, R.layout.sports_list_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item is looked up before the row is inflated. A fresh row is built every call
        // because convertView is ignored.
        JSONObject sport = values.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.sports_list_cell, parent, false);

        ImageView sportImage = rowView.findViewById(R.id.sport_image);
        TextView sportName = rowView.findViewById(R.id.sport_name);

        sportName.setText(Globals.getStringFromObject(sport, "name"));
        // The photo value is used as the full URL with no base prefix, and no placeholder is set,
        // so the image view stays empty until the load completes or fails.
        Picasso.with(context).load(Globals.getStringFromObject(sport, "photo")).into(sportImage);

        return rowView;
    }
}
