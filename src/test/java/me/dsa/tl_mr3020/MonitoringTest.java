/*
 * Tests RouterService and what surrounds it: polling the RouterStub server and pinging, the
 * broadcasts that carry the results, stopping on a non-Wi-Fi network or a stop action, error
 * reports for an unreachable router, the home-screen widget and its clicks, boot and connectivity
 * broadcasts, and IpPing on its own. Broadcasts are read back from the shadow application's list,
 * taking the last one with the wanted reason. Long runs move the main looper's clock forward in
 * steps inside waitFor, so scheduled polls fire while requests and pings finish on real threads.
 */
package me.dsa.tl_mr3020;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

import me.dsa.tl_mr3020.ping.IpPing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MonitoringTest extends RouterTestBase {

    private ServiceController<RouterService> service(String action) {
        // Creates the service and delivers one start command with the given action, with flags 0
        // and start id 1.
        return Robolectric.buildService(RouterService.class, new Intent(action)).create().startCommand(0, 1);
    }

    private Intent lastBroadcast(int reason) {
        Intent last = null;
        // Walks every broadcast so the latest one with this reason wins, and gives null if none
        // was sent; an intent without a reason reads as 0.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getIntExtra(RouterService.REASON, 0) == reason) {
                last = i;
            }
        }
        return last;
    }

    @SuppressWarnings("unchecked")
    private HashMap<Integer, Object> lastData() {
        Intent i = lastBroadcast(RouterService.ROUTER_STATUS_CHANGED);
        // The data extra is a serialized HashMap from view id to value.
        return i == null ? null : (HashMap<Integer, Object>) i.getSerializableExtra(RouterService.DATA);
    }

    // polls the router every second until the data carries a ping of this machine
    private ServiceController<RouterService> monitorConnectedModem() throws InterruptedException {
        // Code 2 makes the status read connected, and one-second polling lets each one-second
        // looper step reach the next poll.
        router.connectionState = 2;
        Prefs.p().edit().putString(Prefs.PING_FREQ, "1").commit();
        ServiceController<RouterService> controller = service(RouterService.ACTION_START);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Waits for a ping of 0 ms or more, since -2 means no ping yet and -1 a failed one.
            return lastData() != null && (Long) lastData().get(R.id.last_ping) >= 0;
        });
        return controller;
    }

    @Test
    public void servicePollsRouterPingsAndBroadcasts() throws Exception {
        RouterService service = monitorConnectedModem().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        HashMap<Integer, Object> data = lastData();
        assertEquals(app.getString(R.string.modem_mode_3g), data.get(R.id.modem_mode));
        assertEquals(app.getString(R.string.modem_state_identifyed), data.get(R.id.modem_state));
        assertEquals(app.getString(R.string.modem_connection_state_connected), data.get(R.id.modem_connection_state));
        // These match the server's starting values: mode 3G, modem identified, signal 4, DNS
        // 127.0.0.1.
        assertEquals(4, data.get(R.id.modem_signal_level));
        assertEquals("127.0.0.1", data.get(R.id.modem_dns_server1));
        assertTrue((Long) data.get(R.id.average_ping) >= 0);
        assertEquals("127.0.0.1", RouterService.getLastPingIp());

        // A data request makes the service send the same map again, under the started reason.
        service.onStartCommand(new Intent(RouterService.ACTION_REQUEST_DATA), 0, 2);
        assertEquals(data, lastBroadcast(RouterService.ROUTER_SERVICE_STARTED).getSerializableExtra(RouterService.DATA));
    }

    @Test
    public void serviceFollowsWifiAndStop() {
        RouterService service = service(RouterService.ACTION_CHECK_STATUS).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // On mobile data, a status check must stop the service and take it out of the foreground.
        network(ConnectivityManager.TYPE_MOBILE);
        service.onStartCommand(new Intent(RouterService.ACTION_CHECK_STATUS), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());

        network(ConnectivityManager.TYPE_WIFI);
        service = service(RouterService.ACTION_START).get();
        service.onStartCommand(new Intent(RouterService.ACTION_STOP), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // the stop leaves no status poll to run once the service is gone
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void unreachableRouterBroadcastsError() throws Exception {
        Prefs.p().edit().putString("router_host", "127.0.0.3").commit();
        service(RouterService.ACTION_START);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return lastBroadcast(RouterService.ROUTER_ERROR) != null;
        });
        assertNotNull(lastBroadcast(RouterService.ROUTER_ERROR).getStringExtra(RouterService.MSG));
    }

    @Test
    public void widgetShowsModemStateAndServiceOff() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.monitor_widget);
        // Adding the widget runs WidgetProvider, which starts the service with the update action.
        assertEquals(RouterService.ACTION_UPDATE_WIDGET, shadowOf(app).getNextStartedService().getAction());

        ServiceController<RouterService> controller = monitorConnectedModem();
        View widget = shadowOf(manager).getViewFor(id);
        // With the modem connected on 3G, the 3G light shows and the no-router light hides; the
        // status text is the average ping followed by ms.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.led_modem_3g).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.led_no_router).getVisibility());
        assertEquals("4", ((TextView) widget.findViewById(R.id.signal)).getText().toString());
        assertEquals(lastData().get(R.id.average_ping) + "ms", ((TextView) widget.findViewById(R.id.status)).getText().toString());

        // Saving the off status before destroying the service makes the widget show the
        // service-off text and the no-router light.
        Prefs.setServiceStatus(0);
        controller.destroy();
        widget = shadowOf(manager).getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.led_no_router).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.led_modem_3g).getVisibility());
        assertEquals(app.getString(R.string.service_turned_off), ((TextView) widget.findViewById(R.id.status)).getText().toString());
    }

    private void clickWidget(String action) {
        // Preference values 0, 1 and 2 select opening the status tab, opening the control tab, or
        // asking the service to reboot.
        Prefs.p().edit().putString("pref_widget_click_action", action).commit();
        app.sendBroadcast(new Intent(WidgetOnClickReceiver.WIDGET_CLICKED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void widgetClickFollowsPreference() throws Exception {
        clickWidget("0");
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("tab", 0));
        clickWidget("1");
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("tab", 0));

        clickWidget("2");
        Intent reboot = shadowOf(app).getNextStartedService();
        assertEquals(RouterService.ACTION_REQUEST_REBOOT, reboot.getAction());
        // The reboot request is run through a real service instance so that the server's reboot
        // count can be checked.
        Robolectric.buildService(RouterService.class, reboot).create().startCommand(0, 1);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.modem_rebooted), ShadowToast.getTextOfLatestToast());
        assertEquals(1, router.reboots);
    }

    @Test
    public void bootAndConnectivityReachService() {
        // On boot the service must start only when the saved status is 1; with 0, nothing starts.
        Prefs.setServiceStatus(0);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        Prefs.setServiceStatus(1);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RouterService.ACTION_START, shadowOf(app).getNextStartedService().getAction());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RouterService.ACTION_CHECK_STATUS, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void ipPingMeasuresBothWays() throws Exception {
        IpPing ping = new IpPing();
        assertEquals(-2, (long) ping.getLastDuration());
        for (boolean cli : new boolean[]{true, false}) {
            Prefs.p().edit().putBoolean("monitoring_use_cli", cli).commit();
            ping.start("127.0.0.1", 1000);
            waitFor(() -> !ping.inProgress());
            assertTrue(ping.getLastDuration() >= 0);
            ping.start("127.255.255.255", 1000);
            waitFor(() -> !ping.inProgress());
            assertEquals(-1, (long) ping.getLastDuration());
        }
        // The average counts only the successful pings, so the failures leave it at 0 or more.
        assertTrue(ping.getAverageDuration() >= 0);
    }
}
