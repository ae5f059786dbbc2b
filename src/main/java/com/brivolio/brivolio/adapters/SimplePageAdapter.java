/*
 * Supplies a pager with views from a list the caller sets. Each page is the list's view at that
 * position: it is added to the container when the page is shown and removed when the page is
 * dropped.
 */
package com.brivolio.brivolio.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages over a fixed list of views, one view a page.
 */
public class SimplePageAdapter extends PagerAdapter {

    private ArrayList<View> viewsList = new ArrayList<>();

    public SimplePageAdapter(Context context) {
    }

    /**
     * Swaps in the caller's list as is. Nothing here tells the pager that the count changed.
     */
    public void setViewsList(ArrayList<View> viewsList) {
        this.viewsList = viewsList;
    }

    @Override
    public int getCount() {
        return viewsList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = viewsList.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
