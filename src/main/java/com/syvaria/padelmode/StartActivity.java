/*
 * Sends every launch on to the v1 StartActivity and closes itself. On resume it loads a page
 * through the inherited setupWebview: the "page" intent extra if given, else index.html, and only
 * once the inherited reloadOnResume flag is set.
 */
package com.syvaria.padelmode;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.syvaria.padelmode.support.ACBaseWebActivity;

public class StartActivity extends ACBaseWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, com.syvaria.padelmode.v1.StartActivity.class);
		startActivity(intent);

		// Finishing right after the start keeps this activity off the back stack, so Back from the
		// v1 screen does not return here.
		this.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A resume while the flag is false only sets it and returns, so loading starts from the
		// next resume.
		if (!this.reloadOnResume) {
			this.reloadOnResume = true;
			return;
		}
		
		String page = "index.html";
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String p = bundle.getString("page");
			if (p != null) page = p;
		}
		
		this.setupWebview(page);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_start, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed here and does nothing more.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
