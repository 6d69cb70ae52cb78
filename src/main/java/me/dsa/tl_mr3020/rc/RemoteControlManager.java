/*
 * Hands out a new RemoteControl on each call, bound to the given context.
 */
package me.dsa.tl_mr3020.rc;

import android.content.Context;

public class RemoteControlManager {
	public static RemoteControl getRemoteControl(Context context) {
		return new RemoteControl(context);
	}
}
