/*
 * Builds reservation rows from JSON objects. Each row has a colored status label, the club name
 * and a line giving the day and the time range. The status code picks the label text and color,
 * "day" is parsed twice to get a localized weekday and month, and the start and end times are cut
 * to hours and minutes before being joined into the subtitle.
 */
package com.syvaria.padelmode.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvaria.padelmode.R;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationListAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    private ArrayList<JSONObject> values;

    public ReservationListAdapter(Context context, ArrayList<JSONObject> values) {
        super(context, R.layout.reservation_list_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.reservation_list_cell, parent, false);

        try {
            JSONObject reservation = values.get(position);

            String status = reservation.getString("status");

            // Codes map as "1" to pending on yellow, "2" to confirmed on green and "3" to
            // cancelled on red; any other code leaves the label as the layout defines it.
            if (status.equals("1")) {
                ((TextView) rowView.findViewById(R.id.reservation_status)).setText(context.getResources().getString(R.string.reservation_pending));
                rowView.findViewById(R.id.reservation_status).setBackgroundColor(context.getResources().getColor(R.color.reservation_yellow));
            } else if (status.equals("3")) {
                ((TextView)  rowView.findViewById(R.id.reservation_status)).setText(context.getResources().getString(R.string.reservation_cancelled));
                rowView.findViewById(R.id.reservation_status).setBackgroundColor(context.getResources().getColor(R.color.reservation_red));
            } else if (status.equals("2")) {
                ((TextView)  rowView.findViewById(R.id.reservation_status)).setText(context.getResources().getString(R.string.reservation_confirmed));
                rowView.findViewById(R.id.reservation_status).setBackgroundColor(context.getResources().getColor(R.color.reservation_green));
            }

            String dayOfTheWeek = "";
            try {
                // "day" must be yyyy-MM-dd. On a ParseException, dayOfTheWeek stays empty and the
                // header begins with a bare space.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date d = sdf.parse(reservation.getString("day"));
                // The weekday comes from the device locale, so the abbreviation and its length
                // vary by language.
                sdf = new SimpleDateFormat("EEE", Locale.getDefault());
                String day = sdf.format(d);

                // The case is normalized and a dot added, e.g. "MON" or "mon" both become "Mon.".
                dayOfTheWeek = day.substring(0, 1).toUpperCase() + day.substring(1).toLowerCase() + ".";
            } catch (ParseException e) {

            }

            // "day" must split into at least three dash parts with a numeric month from 1 to 12.
            // Otherwise an unchecked exception escapes getView, since only JSONException is
            // caught.
            String[] parts = reservation.getString("day").split("-");

            // The month is shifted to a zero-based index and cut to three letters in the default
            // locale, e.g. "03" gives index 2, the third month, as "Mar.".
            String month = new DateFormatSymbols().getMonths()[Integer.parseInt(parts[1])-1].substring(0,3) + ".";

            String start = reservation.getString("start_time");
            String end = reservation.getString("end_time");
            String leftPart = start;
            String rightPart = end;
            // Seconds are dropped: "18:30:00" becomes "18:30", while "18:30" has only two pieces
            // and is kept as is.
            String[] startPieces = start.split(":");
            String[] endPieces = end.split(":");
            if (startPieces.length > 2) {
                leftPart = startPieces[0] + ":" + startPieces[1];
            }
            if (endPieces.length > 2) {
                rightPart = endPieces[0] + ":" + endPieces[1];
            }

            // The day part keeps any leading zero, giving e.g. "Mon. 07 Mar." and the subtitle
            // "Mon. 07 Mar. - 18:30 <field_to> 20:00".
            String header = dayOfTheWeek + " " + parts[2] + " " + month;
            String subtitle = header + " - " + leftPart + " " + context.getResources().getString(R.string.field_to) + " " + rightPart;

            TextView reservation_name = rowView.findViewById(R.id.reservation_name);
            TextView reservation_description = rowView.findViewById(R.id.reservation_description);

            reservation_name.setText(reservation.getString("club_name"));
            reservation_description.setText(subtitle);
        } catch (JSONException e) {
            // On a missing key the row keeps what was filled before it; ListView accepts no null row.
            return rowView;
        }

        return rowView;
    }
}
