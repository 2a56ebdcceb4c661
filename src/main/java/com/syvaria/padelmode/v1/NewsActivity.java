/*
 * Lists the news items cached in Globals under "news", or shows the empty view when the array has
 * no entries. Tapping an item opens ViewNewsActivity with that item's JSON passed as a string
 * extra.
 */
package com.syvaria.padelmode.v1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.adapters.NewsListAdapter;
import com.syvaria.padelmode.support.Globals;
import com.syvaria.padelmode.support.SideBarActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends SideBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_news);

        getTextView(R.id.menu_title).setText("Notícias");

        final ArrayList<JSONObject> newsArray = new ArrayList<JSONObject>();

        // Nothing here checks for null, so "news" must already be in Globals when this screen
        // opens.
        JSONArray news = (JSONArray)Globals.get("news");

        // Entries that are not JSON objects are skipped, so newsArray can be shorter than news.
        for (int i = 0; i < news.length(); i++) {
            try {
                newsArray.add(news.getJSONObject(i));
            } catch (JSONException e) {

            }
        }

        // Emptiness is judged from the raw array length, not from the number of entries kept.
        if (news.length() == 0) {
            findViewById(R.id.news).setVisibility(View.GONE);
            findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.news).setVisibility(View.VISIBLE);
            findViewById(R.id.empty_view).setVisibility(View.GONE);
        }

        NewsListAdapter adapter = new NewsListAdapter(this, newsArray);
        ListView lv = findViewById(R.id.news);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(self, ViewNewsActivity.class);
                // position indexes newsArray, the list the adapter shows; the item is passed as
                // its JSON text, so the receiver has to parse it again.
                intent.putExtra("news", newsArray.get(position).toString());

                startActivity(intent);
            }
        });
    }
}
