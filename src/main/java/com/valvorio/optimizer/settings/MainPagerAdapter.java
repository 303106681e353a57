package com.valvorio.optimizer.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvorio.optimizer.R;

/**
 * The three pages of the main screen's pager: the home page (holding the inner pager pager2,
 * its page dots and the feature tiles), the tools page and the settings page (PrefsFragment).
 * It remembers the page the pager shows, for getCurrentFragment.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private Fragment currentFragment;

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called only when the pager has no fragment for that position yet. Later
        // visits reuse the one created before.
        switch (position) {
            case 0:
                return PageFragment.newInstance(R.layout.main_home_page);
            case 1:
                return PageFragment.newInstance(R.layout.main_tools_page);
            // Position 2, the last of the three, is the settings page.
            default:
                return new PrefsFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls this whenever a page becomes current, so the field follows swipes.
        currentFragment = (Fragment) object;
    }

    /**
     * The fragment of the page the pager currently shows; null before the pager has laid out.
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * A page that only shows a layout; the screen finds and wires its views by id.
     */
    public static class PageFragment extends Fragment {

        /**
         * The layout id goes into the arguments, so that a fragment recreated by the
         * FragmentManager still knows its layout. Create pages only through this method.
         */
        public static PageFragment newInstance(int layoutId) {
            PageFragment f = new PageFragment();
            Bundle args = new Bundle();
            args.putInt("layout", layoutId);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout is not attached here; the pager adds the returned view itself.
            return inflater.inflate(getArguments().getInt("layout"), container, false);
        }
    }
}
