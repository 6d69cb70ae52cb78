/*
 * Shows router status and control screens as two action-bar tabs, each holding one fragment, and
 * feeds both fragments router data from RouterService broadcasts. On resume it registers a
 * permission-guarded receiver and then asks the service for its cached data with
 * ACTION_REQUEST_DATA. The receiver stores each accepted map in routerData and pushes it to both
 * fragments. On pause the receiver is unregistered, so updates arrive only while the activity is
 * in the foreground, and fragments that resume later pull the last stored map through
 * onFragmentResumed.
 */
package me.dsa.tl_mr3020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashMap;

import me.dsa.tl_mr3020.fragments.AbstractRouterFragment;
import me.dsa.tl_mr3020.fragments.ControlFragment;
import me.dsa.tl_mr3020.fragments.StatusFragment;

public class MainActivity extends AppCompatActivity {

    private RouterServiceReceiver serviceReceiver;

    /**
     * Last map received from the service, keyed by view ids; it stays null until the first
     * accepted broadcast.
     */
    private HashMap<Integer, Object> routerData;
    AbstractRouterFragment statusFragment;
    AbstractRouterFragment controlFragment;

    public static final String ROUTER_SERVICE_BROADCAST = "ROTUTER_SERVICE_BROADCAST";
    /**
     * A broadcast is delivered to the receiver registered in onResume only when its sender holds
     * this permission.
     */
    public static final String ROUTER_DATA_PERMISSION = "me.dsa.tl_mr3020.permission.ROUTER_DATA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.Tab status_tab = actionbar
                .newTab()
                .setText(getString(R.string.tab_status));

        ActionBar.Tab control_tab = actionbar
                .newTab()
                .setText(getString(R.string.tab_control));

        statusFragment = new StatusFragment();
        controlFragment = new ControlFragment();

        status_tab.setTabListener(new MainTabListener(statusFragment));
        control_tab.setTabListener(new MainTabListener(controlFragment));

        actionbar.addTab(status_tab);
        actionbar.addTab(control_tab);

        // The launching intent's "tab" extra picks the tab: 2 opens control, and any other value,
        // including the default 1 when the extra is absent, opens status.
        int tab = getIntent().getIntExtra("tab", 1);
        if (tab != 2) {
            actionbar.selectTab(status_tab);
        } else {
            actionbar.selectTab(control_tab);
        }

        // Created here but registered only in onResume, which always follows onCreate, so onPause
        // always has a registered receiver to remove.
        serviceReceiver = new RouterServiceReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void onMenuSettings(MenuItem item) {
        Intent intentSettings = new Intent(this, SettingsActivity.class);
        startActivity(intentSettings);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; no broadcasts are handled while the activity
        // is paused.
        unregisterReceiver(serviceReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter serviceFilter = new IntentFilter(ROUTER_SERVICE_BROADCAST);
        // The receiver is registered before the service is asked for data, so the reply broadcast
        // to ACTION_REQUEST_DATA has a receiver waiting.
        registerReceiver(serviceReceiver, serviceFilter, ROUTER_DATA_PERMISSION, null);

        Intent service_intent = new Intent(this, RouterService.class);
        service_intent.setAction(RouterService.ACTION_REQUEST_DATA);
        startService(service_intent);
    }

    /**
     * Hands the fragment the last stored map, which is null if no broadcast has arrived since the
     * activity was created.
     */
    public void onFragmentResumed(AbstractRouterFragment fragment) {
        fragment.onNewData(routerData);
    }

    private class RouterServiceReceiver extends BroadcastReceiver {

        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context ctx, Intent i) {
            // A missing reason reads as 0, which matches neither accepted value, and ROUTER_ERROR
            // broadcasts are ignored here.
            int r = i.getIntExtra(RouterService.REASON, 0);
            if (r == RouterService.ROUTER_SERVICE_STARTED || r == RouterService.ROUTER_STATUS_CHANGED) {
                // DATA may be null, as in the broadcast the service sends when it is destroyed,
                // and it is passed on to the fragments unchanged.
                routerData = (HashMap<Integer, Object>) i.getSerializableExtra(RouterService.DATA);
                statusFragment.onNewData(routerData);
                controlFragment.onNewData(routerData);
            }
        }
    }
}
