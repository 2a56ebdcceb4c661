/*
 * Lets the user choose a club, a sport, a date and a time, then opens SearchActivity with those
 * choices as extras. onCreate needs the shared "clubs" and "sports" JSON arrays in Globals and
 * otherwise returns to StartActivity. When they are present it defaults to the first entry of
 * each, today's date and 18:00. Taps on the containers open list dialogs or picker dialogs, and
 * the picker callbacks rewrite the chosen values and their labels. Back asks for confirmation and,
 * on yes, sends StartActivity an EXIT extra with a clear-top flag.
 */
package com.syvaria.padelmode.v1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.adapters.SportListAdapter;
import com.syvaria.padelmode.support.ACBaseActivity;
import com.syvaria.padelmode.support.Globals;
import com.syvaria.padelmode.support.SideBarActivity;
import com.squareup.picasso.Picasso;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class InitialSearchActivity extends SideBarActivity implements View.OnClickListener {

    /**
     * Both IDs stay 0 until onCreate reads the first club and sport, and 0 is what gets sent if
     * that JSON read fails.
     */
    int chosenPlaceID = 0, chosenSportID = 0;
    /**
     * chosenDate uses yyyy-MM-dd and chosenTime uses HH:mm; the 18:00 default is sent unchanged
     * unless the time picker fires.
     */
    String chosenPlace = "", chosenSport = "", chosenDate = "", chosenTime = "18:00";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_initial_search);

        // set default place
        try {
            // Without both arrays nothing can be defaulted; the early return also skips attaching
            // the click listeners, since the activity is finishing.
            if (Globals.get("clubs") == null || Globals.get("sports") == null) {
                Intent intent = new Intent(this, StartActivity.class);
                startActivity(intent);
                finish();
                return;
            }
            // Index 0 must exist; an empty array makes getJSONObject throw, the catch below
            // swallows it, and names, IDs and labels keep their defaults.
            chosenPlace = ((JSONArray)Globals.get("clubs")).getJSONObject(0).getString("name");
            chosenSport = ((JSONArray)Globals.get("sports")).getJSONObject(0).getString("name");

            String club_cover = ((JSONArray)Globals.get("clubs")).getJSONObject(0).optString("cover_photo");
            // optString gives an empty string when cover_photo is absent, so the URL is then just
            // the bare base.
            String url = Globals.COVER_PHOTO_URL + club_cover;

            // The same placeholder drawable is shown while loading and if the load fails.
            Picasso.with(self).load(url).placeholder(getResources().getDrawable(R.drawable.bgplaceholder)).error(getResources().getDrawable(R.drawable.bgplaceholder)).into(getImageView(R.id.search_city_image));

            chosenPlaceID = ((JSONArray)Globals.get("clubs")).getJSONObject(0).getInt("id");
            chosenSportID = ((JSONArray)Globals.get("sports")).getJSONObject(0).getInt("id");

            // These read the same values as chosenPlace and chosenSport, only to fill the labels.
            String sportName = ((JSONArray)Globals.get("sports")).getJSONObject(0).getString("name");
            String clubName = ((JSONArray)Globals.get("clubs")).getJSONObject(0).getString("name");

            getTextView(R.id.search_sport).setText(sportName);
            getTextView(R.id.search_place).setText(clubName);

        } catch (JSONException e) {

        }

        // Set outside the try, so the date default holds even when the JSON reads fail; only the
        // stored string is set and the date labels are left as laid out.
        chosenDate = getTodayAsString();

        // attach triggers
        getLinearLayout(R.id.search_place_container).setOnClickListener(this);
        getLinearLayout(R.id.search_sport_container).setOnClickListener(this);
        getLinearLayout(R.id.search_when_container).setOnClickListener(this);
        getLinearLayout(R.id.search_time_container).setOnClickListener(this);
        // search_now is the control that launches the search itself.
        getLinearLayout(R.id.search_now).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {

        // Back never leaves directly; it first shows a yes/no dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.search_quit_message))
                .setTitle(getResources().getString(R.string.search_quit_title))
        ;

        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                // CLEAR_TOP removes activities above StartActivity in the task, and the EXIT extra
                // goes along with it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("EXIT", true);

                startActivity(intent);
                finish();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    @Override
    public void onClick(View v) {

        // Dispatch is by view id; ids not matched here fall through to the parent's onClick at the
        // end.
        if (v.getId() == R.id.search_now) {

            Intent intent = new Intent(this, SearchActivity.class);
            // Both numeric IDs and display names are sent, along with the date and time strings in
            // the formats kept by the fields.
            intent.putExtra("place", chosenPlaceID);
            intent.putExtra("sport", chosenSportID);

            intent.putExtra("place_name", chosenPlace);
            intent.putExtra("sport_name", chosenSport);

            intent.putExtra("date", chosenDate);
            intent.putExtra("time", chosenTime);

            startActivity(intent);

        } else if (v.getId() == R.id.search_place_container) {

            final TextView placeTextView = getTextView(R.id.search_place);

            // Rows come from Globals.getClubs(), but the picked index is looked up in the "clubs"
            // JSONArray, so both must list clubs in the same order.
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, Globals.getClubs());

            new AlertDialog.Builder(this)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            try {
                                // A JSONException here skips the dismiss, so the dialog stays
                                // open.
                                chosenPlace = ((JSONArray)Globals.get("clubs")).getJSONObject(which).getString("name");
                                chosenPlaceID = ((JSONArray)Globals.get("clubs")).getJSONObject(which).getInt("id");


                                String club_cover = ((JSONArray)Globals.get("clubs")).getJSONObject(which).optString("cover_photo");
                                String url = Globals.COVER_PHOTO_URL + club_cover;

                                Picasso.with(self).load(url).placeholder(getResources().getDrawable(R.drawable.bgplaceholder)).error(getResources().getDrawable(R.drawable.bgplaceholder)).into(getImageView(R.id.search_city_image));

                                // update place
                                placeTextView.setText(chosenPlace);

                                dialog.dismiss();
                            } catch (JSONException e) {

                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setTitle(getResources().getString(R.string.search_place_dialog_title))
                    .setCancelable(false)
                    .show();

        } else if (v.getId() == R.id.search_sport_container) {

            final TextView sportTextView = getTextView(R.id.search_sport);

            // The picked index is looked up in the "sports" JSONArray, so this list must keep the
            // same order.
            final SportListAdapter adapter = new SportListAdapter(this, Globals.getSportArrayList());

            new AlertDialog.Builder(this)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            try {

                                chosenSport = ((JSONArray)Globals.get("sports")).getJSONObject(which).getString("name");
                                chosenSportID = ((JSONArray)Globals.get("sports")).getJSONObject(which).getInt("id");

                                // update sport
                                sportTextView.setText(chosenSport);

                                dialog.dismiss();
                            } catch (JSONException e) {

                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setTitle(getResources().getString(R.string.search_sport_dialog_title))
                    .setCancelable(false)
                    .show();

        } else if (v.getId() == R.id.search_when_container) {
            // alreadyCalled is a static field on the picker fragment classes, so it is cleared
            // before each showing; the time flag is cleared here as well as before the time
            // picker.
            ACBaseActivity.DatePickerFragment.alreadyCalled = false;
            ACBaseActivity.TimePickerFragment.alreadyCalled = false;
            showDatePickerDialog();
        } else if (v.getId() == R.id.search_time_container) {
            ACBaseActivity.TimePickerFragment.alreadyCalled = false;
            showTimePickerDialog();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDatePickerDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so the log shows 0 for January.
        Log.e("[SEARCH]", "Date picked: " + dayOfMonth + "/" + monthOfYear + "/" + year);
        // Takes the first three letters of the default-locale month name, for example index 2
        // gives "Mar" in English.
        String monthTrimmed = new DateFormatSymbols().getMonths()[monthOfYear].substring(0, 3);
        // Zero-based month plus one, padded below 10: monthOfYear 8 gives "09", 9 gives "10".
        String month = (monthOfYear > 8) ? (""+(monthOfYear + 1)) : ("0"+(monthOfYear + 1));
        String day = (dayOfMonth > 9) ? (""+dayOfMonth) : ("0"+dayOfMonth);

        // For example monthOfYear 4 and dayOfMonth 7 give a string ending in "-05-07".
        chosenDate = year + "-" + month + "-" + day;

        // get pretty preview
        String weekday = "";
        try {
            // The string is parsed back only to get a Date for the weekday name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date d = sdf.parse(chosenDate);

            weekday = new SimpleDateFormat("EEEE", Locale.getDefault()).format(d);
            // Capitalises only the first letter, e.g. "monday" becomes "Monday"; if parsing
            // failed, weekday stays empty and the label is cleared.
            weekday = weekday.substring(0, 1).toUpperCase() + weekday.substring(1).toLowerCase();

        } catch (ParseException e) {

        }

        getTextView(R.id.search_when).setText(weekday);
        // The label uses the unpadded day and the short month name, e.g. "7 May" followed by the
        // year.
        getTextView(R.id.search_when_date).setText(dayOfMonth + " " + monthTrimmed + " " + year);
    }

    @Override
    public void onTimePickerTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Both parts are zero-padded, so 9 and 5 give "09:05".
        String hour = (hourOfDay < 10) ? ("0"+hourOfDay) : (""+hourOfDay);
        String mins = (minute < 10) ? ("0"+minute) : (""+minute);

        chosenTime = hour + ":" + mins;

        getTextView(R.id.search_time).setText(chosenTime);
    }

    public String getTodayAsString() {
        final Calendar c = Calendar.getInstance();
        // Same padding as the date picker callback, so today's default and a picked date share the
        // yyyy-MM-dd form; Calendar.MONTH is zero-based too.
        String month = (c.get(Calendar.MONTH) > 8) ? ("" + (c.get(Calendar.MONTH) + 1)) : ("0" + (c.get(Calendar.MONTH) + 1));
        String day = (c.get(Calendar.DAY_OF_MONTH) > 9) ? ("" + (c.get(Calendar.DAY_OF_MONTH))) : ("0" + (c.get(Calendar.DAY_OF_MONTH)));
        return c.get(Calendar.YEAR) + "-" + month + "-" + day;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_initial_search, menu);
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
