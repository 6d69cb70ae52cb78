/*
 * Puts one fixed fragment into tabs_container when its tab is selected and removes it when the tab
 * is deselected, using the transaction the action bar supplies.
 */
package me.dsa.tl_mr3020;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import me.dsa.tl_mr3020.fragments.AbstractRouterFragment;

public class MainTabListener implements ActionBar.TabListener {

    private AbstractRouterFragment fragment;

    public MainTabListener(AbstractRouterFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Reselecting an already shown tab leaves its fragment untouched.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        ft.replace(R.id.tabs_container, fragment);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        ft.remove(fragment);
    }
}
