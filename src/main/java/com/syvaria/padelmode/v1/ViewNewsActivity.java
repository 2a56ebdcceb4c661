/*
 * Displays one news item passed as JSON text in the "news" intent extra: its cover image, title,
 * date and HTML body. A back control closes the screen.
 */
package com.syvaria.padelmode.v1;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.padelmode.R;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewNewsActivity  extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_nes);
		
		this.findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				ViewNewsActivity.this.finish();
			}
		});
		
		
		try {
			// A missing key throws and stops filling the remaining views, which then keep their
			// layout defaults.
			JSONObject news = new JSONObject(this.getIntent().getExtras().getString("news"));
			
			ImageView news_cover = this.findViewById(R.id.news_cover);
			TextView news_title = this.findViewById(R.id.news_title);
			TextView news_date = this.findViewById(R.id.news_date);
			TextView news_text = this.findViewById(R.id.news_text);
			
			String cover_url = news.getString("image_url");
			
			// A blank or whitespace-only URL is passed as null, so Picasso shows the placeholder
			// instead of making a request.
			Picasso.with(this).load(cover_url.trim().isEmpty() ? null : cover_url)
                .placeholder(getResources().getDrawable(R.drawable.bgplaceholder))
                .error(getResources().getDrawable(R.drawable.bgplaceholder))
		        .into(news_cover);
			
			news_title.setText(news.getString("title"));
			news_date.setText(news.getString("created_on"));
			// contents is rendered as HTML markup rather than plain text.
			news_text.setText(Html.fromHtml(news.getString("contents")));
			
		} catch (JSONException e) {}
		
	}
}
