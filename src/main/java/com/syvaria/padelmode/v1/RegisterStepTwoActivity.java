/*
 * Collects first and last name, then posts them to register together with step one's e-mail,
 * mobile and password. A reply whose "success" is true must carry a "user" object. That object
 * becomes the stored "user_profile" before RegisterStepThreeActivity opens with the same three
 * step-one values. Other replies, unreadable JSON and transport failures end in an error dialog,
 * and the user stays here.
 */
package com.syvaria.padelmode.v1;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

/**
 * Register, step two: the user's names; creates the account with step one's e-mail, mobile and
 * password, then hands over to RegisterStepThreeActivity to confirm the mobile.
 */
public class RegisterStepTwoActivity extends ACBaseActivity implements View.OnClickListener {

    /**
     * Filled from step one's extras; a missing key leaves null, and mobile is kept without the
     * prefix.
     */
    String email = "";
    String mobile = "";
    String password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_step_two);

        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to register with, so the screen closes.
        if (extras == null) {
            finish();
            return;
        }
        email = extras.getString("email");
        mobile = extras.getString("mobile");
        password = extras.getString("password");

        getLinearLayout(R.id.menu_back).setOnClickListener(this);
        getLinearLayout(R.id.menu_front).setOnClickListener(this);
        getButtonView(R.id.register_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every other click this activity listens to, the forward control and the register button,
        // starts registration.
        if (v.getId() == R.id.menu_back) {
            finish();
        } else {
            register();
        }
    }

    void register() {
        // Trimmed, so names of only spaces count as empty; they are rejected with a toast and no
        // request is sent.
        String firstName = getTextFromEditView(R.id.register_first_name).trim();
        String lastName = getTextFromEditView(R.id.register_last_name).trim();
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            Toast.makeText(this, getResources().getString(R.string.register_empty_name), Toast.LENGTH_LONG).show();
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        // Prefixes "351" unless the number already starts with it; e.g. "123456789" becomes
        // "351123456789".
        params.put("mobile", mobile.startsWith("351") ? mobile : "351" + mobile);
        params.put("password", password);
        params.put("first_name", firstName);
        params.put("last_name", lastName);

        showLoading("Registo", "A registar, por favor aguarde...");
        HttpWrapper.post(Globals.api("register"), params, new PostRequest.PostRequestDelegateImp() {
            @Override
            public void onSuccess(String output, String tag) {
                hideLoading();
                try {
                    JSONObject json = new JSONObject(output);
                    // A missing "success" reads as false; the server's "reason" is appended in
                    // brackets after the generic message.
                    if (!json.optBoolean("success")) {
                        showError(getResources().getString(R.string.register_error) + " (" + json.optString("reason") + ")");
                        return;
                    }
                    // getJSONObject throws when "user" is missing, which lands in the generic
                    // error below.
                    Globals.put("user_profile", new ACUserProfile(json.getJSONObject("user")));

                    Intent intent = new Intent(self, RegisterStepThreeActivity.class);
                    intent.putExtra("email", email);
                    // Step three gets the mobile as typed, without the prefix added for the
                    // request.
                    intent.putExtra("mobile", mobile);
                    intent.putExtra("password", password);
                    // This screen is not finished, so back from step three returns here.
                    startActivity(intent);
                } catch (JSONException e) {
                    showError(getResources().getString(R.string.register_error));
                }
            }

            @Override
            public void onFailure(String error, String tag) {
                hideLoading();
                showError(getResources().getString(R.string.register_error));
            }
        });
    }
}
