/*
 * Reacts to the widget-click broadcast according to the click action stored in Prefs. Action "0"
 * opens MainActivity on tab 1, "1" opens it on tab 2, and "2" asks RouterService to reboot the
 * router. Any other value, including none, does nothing.
 */
package me.dsa.tl_mr3020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetOnClickReceiver extends BroadcastReceiver {
	public static String WIDGET_CLICKED = "me.dsa.tl_mr3020.WidgetOnClickReceiver.WIDGET_CLICKED";
	public WidgetOnClickReceiver() {
		super();
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		Prefs.setContext(context);
		String clickAction = Prefs.getWidgetClickAction();
		if ("0".equals(clickAction)) {
			Intent i = new Intent(context, MainActivity.class);
			i.putExtra("tab", 1);
			// A receiver's context is not an Activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else if ("1".equals(clickAction)) {
			Intent i = new Intent(context, MainActivity.class);
			i.putExtra("tab", 2);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else if ("2".equals(clickAction)) {
			Intent i = new Intent(context, RouterService.class);
			i.setAction(RouterService.ACTION_REQUEST_REBOOT);
			context.startService(i);
		}
	}
}
