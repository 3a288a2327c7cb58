/*
 * Supplies a ViewPager with two pages, each an f_wb fragment created with true for page 0 and
 * false for page 1, and titled from the array set by addTitles. instantiateItem and destroyItem
 * keep a position-indexed record of live fragments, so getRegisteredFragment returns the fragment
 * the pager currently holds at a position, or null.
 */
package ru.brirerio.appui.cmn;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import ru.brirerio.appui.f_wb;
import ru.brirerio.log.Loger;

public class ViewPagerAdapterWB extends FragmentStatePagerAdapter {

    /**
     * An entry exists only between instantiateItem and destroyItem for that position.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();
    private String[] titles = null;

    public ViewPagerAdapterWB(FragmentManager fm) {
        super(fm);
    }

    /**
     * Must be called before the pager asks for titles, since getPageTitle reads titles.length.
     */
    public void addTitles(String... titles) {
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        Loger.ToLogDebug("getItem: " + String.valueOf(position));
        switch (position) {
            case 0:
                return f_wb.newInstance((true));
            case 1:
                return f_wb.newInstance(false);
            default:
                return null;
        }
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions beyond the array get the literal "NULL".
        if (position < titles.length)
            return titles[position];
        else
            return "NULL";
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        Loger.ToLogDebug("destroyItem: " + String.valueOf(position));
        registeredFragments.remove(position);
        super.destroyItem(container, position, obj);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Loger.ToLogDebug("instantiateItem: " + String.valueOf(position));
        // The superclass returns a restored or new fragment, which is recorded under its position
        // before returning.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }
}
