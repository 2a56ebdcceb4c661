/*
 * Builds search-result rows for ACField objects, each with a thumbnail from the API, name,
 * surface, rating, covered or uncovered state and a strip of time-slot tiles. getView fills the
 * row and calls getSlot once per slot. Clicks are passed to the optional delegate: the image or
 * info area reports onInfoClicked, and a tile reports onSlotClicked only when it is bookable. With
 * no delegate set, all clicks are ignored.
 */
package com.syvaria.padelmode.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.objects.ACField;
import com.syvaria.padelmode.objects.ACSlot;
import com.syvaria.padelmode.support.Globals;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FieldListAdapter extends ArrayAdapter<ACField> {
    private final Context context;
    private ArrayList<ACField> values;
    /**
     * The delegate is read when a click happens, not when the row is built, so setting or changing
     * it after rows exist still takes effect.
     */
    public FieldListAdapterDelegate delegate = null;

    /**
     * The screen that owns the list implements this interface to learn which field's details or
     * which slot was chosen.
     */
    public interface FieldListAdapterDelegate {
        public void onSlotClicked(ACField field, ACSlot slot);
        public void onInfoClicked(ACField field);
    }

    public FieldListAdapter(Context context, ArrayList<ACField> values) {
        super(context, R.layout.search_list_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ACField field = values.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.search_list_cell, parent, false);

        RelativeLayout imgLayout = rowView.findViewById(R.id.search_cell_image_container);
        LinearLayout infoLayout = rowView.findViewById(R.id.search_cell_info);
        ImageView fieldImg = rowView.findViewById(R.id.search_cell_image);
        // The image container and the info block share this listener, so a tap on either one opens
        // the same field's info.
        View.OnClickListener infoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onInfoClicked(field);
                }
            }
        };
        imgLayout.setOnClickListener(infoListener);
        infoLayout.setOnClickListener(infoListener);

        TextView venueName = rowView.findViewById(R.id.search_cell_venue_name);
        TextView venueFieldName = rowView.findViewById(R.id.search_cell_venue_field_name);
        TextView venueSurface = rowView.findViewById(R.id.search_cell_venue_surface_type);
        TextView venuePrice = rowView.findViewById(R.id.search_cell_venue_price);
        RatingBar rating = rowView.findViewById(R.id.rtbProductRating);
        // The rating is applied as given, and the count is shown in parentheses, e.g. 12 gives
        // "(12)".
        rating.setRating(field.rating);
        TextView ratingCount = rowView.findViewById(R.id.search_cell_rating_count);
        ratingCount.setText("(" + field.ratingCount + ")");
        rowView.findViewById(R.id.search_cell_favorite);
        // The thumbnail URL is the API path plus the field id, decoded at 120 by 70 pixels and
        // center-cropped to fill the image view.
        Picasso.with(context).load(Globals.api("get_court_thumbnail/" + field.id)).resize(120,70).centerCrop().into(fieldImg);

        venueName.setText(field.name);
        venueSurface.setText(field.surface);

        Float price = Float.parseFloat(field.price);
        int slotLength = field.bookingLength/field.bookingCalendarLength;

        // The price view shows the roof state instead of a price: "Coberto" when roof is true,
        // otherwise "Descoberto".
        if (field.roof) {
            venuePrice.setText("Coberto");
        } else {
            venuePrice.setText("Descoberto");
        }

        LinearLayout container = rowView.findViewById(R.id.search_cell_container);
        int closingHour = -1;
        int closingMinutes = -1;
        String[] closingH = field.closingTime.split(":");
        if (closingH.length >= 2) {
            closingHour = Integer.parseInt(closingH[0]);
            closingMinutes = Integer.parseInt(closingH[1]);
        }

        // Tiles are appended in the order of field.slots, so the list order is the order shown; an
        // empty list leaves the strip empty.
        for (int i=0; i<field.slots.size(); i++) {
            container.addView(getSlot(field.slots.get(i), field));
        }

        // These params replace any the strip had, sizing it to its tiles and centering it
        // vertically in a FrameLayout parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        container.setLayoutParams(params);

        return rowView;
    }

    /**
     * Builds one 160-pixel-wide vertical tile with a 10-pixel right gap. An unlocked slot gets
     * blue_buttons. A locked slot gets blue_buttons if notEnoughForwardSlots is set, otherwise
     * gray_buttons. Clicks use the same rule: the test reduces to !locked ||
     * notEnoughForwardSlots, so blue tiles report to the delegate and gray ones do nothing.
     */
    View getSlot(final ACSlot slot, final ACField field) {
        // The width is in raw pixels, not dp, so the tile's physical size changes with screen
        // density.
        int width = 160;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 10, 0);

        LinearLayout container = new LinearLayout(context);
        container.setPadding(5,20,5,20);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setOrientation(LinearLayout.VERTICAL);

        if (slot.locked) {
            if (slot.notEnoughForwardSlots) {
                container.setBackgroundColor(context.getResources().getColor(R.color.ac_gray));

                try {
                    // setBackground exists only from API 16; on older runtimes the call throws
                    // NoSuchMethodError and the deprecated setBackgroundDrawable is used instead.
                    // The same fallback appears in each branch.
                    container.setBackground(context.getResources().getDrawable(R.drawable.blue_buttons));
                } catch (NoSuchMethodError e) {
                    container.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.blue_buttons));
                }
            } else {
                container.setBackgroundColor(context.getResources().getColor(R.color.ac_gray));

                try {
                    container.setBackground(context.getResources().getDrawable(R.drawable.gray_buttons));
                } catch (NoSuchMethodError e) {
                    container.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gray_buttons));
                }
            }
        } else {
            container.setBackgroundColor(context.getResources().getColor(R.color.ac_blue));

            try {
                container.setBackground(context.getResources().getDrawable(R.drawable.blue_buttons));
            } catch (NoSuchMethodError e) {
                container.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.blue_buttons));
            }
        }

        container.setLayoutParams(lp);

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Worked cases: unlocked gives true; locked with notEnoughForwardSlots gives true;
                // locked without it gives false, so the gray tile is inert.
                if (delegate != null && (!slot.locked || (slot.locked && slot.notEnoughForwardSlots == true))) {
                    delegate.onSlotClicked(field, slot);
                }
            }
        });

        LinearLayout.LayoutParams timeLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeLP.weight = 1;
        timeLP.setMargins(0, 0, 0, 0);
        timeLP.gravity = Gravity.CENTER_HORIZONTAL;

        TextView timeTextView = new TextView(context);
        timeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        timeTextView.setTextColor(Color.WHITE);
        timeTextView.setTypeface(timeTextView.getTypeface(), Typeface.BOLD);
        // setTextSize(float) takes scaled pixels, so 12 follows the user's font-size setting.
        timeTextView.setTextSize(12);

        // A tile flagged notEnoughForwardSlots shows no time, so it is a blank blue tile that is
        // still clickable.
        if (!slot.notEnoughForwardSlots) {
            timeTextView.setText(slot.start);
        }

        timeTextView.setLayoutParams(timeLP);

        LinearLayout.LayoutParams availableLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        availableLP.weight = 1;
        availableLP.setMargins(0, 0, 0, 0);
        availableLP.gravity = Gravity.CENTER_HORIZONTAL;

        TextView availableTextView = new TextView(context);
        availableTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        availableTextView.setTextColor(Color.WHITE);
        availableTextView.setTextSize(16);

        if (!slot.notEnoughForwardSlots) {
            availableTextView.setText(field.surface);
        }

        availableTextView.setLayoutParams(availableLP);

        // The time label is the tile's only child, so its text alone decides what the tile shows.
        container.addView(timeTextView);

        return container;
    }
}
