package com.batch.android.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

/**
 * Common ViewPager methods, so different ViewPager implementations can be used the same way
 */
public interface ViewPagerInterface {
    /**
     * Callers use this instead of a concrete ViewPager, so any implementation must accept a null
     * listener as well as a real one.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    public void setAdapter(PagerAdapter adapter);

    public void addView(View view);

    public View getChildAt(int position);

    public void setOffscreenPageLimit(int limit);

    public void setPageMargin(int pageMargin);

    public void setCurrentItem(int item, boolean smoothScroll);

    public boolean dispatchTouchEvent(MotionEvent event);

    /**
     * Returns whether the action was queued; false means it will not run.
     */
    public boolean post(Runnable action);
}
