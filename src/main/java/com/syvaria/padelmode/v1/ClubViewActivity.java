/*
 * Shows a club's details for one field passed as a serialized ACField extra: name, description,
 * surface, lighting and roof flags, address, a photo slider, and one tile per time slot added to
 * search_cell_container. Tapping the address opens SearchActivity with the club name, price and
 * coordinates. Tapping an unlocked slot tile opens FieldActivity with the field and the slot,
 * while locked tiles are gray and ignore taps. The back control finishes the activity.
 */
package com.syvaria.padelmode.v1;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.objects.ACField;
import com.syvaria.padelmode.objects.ACPhoto;
import com.syvaria.padelmode.objects.ACSlot;
import com.syvaria.padelmode.support.ACBaseActivity;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

public class ClubViewActivity extends ACBaseActivity {

    /**
     * Set only from the intent extra in onCreate; every later step reads it.
     */
    ACField field = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as window features must be.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_club_view);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("field")) {
                // The cast assumes the extra was stored as an ACField. The returns after each
                // finish below keep the rest of onCreate from using a null field.
                field = (ACField) extras.getSerializable("field");
            } else {
                Log.e("[FIELD - ERROR]", "Insufficient params!");
                finish();
                return;
            }
        } else {
            Log.e("[FIELD - ERROR]", "Insufficient params!");
            finish();
            return;
        }

        LinearLayout container = getLinearLayout(R.id.search_cell_container);

        getTextView(R.id.field_venue_name).setText(field.clubName);
        getTextView(R.id.menu_sport).setText(field.clubName);
        getTextView(R.id.club_description).setText(field.description);
        getTextView(R.id.club_surface).setText(field.surface);

        // The boolean flags are shown as the localized yes or no strings.
        getTextView(R.id.club_lighting).setText((field.lighting)?getResources().getString(R.string.yes):getResources().getString(R.string.no));
        getTextView(R.id.club_roof).setText((field.roof)?getResources().getString(R.string.yes):getResources().getString(R.string.no));

        getTextView(R.id.club_address).setText(field.address);
        getTextView(R.id.club_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen receives the club name under the key "field", together with
                // the price and coordinates.
                Intent intent = new Intent(self, SearchActivity.class);
                intent.putExtra("field", field.clubName);
                intent.putExtra("price", field.price);

                intent.putExtra("lat", field.lat);
                intent.putExtra("lon", field.lon);

                startActivity(intent);
            }
        });

        SliderLayout slider = findViewById(R.id.slider);
        // Stops automatic sliding so the slider stays on a photo until changed.
        slider.stopAutoCycle();

        for (int j = 0; j < field.photos.size(); j++) {
            ACPhoto photo_object = field.photos.get(j);
            DefaultSliderView slideView = new DefaultSliderView(this);

            slideView.description(photo_object.title)
                    .image(photo_object.url);

            slideView.setScaleType(BaseSliderView.ScaleType.CenterCrop);
            slider.addSlider(slideView);
        }


        for (int i = 0; i < field.slots.size(); i++) {
            // Adds one tile per slot, in list order.
            container.addView(getSlot( field.slots.get(i), field));
        }

        findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds one tile for a slot: a fixed-width vertical layout, blue when bookable and gray when
     * locked, showing the slot start time in bold white text.
     */
    View getSlot(final ACSlot slot, final ACField field) {
        // The width of 160 and the margins are raw pixels, so tiles look smaller on denser
        // screens.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(160, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 10, 0);

        LinearLayout layout = new LinearLayout(self);
        layout.setPadding(5, 20, 5, 20);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);

        if (!slot.locked) {
            layout.setBackgroundColor(getResources().getColor(R.color.ac_blue));
            try {
                // setBackground exists only from API 16; older platforms throw NoSuchMethodError
                // and fall back to setBackgroundDrawable.
                layout.setBackground(getResources().getDrawable(R.drawable.blue_buttons));
            } catch (NoSuchMethodError e) {
                layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_buttons));
            }
        } else {
            layout.setBackgroundColor(getResources().getColor(R.color.ac_gray));
            try {
                layout.setBackground(getResources().getDrawable(R.drawable.gray_buttons));
            } catch (NoSuchMethodError e) {
                layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_buttons));
            }
        }
        layout.setLayoutParams(params);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locked tiles still receive clicks, so the lock is checked again here.
                if (!slot.locked) {
                    onSlotClicked(field, slot);
                }
            }
        });


        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        startParams.weight = 1;
        startParams.setMargins(0, 0, 0, 0);
        startParams.gravity = Gravity.CENTER_HORIZONTAL;
        TextView start = new TextView(self);

        start.setGravity(Gravity.CENTER_HORIZONTAL);
        start.setTextColor(Color.WHITE);
        start.setTypeface(start.getTypeface(), Typeface.BOLD);
        // Size 12 is in scaled pixels, the default unit of setTextSize.
        start.setTextSize(12);
        start.setText(slot.start);
        start.setLayoutParams(startParams);

        LinearLayout.LayoutParams surfaceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        surfaceParams.weight = 1;
        surfaceParams.setMargins(0, 0, 0, 0);
        surfaceParams.gravity = Gravity.CENTER_HORIZONTAL;
        TextView surface = new TextView(self);

        surface.setGravity(Gravity.CENTER_HORIZONTAL);
        surface.setTextColor(Color.WHITE);
        surface.setTextSize(16);
        surface.setText(field.surface);
        surface.setLayoutParams(surfaceParams);

        layout.addView(start);

        return layout;
    }

    /**
     * Passes both objects as extras for FieldActivity to read.
     */
    public void onSlotClicked(ACField field, ACSlot slot) {
        Intent intent = new Intent(this, FieldActivity.class);
        intent.putExtra("field", field);
        intent.putExtra("slot", slot);
        startActivity(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_club_view, menu);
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
            // The settings item is consumed without any action being taken.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
