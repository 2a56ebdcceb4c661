/*
 * Shows the signed-in user's profile screen and sends its taps to editing, help, reservations or
 * logout. Each time the screen resumes, it fetches the profile for the user id held in Globals,
 * caches it there as "user_profile", and fills in the name and rounded picture. A parse or server
 * failure shows an error and closes the screen. Logout clears the stored login data first, then
 * calls the logout endpoint, and restarts at StartActivity with the back stack cleared whether
 * that call succeeds or fails.
 */
package com.syvaria.padelmode.v1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.objects.ACUserProfile;
import com.syvaria.padelmode.support.Globals;
import com.syvaria.padelmode.support.HttpWrapper;
import com.syvaria.padelmode.support.PostRequest;
import com.syvaria.padelmode.support.RoundedTransformation;
import com.syvaria.padelmode.support.SideBarActivity;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends SideBarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why it sits between
        // super.onCreate and the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_profile);

        getTextView(R.id.menu_title).setText("Perfil");
        getTextView(R.id.profile_edit).setOnClickListener(this);

        getTextView(R.id.profile_logout).setOnClickListener(this);

        getRelativeLayout(R.id.profile_reservations).setOnClickListener(this);
        getRelativeLayout(R.id.profile_help).setOnClickListener(this);

        getImageView(R.id.profile_football_icon).setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_futbol_o).colorRes(R.color.ac_light_gray));
        getImageView(R.id.profile_help_icon).setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_question).colorRes(R.color.ac_light_gray));
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Loading here rather than in onCreate refetches the profile every time the screen returns
        // to the front, for example after coming back from EditProfileActivity.
        loadProfile();
    }


    void loadProfile(){
        showLoading(R.string.profile_loading_title, R.string.profile_loading_message);
        HttpWrapper.get(Globals.api("profile/" + Globals.get("user_id")), null, new PostRequest.PostRequestDelegateImp() {
            @Override
            public void onSuccess(String output, String identifier) {
                hideLoading();
                try{
                    JSONObject user = new JSONObject(output);
                    // The profile is cached and the name shown only when both name keys exist;
                    // otherwise Globals keeps whatever profile it had and the label keeps its old
                    // text. The joined name is trimmed, so a first name "Ana" with an empty last
                    // name shows "Ana" with no trailing space.
                    if (user.has("first_name") && user.has("last_name")) {
                        ACUserProfile profile = new ACUserProfile(user);
                        Globals.put("user_profile", profile);

                        //fill data
                        getTextView(R.id.profile_name).setText((profile.firstName + " " + profile.lastName).trim());
                    }
                    // The picture is loaded only when the key exists and its value is non-empty;
                    // with no picture the image view keeps its layout default.
                    if (user.has("picture") && ! TextUtils.isEmpty(user.getString("picture"))) {
                        Picasso.with(self).load(user.getString("picture")).transform(new RoundedTransformation(300, 0)).into(getImageView(R.id.profile_image));
                    }
                }catch(JSONException ex){
                    // Malformed JSON closes the screen after the error, so a broken response never
                    // leaves a half-filled profile on view.
                    showErrorAndFinish(getResources().getString(R.string.profile_error_json));
                }
            }

            @Override
            public void onFailure(String output, String identifier) {
                hideLoading();
                showErrorAndFinish(getResources().getString(R.string.profile_error_server));
            }
        });
    }

    @Override
    public void onClick(View v){
        if (v.getId() == R.id.profile_edit){
            startActivity(new Intent(this, EditProfileActivity.class));
        } else if (v.getId() == R.id.profile_help) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if (v.getId() == R.id.profile_logout) {
            showLoading(R.string.profile_logout_loading_title, R.string.profile_logout_loading_message);
            // The saved session is wiped before the network call, so the device is logged out
            // locally even if the logout request fails. commit() writes synchronously.
            SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("user_id");
            editor.remove("email");
            editor.remove("password");
            editor.remove("logged_once");
            editor.commit();

            HttpWrapper.get(Globals.api("auth/logout"), null, new PostRequest.PostRequestDelegateImp() {
                @Override
                public void onSuccess(String output, String identifier) {
                    hideLoading();
                    Intent in = new Intent(self, StartActivity.class);
                    // NEW_TASK together with CLEAR_TOP starts StartActivity without the profile
                    // and earlier screens behind it, and finish() also removes this one.
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                    finish();
                }

                @Override
                public void onFailure(String output, String identifier) {
                    hideLoading();

                    Intent in = new Intent(self, StartActivity.class);
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                    finish();
                }
            });
        } else if (v.getId() == R.id.profile_reservations) {
            startActivity(new Intent(this, UserReservationsActivity.class));
        } else {
            // Any other clicked id is passed up to SideBarActivity's own handler.
            super.onClick(v);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is reported as handled, but nothing is done for it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
