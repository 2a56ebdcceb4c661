/*
 * Fills the form from the profile stored in Globals under "user_profile", then on save sends the
 * four fields with PUT to profile/{id}. A reply holding an "error" key is shown as an error. Any
 * other JSON object becomes the new stored profile, replacing the entry that other screens read.
 * Without a stored profile the screen shows an error and closes before touching the form.
 */
package com.syvaria.padelmode.v1;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.objects.ACUserProfile;
import com.syvaria.padelmode.support.Globals;
import com.syvaria.padelmode.support.HttpWrapper;
import com.syvaria.padelmode.support.PostRequest;
import com.syvaria.padelmode.support.SideBarActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the logged-in user's names, e-mail and mobile (PUT profile/{id}).
 */
public class EditProfileActivity extends SideBarActivity {

    ACUserProfile profile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_profile);

        getTextView(R.id.menu_title).setText("Editar perfil");

        profile = (ACUserProfile) Globals.get("user_profile");
        if (profile == null) {
            showErrorAndFinish(getResources().getString(R.string.edit_profile_no_user_error));
            // Returning here leaves the form empty and avoids reading profile fields that don't
            // exist.
            return;
        }

        getEditTextView(R.id.edit_first_name).setText(profile.firstName);
        getEditTextView(R.id.edit_last_name).setText(profile.lastName);
        getEditTextView(R.id.edit_email).setText(profile.email);
        getEditTextView(R.id.edit_mobile).setText(profile.mobile);
        // The activity itself listens; onClick separates the save button from the clicks the
        // sidebar base class handles.
        getButtonView(R.id.edit_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.edit_save) {
            save();
        } else {
            super.onClick(v);
        }
    }

    void save() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Values go as typed, untrimmed and unchecked; an empty field is sent as an empty string.
        params.put("first_name", getTextFromEditView(R.id.edit_first_name));
        params.put("last_name", getTextFromEditView(R.id.edit_last_name));
        params.put("email", getTextFromEditView(R.id.edit_email));
        params.put("mobile", getTextFromEditView(R.id.edit_mobile));

        showLoading(R.string.profile_loading_title, R.string.profile_loading_message);
        // The id goes in the path, e.g. id "7" gives API_URL + "profile/7".
        HttpWrapper.put(Globals.api("profile/" + profile.id), params, new PostRequest.PostRequestDelegateImp() {
            @Override
            public void onSuccess(String output, String tag) {
                hideLoading();
                try {
                    JSONObject user = new JSONObject(output);
                    if (user.has("error")) {
                        showError(user.getString("error"));
                        return;
                    }
                    // The reply is read as the whole user object; a key it lacks becomes "" in the
                    // new profile (null for id and token).
                    profile = new ACUserProfile(user);
                    Globals.put("user_profile", profile);
                    showSuccess(getResources().getString(R.string.edit_profile_success));
                } catch (JSONException e) {
                    // Also reached when the reply is not a JSON object at all.
                    showError(getResources().getString(R.string.profile_error_json));
                }
            }

            @Override
            public void onFailure(String error, String tag) {
                hideLoading();
                // Transport failures get a generic message; the error text itself is not shown.
                showError(getResources().getString(R.string.profile_error_server));
            }
        });
    }
}
