/*
 * Stand-in for the support library's PagerAdapter (android.support.v4.view): the pages of a
 * ViewPager.
 */
package android.support.v4.view;

import android.view.ViewGroup;

public abstract class PagerAdapter {
    public abstract int getCount();

    // Adds the page's one view to the container and returns the page.
    public abstract Object instantiateItem(ViewGroup container, int position);
}
