/*
 * Supplies a fixed three-page tutorial to a ViewPager. Each page is inflated from tutorial_item
 * and filled with the image, title and description for its position. The inflated root view is
 * also the page key, compared by identity in isViewFromObject and removed in destroyItem.
 */
package com.syvaria.padelmode.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvaria.padelmode.R;

public class TutorialPageAdapter extends PagerAdapter {

    LayoutInflater inflater;
    Context context;

    public TutorialPageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // The count is fixed at 3, so the tutorial_titles and tutorial_descriptions arrays need at
        // least three entries each, or indexing by position throws.
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The cast requires the tutorial_item root to be a RelativeLayout; any other root type
        // throws ClassCastException here and in destroyItem.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The inflater is fetched again on every call and kept in the field, so the field reflects
        // only the latest page built.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView = inflater.inflate(R.layout.tutorial_item, container, false);

        int drawable_id;

        // Position 0, and any position besides 1 and 2, falls through to the first walkthrough
        // image.
        if (position == 1) {
            drawable_id = R.drawable.android_walkthrough_2;
        } else if (position == 2) {
            drawable_id = R.drawable.android_walkthrough_3;
        } else {
            drawable_id = R.drawable.android_walkthrough_1;
        }

        ImageView imageView = itemView.findViewById(R.id.tutorial_image);
        imageView.setImageDrawable(context.getResources().getDrawable(drawable_id));

        TextView titleTextView = itemView.findViewById(R.id.tutorial_title);
        titleTextView.setText(context.getResources().getStringArray(R.array.tutorial_titles)[position]);

        TextView descTextView = itemView.findViewById(R.id.tutorial_description);
        descTextView.setText(context.getResources().getStringArray(R.array.tutorial_descriptions)[position]);

        // Add the tutorial page to the ViewPager
        container.addView(itemView);

        // The page view itself is returned as the key, which is what lets isViewFromObject compare
        // by identity.
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);

    }
}
