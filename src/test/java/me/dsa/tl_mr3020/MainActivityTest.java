/*
 * Checks MainActivity under Robolectric: which tab the tab extra opens, that service broadcasts
 * fill the status views, that the monitoring toggle saves its state and starts or stops
 * RouterService, and that the menu opens a settings screen holding every expected preference key.
 * The open helper builds a fully set-up activity for a tab number, where 1 is status and 2 is
 * control, shown as action bar indices 0 and 1.
 */
package me.dsa.tl_mr3020;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends RouterTestBase {

    private MainActivity open(int tab) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", tab))
                .setup().get();
    }

    @Test
    public void opensStatusTabAndControlTabWithExtra() {
        MainActivity activity = open(1);
        ActionBar bar = activity.getSupportActionBar();
        // Two tabs; the extra's 1 selects index 0, the status tab, whose layout holds modem_mode.
        assertEquals(2, bar.getTabCount());
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertNotNull(activity.findViewById(R.id.modem_mode));

        activity = open(2);
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertNotNull(activity.findViewById(R.id.button_reboot_router));
    }

    @Test
    public void statusTabShowsServiceBroadcast() throws Exception {
        MainActivity activity = open(1);
        HashMap<Integer, Object> data = new HashMap<Integer, Object>();
        data.put(R.id.modem_mode, "3G");
        data.put(R.id.average_ping, 42L);
        // The broadcast carries a reason and a HashMap from view id to value; a Long such as 42
        // shows as plain text.
        activity.sendBroadcast(new Intent(MainActivity.ROUTER_SERVICE_BROADCAST)
                .putExtra(RouterService.REASON, RouterService.ROUTER_STATUS_CHANGED).putExtra(RouterService.DATA, data));
        // Broadcasts are delivered on the main looper, so it is idled before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3G", ((TextView) activity.findViewById(R.id.modem_mode)).getText().toString());
        assertEquals("42", ((TextView) activity.findViewById(R.id.average_ping)).getText().toString());

        // another app's broadcast with the same action is not taken for the service's
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // Sent from a context of another installed package, with a String rather than a map as the
        // data.
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(MainActivity.ROUTER_SERVICE_BROADCAST)
                .putExtra(RouterService.REASON, RouterService.ROUTER_STATUS_CHANGED).putExtra(RouterService.DATA, "2G"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3G", ((TextView) activity.findViewById(R.id.modem_mode)).getText().toString());
    }

    @Test
    public void monitoringSwitchSavesStatusAndStartsOrStopsService() {
        MainActivity activity = open(2);
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.button_service_switch);
        // The toggle is expected checked on a fresh start; clearing the started services leaves
        // only those caused by the clicks below.
        assertEquals(true, toggle.isChecked());
        shadowOf(app).clearStartedServices();

        toggle.performClick();
        // Each click flips both the saved status, 0 for off and 1 for on, and the action sent to
        // RouterService.
        assertEquals(0, Prefs.getServiceStatus());
        assertEquals(RouterService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        toggle.performClick();
        assertEquals(1, Prefs.getServiceStatus());
        assertEquals(RouterService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void menuOpensSettingsWithEveryPreference() {
        MainActivity activity = open(1);
        MenuBuilder menu = new MenuBuilder(activity);
        // The options menu is filled into a MenuBuilder and its first item is run, which must
        // start SettingsActivity.
        activity.onCreateOptionsMenu(menu);
        menu.performItemAction(menu.getItem(0), 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // Builds the settings screen from that very intent; each key is also the assertion
        // message, so a missing preference is named.
        PreferenceActivity settings = (PreferenceActivity) Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        for (String key : new String[]{"router_host", "router_login", "router_password", "pref_widget_click_action",
                "monitoring_host", "monitoring_frequency", "monitoring_timeout", "monitoring_use_cli"}) {
            assertNotNull(key, settings.findPreference(key));
        }
    }
}
