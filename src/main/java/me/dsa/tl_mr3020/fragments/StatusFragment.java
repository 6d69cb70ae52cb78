/*
 * Supplies the status tab's view by inflating the tab_status layout, unattached, so the fragment
 * machinery attaches it to the container.
 */
package me.dsa.tl_mr3020.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.dsa.tl_mr3020.R;

public class StatusFragment extends AbstractRouterFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_status, container, false);
	}
}
