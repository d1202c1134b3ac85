/*
 * Feeds a ViewPager with one page per FragmentType constant, in declaration order. Each page is
 * the wish list or recents fragment of MyPlacesActivity, created by class name. getCount and
 * getItem both come from FragmentType.values(), so a new constant adds a page and also needs its
 * own case in getItem.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melvera.SmartGPS.MyPlaces.MyPlacesActivity;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    public enum FragmentType {
        WISHLIST_FRAGMENT, RECENTS_FRAGMENT;
    }

    private final Context mContext;

    public TabsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Position is the enum ordinal, so 0 is the wish list and 1 is recents. A position outside
        // the constants throws ArrayIndexOutOfBoundsException.
        switch (FragmentType.values()[position]){
            case WISHLIST_FRAGMENT:
                fragment = Fragment.instantiate(mContext, MyPlacesActivity.MyPlacesWishListFragment.class.getName());
                break;
            case RECENTS_FRAGMENT:
                fragment = Fragment.instantiate(mContext, MyPlacesActivity.MyPlacesRecentsFragment.class.getName());
                break;
            default:
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return FragmentType.values().length;
    }

}
