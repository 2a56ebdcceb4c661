/*
 * Signs the user in by posting email and password to auth/login through HttpWrapper, then routes
 * by the JSON reply. On success it stores the profile in Globals and the credentials in
 * SharedPreferences, then opens InitialSearchActivity. It opens RegisterStepThreeActivity instead
 * if the account is inactive or its mobile is empty, and an "inactive_account" failure reply leads
 * there as well. Saved credentials prefill the fields when the screen is created. login runs both
 * on a button click and whenever the button gains focus, and loggingIn lets navigateToSearch start
 * the search screen once until onResume clears it.
 */
package com.syvaria.padelmode.v1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.objects.ACUserProfile;
import com.syvaria.padelmode.support.Globals;
import com.syvaria.padelmode.support.HttpWrapper;
import com.syvaria.padelmode.support.LocationAwareActivity;
import com.syvaria.padelmode.support.PostRequest;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends LocationAwareActivity implements View.OnClickListener {

    /**
     * Set in navigateToSearch and cleared in onResume, so coming back to this screen allows
     * another navigation.
     */
    private boolean loggingIn = false; // guards against navigating to search twice

    /**
     * Cleared in onResume together with loggingIn.
     */
    private boolean fbClicked = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        log("Entering login activity");

        setContentView(R.layout.activity_login);

        getButtonView(R.id.login_button).setOnClickListener(this);
        // This runs before the focus listener is attached, so gaining focus at creation does not
        // trigger a login.
        getButtonView(R.id.login_button).requestFocus();
        getButtonView(R.id.login_forgot_pass).setOnClickListener(this);

        getButtonView(R.id.login_button).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any focus gain runs login, not only a tap; the requestFocus in onClick can
                // trigger this path.
                if (hasFocus == true) {
                    log("Clicked login button");
                    login();
                }
            }
        });

        // get stored email/pass
        SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);
        // Fields are filled only when both values are stored; otherwise the two field icons are
        // set instead.
        String email = settings.getString("email", null);
        String password = settings.getString("password", null);

        // populate fields
        if (email != null && password != null) {
            getEditTextView(R.id.login_email).setText(email);
            getEditTextView(R.id.login_password).setText(password);
        } else {
            getImageView(R.id.login_img_email).setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_envelope).colorRes(R.color.ac_gray));
            getImageView(R.id.login_img_pass).setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_lock).colorRes(R.color.ac_gray));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Both flags reset each time the activity returns to the foreground.
        fbClicked = false;
        loggingIn = false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        log("Entered pause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        log("Entered pause");
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        log("Entered osis");
        super.onSaveInstanceState(bundle);
    }


    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.login_button) {
            // Focus moves from the input fields to the login button before login runs.
            getTextView(R.id.login_email).clearFocus();
            getTextView(R.id.login_password).clearFocus();
            getButtonView(R.id.login_button).requestFocus();
            log("Clicked login button");
            login();
        } else if (v.getId() == R.id.login_forgot_pass) {
            // The forgot-password page opens in whatever app handles web links.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://playfield.example/site/forgot_password")));
        }
    }

    void login() {
        log("Entered login function");

        // The loading indicator is shown before the request, and both callbacks below hide it.
        showLoading(R.string.login_loading_title, R.string.login_loading_message);
        final String email = getTextFromEditView(R.id.login_email);
        final String pass = getTextFromEditView(R.id.login_password);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", pass);

        log("Email: " + email);

        // Email and password are sent as the two request parameters.
        HttpWrapper.post(Globals.api("auth/login"), params, new PostRequest.PostRequestDelegateImp() {

            @Override
            public void onSuccess(String response, String tag) {

                log("Login success");
                hideLoading();

                try {

                    JSONObject json = new JSONObject(response);

                    log("Parsing JSON response");

                    // A reply without a "success" key is treated the same as success false.
                    if (!json.has("success") || !json.getBoolean("success")) {

                        log("Response was error!");

                        if (json.has("reason")) {

                            String reason = json.getString("reason");

                            if (reason.equals("auth_failed")) {
                                // show error
                                showError(getResources().getString(R.string.login_error));
                            } else if (reason.equals("inactive_account")) {

                                // The "inactive_account" reply still carries a user object, which
                                // is stored like a normal login.
                                JSONObject u = json.getJSONObject("user");

                                ACUserProfile profile = new ACUserProfile(u);

                                Globals.put("user_profile", profile);

                                // save this on the preferences
                                SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);

                                SharedPreferences.Editor editor = settings.edit();
                                // This path saves profile.id, while the success path saves the
                                // top-level "id" of the reply.
                                editor.putString("user_id", profile.id);
                                editor.putString("email", email);
                                editor.putString("password", pass);

                                // Commit the edits!
                                editor.commit();

                                Intent intent = new Intent(self, RegisterStepThreeActivity.class);

                                intent.putExtra("email", email);
                                intent.putExtra("mobile", profile.mobile);
                                intent.putExtra("password", pass);
                                // comes_from_login is set only on this route; the success-path
                                // route to the same screen does not set it.
                                intent.putExtra("comes_from_login", true);

                                startActivity(intent);
                            } else {
                                showError(getResources().getString(R.string.login_error_server));
                            }

                        } else {
                            showError(getResources().getString(R.string.login_error_server));
                        }

                    } else {

                        log("Response was successful");

                        JSONObject u = json.getJSONObject("user");

                        ACUserProfile profile = new ACUserProfile(u);

                        Globals.put("user_profile", profile);

                        // save this on the preferences
                        SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        // The ID comes from the reply's top level, not the user object; getString
                        // turns a numeric value into text.
                        editor.putString("user_id", json.getString("id"));
                        editor.putString("email", email);
                        editor.putString("password", pass);

                        // Commit the edits!
                        editor.commit();

                        Globals.userID = json.getString("id");
                        // Globals keeps the raw JSON value under "user_id", while Globals.userID
                        // holds its string form.
                        Globals.put("user_id", json.get("id"));

                        // Profile completion is required when "active" is 0 or when "mobile" is
                        // present but empty; a missing key counts as neither.
                        if ((u.has("active") && u.getInt("active") == 0) || (u.has("mobile") && TextUtils.isEmpty(u.getString("mobile")))) {
                            // go fill in the profile, not active yet
                            Intent intent = new Intent(self, RegisterStepThreeActivity.class);

                            intent.putExtra("email", email);
                            intent.putExtra("mobile", profile.mobile);
                            intent.putExtra("password", pass);

                            startActivity(intent);

                        } else {
                            navigateToSearch(); // success! go to next activity
                        }
                    }

                } catch (JSONException e) {
                    // Any missing key or wrong type in the reply ends here and shows the generic
                    // server error.
                    log("JSON Exception: " + e.getMessage() + " > " + e.getStackTrace().toString());

                    Log.e("[LOGIN - ERROR]", e.getMessage());

                    showError(getResources().getString(R.string.login_error_server));
                }


            }

            @Override
            public void onFailure(String error, String tag) {

                log("Failed to communicate with server: " + error);

                hideLoading();

                Log.e("[LOGIN - ERROR]", error);

                showError(getResources().getString(R.string.login_error_server));
            }
        });
    }

    void navigateToSearch() {

        // Makes repeated calls, such as from both the focus and click paths, start the search
        // screen only once per visit.
        if (loggingIn) return;

        loggingIn = true;
        log("Navigating to search!");

        Intent intent = new Intent(this, InitialSearchActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
