/*
 * Base activity that ties the side drawer's menu entries to navigation. onResume registers this
 * activity as the click listener on the drawer toggle, each menu row and the logout label, and
 * onClick dispatches by view id to open the drawer, start a screen, finish or log out. Logout
 * clears stored login preferences, calls the logout endpoint and returns to the start screen
 * however that call ends.
 */
package com.syvaria.padelmode.support;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.v1.ContactsActivity;
import com.syvaria.padelmode.v1.EditProfileActivity;
import com.syvaria.padelmode.v1.InitialSearchActivity;
import com.syvaria.padelmode.v1.NewsActivity;
import com.syvaria.padelmode.v1.StartActivity;
import com.syvaria.padelmode.v1.UserReservationsActivity;

public class SideBarActivity extends LocationAwareActivity implements View.OnClickListener{

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
    
    @Override 
    protected void onResume() {
    	super.onResume();
    	
    	// Listeners are set on every resume; menu_back is the only entry checked for null, so a
    	// layout may leave it out.
    	getLinearLayout(R.id.open_drawer).setOnClickListener(this);
    	getRelativeLayout(R.id.navList).setOnClickListener(this); //To avoid touches from the list
    	
    	getLinearLayout(R.id.menu_search).setOnClickListener(this);
    	getLinearLayout(R.id.menu_bookings).setOnClickListener(this);
    	getLinearLayout(R.id.menu_profile).setOnClickListener(this);
    	getLinearLayout(R.id.menu_news).setOnClickListener(this);
    	getLinearLayout(R.id.menu_contacts).setOnClickListener(this);
    	getTextView(R.id.menu_logout).setOnClickListener(this);
    	
    	LinearLayout back_button = getLinearLayout(R.id.menu_back);
    	if(back_button != null){
    		back_button.setOnClickListener(this);
    	}
    }
    
	@Override
	public void onClick(View v) {		
		if(v.getId() == R.id.open_drawer){
			// Opens the drawer from the left edge, where the menu sits in the drawer_layout.
			DrawerLayout drawer = findViewById(R.id.drawer_layout);
			drawer.openDrawer(Gravity.LEFT);
		}else if(v.getId() == R.id.menu_search){
			Intent intent = new Intent(SideBarActivity.this, InitialSearchActivity.class);
			startActivity(intent);
		}else if(v.getId() == R.id.menu_bookings){
			Intent intent = new Intent(SideBarActivity.this, UserReservationsActivity.class);
			startActivity(intent);
		}else if(v.getId() == R.id.menu_profile){
			Intent intent = new Intent(SideBarActivity.this, EditProfileActivity.class);
			startActivity(intent);
		}else if(v.getId() == R.id.menu_news){
			Intent intent = new Intent(SideBarActivity.this, NewsActivity.class);
			startActivity(intent);
		}else if(v.getId() == R.id.menu_contacts){
			Intent intent = new Intent(SideBarActivity.this, ContactsActivity.class);
			startActivity(intent);
		}else if(v.getId() == R.id.navList){
			//Do nothing to avoid touches from the list
		}else if(v.getId() == R.id.menu_back){
			// Closes this screen and returns to the one below it.
			finish();
		}else if(v.getId() == R.id.menu_logout){
			showLoading(R.string.profile_logout_loading_title, R.string.profile_logout_loading_message);
			
			// Preferences are cleared before the network call, so the local login is gone even if
			// the logout request fails.
			SharedPreferences preferences = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);
			//Clear prefs anyway
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("user_id");
			editor.remove("logged_once");
			editor.commit();				
			
			// Both callbacks do the same thing: hide the loading view, start StartActivity with
			// CLEAR_TOP and NEW_TASK so earlier screens are removed, then finish this one.
			HttpWrapper.get(Globals.api("auth/logout"), null, new PostRequest.PostRequestDelegateImp(){
				@Override
				public void onSuccess(String result, String identifier) {
					hideLoading();
					Intent intent = new Intent(self, StartActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				}

				@Override
				public void onFailure(String error, String identifier) {
					hideLoading();
					Intent intent = new Intent(self, StartActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				}
				
			});
		}
	}
}
