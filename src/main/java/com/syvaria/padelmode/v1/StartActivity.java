/*
 * Wires the tutorial pager and the two buttons, then calls loadList once per list. Each call is an
 * independent asynchronous GET whose delegate parses the body into a JSONArray and stores it in
 * Globals under the name it was fetched by. The lists can therefore arrive in any order, or not at
 * all.
 */
package com.syvaria.padelmode.v1;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.adapters.TutorialPageAdapter;
import com.syvaria.padelmode.support.ACBaseActivity;
import com.syvaria.padelmode.support.Globals;
import com.syvaria.padelmode.support.HttpWrapper;
import com.syvaria.padelmode.support.PostRequest;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Home screen: the tutorial pager and the log in and register controls. Loads the club, sport and
 * news lists into Globals. The "EXIT" extra closes it.
 */
public class StartActivity extends ACBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This check runs right after super.onCreate, so an EXIT launch neither inflates the
        // layout nor starts the three requests.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        // Must come before setContentView, because Android rejects window features that are
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_start);

        ((ViewPager) findViewById(R.id.tutorial_pager)).setAdapter(new TutorialPageAdapter(this));
        getButtonView(R.id.start_login).setOnClickListener(this);
        getButtonView(R.id.start_register).setOnClickListener(this);

        loadList("clubs");
        loadList("sports");
        loadList("news");
    }

    /**
     * The key and the API path are the same string: loadList("clubs") fetches Globals.api("clubs")
     * and stores the result under "clubs". A failed request or a body that is not a JSON array
     * only writes a log line, and Globals.put is not called, so the key keeps whatever it held
     * before.
     */
    void loadList(final String name) {
        HttpWrapper.get(Globals.api(name), null, new PostRequest.PostRequestDelegateImp() {
            @Override
            public void onSuccess(String result, String identifier) {
                try {
                    Globals.put(name, new JSONArray(result));
                } catch (JSONException e) {
                    log("Bad " + name + " list: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(String error, String identifier) {
                log("Could not load " + name + ": " + error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start_login) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (v.getId() == R.id.start_register) {
            startActivity(new Intent(this, RegisterActivity.class));
        }
    }
}
