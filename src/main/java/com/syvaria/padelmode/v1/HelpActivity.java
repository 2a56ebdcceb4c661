/*
 * Shows the help layout; the back control closes the screen and returns to the previous one.
 */
package com.syvaria.padelmode.v1;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.support.ACBaseActivity;

/**
 * A short help text with a back control.
 */
public class HelpActivity extends ACBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws when the window feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);

        findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
