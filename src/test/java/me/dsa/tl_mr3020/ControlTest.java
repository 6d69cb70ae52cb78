/*
 * Drives the control tab's reboot and modem buttons against the RouterStub server and checks both
 * the toast shown and the state the server recorded. Each click builds a fresh MainActivity on tab
 * 2, clicks the button and waits for a toast, optionally leaving the screen first. Error cases
 * cover a wrong password, which gives the HTTP 401 text, and no active network, where no request
 * reaches the server.
 */
package me.dsa.tl_mr3020;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ControlTest extends RouterTestBase {

    private void click(int button) throws InterruptedException {
        click(button, false);
    }

    private void click(int button, boolean leaveScreen) throws InterruptedException {
        // Clears the previous toast; otherwise the wait below could end at once on an old one.
        ShadowToast.reset();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("tab", 2)).setup();
        screen.get().findViewById(button).performClick();
        if (leaveScreen) {
            screen.pause().stop().destroy();
        }
        // The reply arrives from background work, so the main looper is run until a toast shows,
        // for up to 10 s.
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void rebootRebootsRouter() throws Exception {
        click(R.id.button_reboot_router);
        assertEquals(app.getString(R.string.modem_rebooted), ShadowToast.getTextOfLatestToast());
        assertEquals(1, router.reboots);

        // the reply still shows when the screen is left before it comes
        click(R.id.button_reboot_router, true);
        assertEquals(app.getString(R.string.modem_rebooted), ShadowToast.getTextOfLatestToast());
        assertEquals(2, router.reboots);
    }

    @Test
    public void connectAndDisconnectModem() throws Exception {
        click(R.id.button_connect_modem);
        assertEquals(app.getString(R.string.modem_connected), ShadowToast.getTextOfLatestToast());
        // 2 is the server's code for connected, 0 for disconnected.
        assertEquals(2, router.connectionState);

        click(R.id.button_disconnect_modem);
        assertEquals(app.getString(R.string.modem_disconnected), ShadowToast.getTextOfLatestToast());
        assertEquals(0, router.connectionState);
    }

    @Test
    public void errorsShowAsToasts() throws Exception {
        Prefs.p().edit().putString("router_password", "wrong").commit();
        click(R.id.button_connect_modem);
        assertEquals("HTTP error: 401", ShadowToast.getTextOfLatestToast());
        assertEquals(0, router.connectionState);

        // Removing the active network must stop the reboot before it is sent, so the reboot count
        // stays 0.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(R.id.button_reboot_router);
        assertEquals(app.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(0, router.reboots);
    }
}
