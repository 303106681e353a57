package com.valvorio.optimizer.settings;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.valvorio.optimizer.R;

/**
 * The two dashboard pages inside the home page's pager2: storage and memory usage on the first,
 * CPU temperature on the second.
 */
public class TwoPagerAdapter extends FragmentPagerAdapter {

    public TwoPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Reuses the plain layout page. Any position other than 0 gets the second page.
        if (position == 0) {
            return MainPagerAdapter.PageFragment.newInstance(R.layout.main_dashboard_page1);
        }
        return MainPagerAdapter.PageFragment.newInstance(R.layout.main_dashboard_page2);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
