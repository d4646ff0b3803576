/*
 * Serves a shared list of prebuilt views to a ViewPager, using each view itself as the page key.
 * instantiateItem adds the view at the requested position to the container, and destroyItem
 * removes it. With no list set, the count is 0 and nothing is added.
 */
package com.privilia.mobile.android.util21v7.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public class ViewListAdapter extends PagerAdapter {
    private ArrayList<View> views;

    public void setViews(ArrayList<View> views) {
        // Keeps the caller's list, so later changes to that list show up here once
        // notifyDataSetChanged is called.
        this.views = views;
    }

    @Override
    public int getCount() {
        return views == null ? 0 : views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the view itself, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        if (views == null) {
            // Only reached without a list, when getCount is 0.
            return null;
        }
        ((ViewPager) container).addView(views.get(position), 0);
        return views.get(position);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        if (views != null) {
            ((ViewPager) container).removeView(views.get(position));
        }
    }
}
