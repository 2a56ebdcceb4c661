/*
 * Builds news rows from JSON objects with a cover image, title and creation text. The cover loads
 * asynchronously through Picasso from the object's own URL, with a placeholder for missing or
 * failed images.
 */
package com.syvaria.padelmode.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.padelmode.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsListAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    private ArrayList<JSONObject> values;

    public NewsListAdapter(Context context, ArrayList<JSONObject> values) {
        super(context, R.layout.news_list_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, since convertView is ignored.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.news_list_cell, parent, false);


        try {
            JSONObject news = values.get(position);

            ImageView news_cover = rowView.findViewById(R.id.news_cover);
            TextView news_title = rowView.findViewById(R.id.news_title);
            TextView news_date = rowView.findViewById(R.id.news_date);

            // image_url is used as a complete URL with no base prefix added; an empty one shows the
            // placeholder.
            String cover_url = news.getString("image_url");

            // Whitespace also counts as empty: a URL of "  " trims to "", so null is passed and
            // only the placeholder shows.
            Picasso.with(context).load(cover_url.trim().isEmpty() ? null : cover_url)
                    .placeholder(context.getResources().getDrawable(R.drawable.bgplaceholder))
                    .error(context.getResources().getDrawable(R.drawable.bgplaceholder))
                    .into(news_cover);

            news_title.setText(news.getString("title"));
            // created_on is shown exactly as received, with no date parsing or formatting.
            news_date.setText(news.getString("created_on"));
        } catch (JSONException e) {
            // The error is logged under the tag "News" so a malformed item shows up in logcat.
            Log.e("News", e.getMessage());
            // A null row would make ListView throw, so a malformed item keeps what was filled.
            return rowView;
        }

        return rowView;
    }
}
