/*
 * Starts RouterService from system broadcasts. After boot the service gets ACTION_START, but only
 * when the stored status is 1. On each connectivity change it gets ACTION_CHECK_STATUS, and the
 * service decides whether to start or stop from the Wi-Fi state.
 */
package me.dsa.tl_mr3020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class WatchersReceiver extends BroadcastReceiver {

    private boolean sFirst = true;
    private boolean sConnected = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Binds Prefs to this context before the status read below, since the service may not be
        // running yet.
        Prefs.setContext(context);

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (Prefs.getServiceStatus() == 1) {
                Intent service = new Intent(context, RouterService.class);
                service.setAction(RouterService.ACTION_START);
                context.startService(service);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Intent service = new Intent(context, RouterService.class);
            service.setAction(RouterService.ACTION_CHECK_STATUS);
            context.startService(service);
        }
    }
}
