/*
 * Final sign-up step, which confirms the user's mobile number with an SMS code. It needs Intent
 * extras and a profile cached in Globals under "user_profile", and it closes at once if either is
 * missing. While hasPhone is false the button posts a typed number to register_mobile, and success
 * switches to the code panel. While hasPhone is true it posts the code to confirm_mobile, and
 * success saves the session to preferences and Globals and opens InitialSearchActivity. The resend
 * button asks the server to send the SMS again for the profile id.
 */
package com.syvaria.padelmode.v1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.objects.ACUserProfile;
import com.syvaria.padelmode.support.ACBaseActivity;
import com.syvaria.padelmode.support.Globals;
import com.syvaria.padelmode.support.HttpWrapper;
import com.syvaria.padelmode.support.PostRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStepThreeActivity extends ACBaseActivity implements View.OnClickListener {

    /**
     * The shared profile from Globals. Its id identifies the user in every request, and its mobile
     * is replaced by the registered number after register_mobile succeeds.
     */
    ACUserProfile profile = null;
    /**
     * Chooses what the register button does: false submits a phone number, true validates a code.
     * It also tracks which panel is visible.
     */
    boolean hasPhone = false;
    /**
     * True when the screen was opened from login. It forces the phone panel even when a number
     * exists, and it hides the back control.
     */
    boolean comesFromLogin = false;

    /**
     * email and password are written to preferences only after a successful code confirmation.
     */
    String email = "";
    /**
     * Read from extras, but onClick declares a local of the same name, and the requests use that
     * local or profile.mobile.
     */
    String mobile = "";
    String password = "";

    /**
     * Activity Lifecycle Handlers
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_register_step_three);

        Bundle extras = getIntent().getExtras();
        // The return is required: without it the lines below would read from a null Bundle after
        // finish().
        if (extras == null){
            Log.e("[STEP2]", "No extras");
            finish();
            return;
        }

        email = extras.getString("email");
        mobile = extras.getString("mobile");
        password = extras.getString("password");
        comesFromLogin = extras.getBoolean("comes_from_login", false);

        profile = (ACUserProfile)Globals.get("user_profile");
        if (profile == null){
            //something is VERY wrong
            finish();
            return;
        }

        // Three cases: no stored mobile shows the phone panel; a stored mobile with comesFromLogin
        // pre-fills it but still shows the phone panel with hasPhone false, so the number is
        // submitted again; a stored mobile otherwise goes straight to the code panel.
        if (profile.mobile == null || profile.mobile.trim().equals("")){
            hasPhone = false;
            getLinearLayout(R.id.has_phone).setVisibility(View.GONE);
            getLinearLayout(R.id.no_phone).setVisibility(View.VISIBLE);
        } else {
            if (comesFromLogin) {
                getEditTextView(R.id.register_phone).setText(profile.mobile);
                getLinearLayout(R.id.has_phone).setVisibility(View.GONE);
                getLinearLayout(R.id.no_phone).setVisibility(View.VISIBLE);
            } else {
                hasPhone = true;
                getLinearLayout(R.id.has_phone).setVisibility(View.VISIBLE);
                getLinearLayout(R.id.no_phone).setVisibility(View.GONE);
            }
        }

        if (comesFromLogin) {
            // The listener below is still attached, but a GONE view cannot be tapped.
            getLinearLayout(R.id.menu_back).setVisibility(View.GONE);
        }

        getLinearLayout(R.id.menu_back).setOnClickListener(this);
        getLinearLayout(R.id.menu_front).setOnClickListener(this);
        findViewById(R.id.register_btn).setOnClickListener(this);
        findViewById(R.id.resend_code).setOnClickListener(this);
    }


    @Override
    public void onClick(View v){
        if (v.getId() == R.id.register_btn){
            if (! hasPhone){

                /**
                 * Submit mobile number to API
                 *
                 * The flow here is the following:
                 * 1. We should get if the user has or not a phone number
                 * 2. If he doesn't we must somehow be able to store his phone number
                 * 3. Send it to the server so we can force the user to confirm his phone number
                 */

                final String mobile = getEditTextView(R.id.register_phone).getText().toString();
                // Only emptiness is checked here; no length rule is applied at this step.
                if (TextUtils.isEmpty(mobile)){
                    //we must ensure that he really is giving us a phone number
                    Toast.makeText(this, getResources().getString(R.string.register_empty_phone), Toast.LENGTH_LONG).show();
                }else{
                    showLoading("Registo", "A registar, por favor aguarde...");

                    //we have to ensure the number carries the 351 prefix
                    String phoneNumber = mobile;
                    // The prefix test is literal: "912345678" becomes "351912345678", and
                    // "351912345678" is sent unchanged.
                    if (! mobile.startsWith("351")) {
                        phoneNumber = "351" + mobile;
                    }
                    // A final copy is needed so the anonymous callback can capture the prefixed
                    // number.
                    final String registeredNumber = phoneNumber;

                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("id", profile.id);
                    parameters.put("mobile", phoneNumber);

                    HttpWrapper.post(Globals.api("register_mobile"), parameters, new PostRequest.PostRequestDelegateImp() {
                        @Override
                        public void onSuccess(String output, String identifier) {
                            hideLoading();

                            try {
                                JSONObject obj = new JSONObject(output);
                                // Anything other than result "success" takes the else branch.
                                // There, a missing "reason" key makes getString throw, which lands
                                // in the catch and shows the generic error.
                                if (obj.has("result") && obj.getString("result").equals("success")){
                                    getLinearLayout(R.id.no_phone).setVisibility(View.GONE);
                                    getLinearLayout(R.id.has_phone).setVisibility(View.VISIBLE);

                                    //update profile!
                                    profile.mobile = registeredNumber;
                                    // From now on the button sends the entered code instead of a
                                    // number.
                                    hasPhone = true;
                                }else{
                                    // Only the already-registered reason shows a message; other
                                    // reasons leave the screen silently unchanged.
                                    if (obj.getString("reason").equals("mobile_already_registered")){
                                        showError("O numero que indicou ja se encontra registado");
                                    }
                                }
                            }catch(JSONException ex){
                                Toast.makeText(self, getResources().getString(R.string.register_error), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(String output, String identifier) {
                            hideLoading();
                            Toast.makeText(self, getResources().getString(R.string.register_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }else{
                //validate entered code

                final String code = getEditTextView(R.id.register_code).getText().toString();
                if (TextUtils.isEmpty(code)){
                    Toast.makeText(this, getResources().getString(R.string.register_empty_code), Toast.LENGTH_LONG).show();
                }else{
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("code", code);
                    // This sends either the profile's original mobile or the prefixed number
                    // stored after a successful register_mobile.
                    parameters.put("mobile", profile.mobile);
                    parameters.put("id", profile.id);

                    showLoading("Validação", "A validar, por favor aguarde...");

                    HttpWrapper.post(Globals.api("confirm_mobile"), parameters, new PostRequest.PostRequestDelegateImp() {
                        @Override
                        public void onSuccess(String output, String identifier) {
                            hideLoading();

                            try{
                                //Check successful validation
                                JSONObject obj = new JSONObject(output);
                                if (obj.has("result") && obj.getString("result").equals("success")){
                                    //we must now modify the SharedPreferences to reflect that the user has properly logged in
                                    SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();
                                    // These are the same keys that ProfileActivity removes on
                                    // logout.
                                    editor.putString("user_id", profile.id);
                                    editor.putString("email", email);
                                    editor.putString("password", password);

                                    //set as apply to store data in background
                                    editor.apply();

                                    //update global ID
                                    Globals.userID = profile.id;
                                    // Both the field and the map entry are set, as the Facebook
                                    // login path does.
                                    Globals.put("user_id", profile.id);

                                    Intent i = new Intent(self, InitialSearchActivity.class);

                                    // The intent is built here but started by showSuccessAndGoTo.
                                    showSuccessAndGoTo("A sua conta foi activada com sucesso! Ja se encontra autenticado e sera automaticamente redirecionado para a pagina principal!", i);
                                }else{
                                    // Any non-success result is reported as an invalid or expired
                                    // code.
                                    showError("O código que indicou não é válido ou já expirou! Por favor, tente novamente...");
                                }
                            }catch(JSONException ex){
                                Toast.makeText(self, getResources().getString(R.string.register_error), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(String output, String identifier) {
                            hideLoading();
                            Toast.makeText(self, getResources().getString(R.string.register_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }else if (v.getId() == R.id.resend_code){
            showLoading("Validação", "A re-enviar SMS, por favor aguarde...");
            // The id goes in the URL path and no body parameters are sent. The response is not
            // inspected, so any successful HTTP reply is reported as a resent code.
            HttpWrapper.post(Globals.api("resend_confirmation/" + profile.id), null, new PostRequest.PostRequestDelegateImp() {
                @Override
                public void onSuccess(String output, String identifier) {
                    //should have sent correctly
                    hideLoading();
                    showSuccess("O codigo de validacao foi re-enviado com sucesso!");
                }

                @Override
                public void onFailure(String output, String identifier) {
                    hideLoading();
                    Toast.makeText(self, getResources().getString(R.string.register_error), Toast.LENGTH_LONG).show();
                }
            });
        } else if (v.getId() == R.id.menu_back) {
            this.finish();
        } else if (v.getId() == R.id.menu_front) {
            // The forward arrow reuses the register button's branch by calling onClick with that
            // view, so both behave identically.
            onClick(findViewById(R.id.register_btn));
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_register_step_three, menu);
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
