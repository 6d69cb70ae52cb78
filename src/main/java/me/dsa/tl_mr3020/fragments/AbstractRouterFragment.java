/*
 * Base fragment that tells its host MainActivity each time it resumes. It also copies values into
 * its views from a map of view id to value.
 */
package me.dsa.tl_mr3020.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import me.dsa.tl_mr3020.MainActivity;

public class AbstractRouterFragment extends Fragment {
	@Override
	public void onResume() {
		super.onResume();
		// The host must be a MainActivity, or this cast throws ClassCastException.
		MainActivity activity = (MainActivity) getActivity();
		activity.onFragmentResumed(this);
	}
	
	public void onNewData(HashMap<Integer, Object> data) {
		if (data != null) {
			View v = this.getView();
			if (v != null) {
				for (Map.Entry<Integer, Object> e : data.entrySet()) {
					// Keys are view resource ids, and ids with no matching view are skipped. Each
					// value's toString() becomes the text, so values must be non-null.
					TextView tv = (TextView)v.findViewById(e.getKey());
					if (tv != null) {
						tv.setText(e.getValue().toString());
					}
				}
			}
		}
	}
}
