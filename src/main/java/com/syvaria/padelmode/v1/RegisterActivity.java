/*
 * First sign-up step: collects email, phone and password, checks them locally, and passes them as
 * extras to RegisterStepTwoActivity. A click on the register button or menu_front, or focus gained
 * by the register button, runs the same check, and menu_back closes the screen. A Facebook path
 * posts id, name and email to register_fb, but only while fbClicked is true, and onResume clears
 * it. On success it stores the returned user id and opens the search screen once. For an inactive
 * account it forwards the user JSON and a cleaned mobile number to RegisterStepThreeActivity.
 */
package com.syvaria.padelmode.v1;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.support.ACBaseActivity;
import com.syvaria.padelmode.support.Globals;
import com.syvaria.padelmode.support.HttpWrapper;
import com.syvaria.padelmode.support.PostRequest;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends ACBaseActivity implements View.OnClickListener {


    /**
     * Set the first time navigateToSearch runs and never cleared, so this instance starts the
     * search screen at most once.
     */
    private boolean loggingIn = false;
    /**
     * Gate for loginWithFacebook. It is reset to false on every resume.
     */
    private boolean fbClicked = false;

    /**
     * Activity Lifecycle Handlers
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_register);

        getLinearLayout(R.id.menu_back).setOnClickListener(this);
        getLinearLayout(R.id.menu_front).setOnClickListener(this);
        getButtonView(R.id.register_btn).setOnClickListener(this);
        // This runs before the focus listener below is attached, so that listener does not see
        // this first focus request.
        getButtonView(R.id.register_btn).requestFocus();

        getImageView(R.id.register_img_email).setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_envelope).colorRes(R.color.ac_gray));
        getImageView(R.id.register_img_phone).setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_mobile).colorRes(R.color.ac_gray));
        getImageView(R.id.register_img_pass).setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_lock).colorRes(R.color.ac_gray));

        // Gaining focus alone, for example by keyboard navigation, runs the same validation and
        // navigation as a click.
        getButtonView(R.id.register_btn).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isActive) {
                if (isActive) {
                    log("Clicked register button");
                    goToStep2();
                }
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        fbClicked = false;
    }


    void goToStep2(){
        EditText emailTxt = getEditTextView(R.id.register_email);
        EditText phoneTxt = getEditTextView(R.id.register_phone);
        EditText passTxt = getEditTextView(R.id.register_password);

        // Checks run in order, and only the first failing one shows a toast: a valid email, then a
        // phone of exactly 9 characters ("912345678" passes, "+351912345678" fails), then a
        // password of at least 6 characters.
        if (!Globals.isValidEmail(emailTxt.getText().toString())){
            Toast.makeText(this, getResources().getString(R.string.register_invalid_email), Toast.LENGTH_LONG).show();
        }else if (TextUtils.isEmpty(phoneTxt.getText().toString()) || phoneTxt.getText().toString().length() != 9){
            Toast.makeText(this, getResources().getString(R.string.register_empty_phone), Toast.LENGTH_LONG).show();
        }else if (passTxt.getText().toString().length() < 6){
            Toast.makeText(this, getResources().getString(R.string.register_short_password), Toast.LENGTH_LONG).show();
        }else{
            // The values go out exactly as typed, with no trimming.
            Intent i = new Intent(this, RegisterStepTwoActivity.class);
            i.putExtra("email", emailTxt.getText().toString());
            i.putExtra("mobile", phoneTxt.getText().toString());
            i.putExtra("password", passTxt.getText().toString());

            startActivity(i);
        }
    }


    @Override
    public void onClick(View v){
        if (v.getId() == R.id.menu_back) {
            this.finish();
        } else if (v.getId() == R.id.menu_front || v.getId() == R.id.register_btn) {
            goToStep2();
        }
    }


    /**
     * Perform Facebook Login
     */
    void loginWithFacebook(String id, String name, String email){
        log("Entered login with facebook function");
        // Without the gate set, the call logs and returns before any request is built.
        if (!fbClicked){
            log("FB was not clicked!");
            return;
        }

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", id);
        parameters.put("name", name);
        parameters.put("email", email);


        HttpWrapper.post(Globals.api("register_fb"), parameters, new PostRequest.PostRequestDelegateImp() {
            @Override
            public void onSuccess(String output, String identifier) {
                Log.i("[LOGIN-FB]", output);
                log("Response: " + output);
                try {
                    JSONObject jObject = new JSONObject(output);
                    log("Parsing JSON response");
                    // Success needs the "success" key present and true. The id is stored twice: as
                    // a string in Globals.userID and as the raw JSON value under "user_id".
                    if (jObject.has("success") && jObject.getBoolean("success")) {
                        log("Response was successful");
                        Globals.userID = jObject.getString("id");
                        Globals.put("user_id", jObject.get("id"));
                        navigateToSearch();

                    } else {
                        log("Response was error!");
                        if (jObject.has("reason")) {
                            String reason = jObject.getString("reason");
                            // Only two reasons are acted on: auth_failed shows an error, and
                            // inactive_account opens the activation screen. Any other reason, or a
                            // response with no reason, shows nothing.
                            if (reason.equals("auth_failed")) {
                                showError(getResources().getString(R.string.login_auth_error));
                            } else if (reason.equals("inactive_account")) {
                                Intent i = new Intent(self, RegisterStepThreeActivity.class);
                                i.putExtra("user", jObject.getJSONObject("user").toString());

                                JSONObject user = jObject.getJSONObject("user");
                                // An empty or blank mobile is sent as "0". Otherwise it is trimmed
                                // and all spaces are removed, so " 912 345 678 " becomes
                                // "912345678".
                                if (user.getString("mobile").trim().equals("")) {
                                    i.putExtra("mobile", "0");
                                } else {
                                    i.putExtra("mobile", jObject.getJSONObject("user").getString("mobile").trim().replaceAll(" ", ""));
                                }

                                startActivity(i);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Any missing key or bad JSON, including a missing "user" object on the
                    // inactive path, ends here with the generic server error.
                    log("JSON Exception: " + e.getMessage() + " > " + e.getStackTrace().toString());
                    Log.e("[LOGIN - ERROR]", e.getMessage());
                    showError(getResources().getString(R.string.login_error_server));
                }
            }

            @Override
            public void onFailure(String output, String identifier) {
                // A network failure is only logged, and the user sees no message.
                Log.i("[LOGIN-FB]", output);
            }
        });
    }

    void navigateToSearch(){
        // Repeat calls return here, because the flag stays set after the first navigation.
        if (loggingIn) return;
        loggingIn = true;

        //move to next activity
        log("Navigating to search!");
        Intent i = new Intent(this, InitialSearchActivity.class);
        startActivity(i);
    }

    /**
     * ###################################
     * System handlers
     * ###################################
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // These lifecycle overrides only forward to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
