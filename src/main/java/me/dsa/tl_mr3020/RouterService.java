/*
 * Runs the periodic router monitor as a foreground service. onStartCommand turns CHECK_STATUS into
 * START or STOP from the Wi-Fi state and stored service status, starts the statusTask loop and a
 * notification once, and then handles reboot, data request and widget update actions. Each
 * statusTask run asks the remote control for status, starts a ping while the modem is connected,
 * compares the result with the cached map, and redraws widgets or sends a ROUTER_SERVICE_BROADCAST
 * only when something changed. routerData, ping and lastPingIp are static and shared by every
 * caller; onDestroy clears the cache and broadcasts the null map.
 */
package me.dsa.tl_mr3020;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import me.dsa.tl_mr3020.http.HttpURLConnectionHandler;
import me.dsa.tl_mr3020.http.NotReachableException;
import me.dsa.tl_mr3020.ping.IpPing;
import me.dsa.tl_mr3020.rc.RemoteControlManager;
import me.dsa.tl_mr3020.rc.RemoteControlParsedResponseHandler;

@SuppressWarnings("unused")
public class RouterService extends Service {

    public static final String ACTION_START = "me.dsa.tl_mr3020.ACTION_START";
    public static final String ACTION_STOP = "me.dsa.tl_mr3020.ACTION_STOP";
    public static final String ACTION_CHECK_STATUS = "me.dsa.tl_mr3020.ACTION_CHECK_STATUS";
    public static final String ACTION_REQUEST_DATA = "me.dsa.tl_mr3020.ACTION_REQUEST_DATA";
    public static final String ACTION_REQUEST_REBOOT = "me.dsa.tl_mr3020.ACTION_REQUEST_REBOOT";
    public static final String ACTION_UPDATE_WIDGET = "me.dsa.tl_mr3020.ACTION_UPDATE_WIDGET";

    public final static String REASON = "R";
    public final static String DATA = "D";
    public final static String MSG = "M";
    
    public final static int ROUTER_SERVICE_STARTED = 1;
    public final static int ROUTER_STATUS_CHANGED = 2;
    public final static int ROUTER_ERROR = 3;

    /**
     * One handler schedules every statusTask run; restartTimer removes the pending run before
     * posting, so at most one run of the task is queued.
     */
    private static Handler statusHandler = new Handler();

    /**
     * Cached status keyed by view ids, with last_ping and average_ping entries added after each
     * fetch; created empty in onCreate and set to null in onDestroy.
     */
    private static HashMap<Integer, Object> routerData;

    /**
     * True from a successful start in onStartCommand until a stop or onDestroy; keeps the timer
     * and foreground notification from being started twice.
     */
    private boolean isActive = false;

    private static IpPing ping;
    /**
     * Host that the most recent ping was started against, read through getLastPingIp.
     */
    private static String lastPingIp;

    public static String getLastPingIp() {
        return lastPingIp;
    }

    // Заускаем задачу статуса
    private Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            // While the stored status is 0 the task keeps rescheduling itself without fetching, so
            // monitoring resumes on its own once the status returns to 1.
            if (Prefs.getServiceStatus() == 0) {
                //бесконечно остаемся в выключеном состоянии
                restartTimer();
                return;
            }

            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // With no connected network the service asks to stop but still queues the next run.
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                stopSelf();
                restartTimer();
                return;
            }

            // start fetching data
            RemoteControlManager.getRemoteControl(RouterService.this).startRequestStatus(new RemoteControlParsedResponseHandler() {
                @Override
                public void finishRequestWithData(HashMap<Integer, Object> data) {
                    boolean same_state = false;
                    boolean same_connection_state = false;
                    boolean same_ping = false;
                    boolean needUpdWidget = false;
                    boolean needBroadcast;

                    String connection_state = (String) data.get(R.id.modem_connection_state);
                    String modem_state = (String) data.get(R.id.modem_state);
                    // Read before any new ping starts below, so these describe the previous ping;
                    // updateWidgets treats -1 and -2 as failure values.
                    Long last_ping = ping.getLastDuration();
                    Long average_ping = ping.getAverageDuration();

                    // Null-aware comparison with the cached state: both null counts as the same,
                    // while a null new value against a cached "x" counts as different.
                    if (modem_state == null && routerData.get(R.id.modem_state) == null) {
                        same_state = true;
                    } else if (modem_state != null) {
                        same_state = modem_state.equals(routerData.get(R.id.modem_state));
                    } else {
                        same_state = routerData.get(R.id.modem_state).equals(modem_state);
                    }

                    // Same null-aware comparison, applied to the connection state.
                    if (connection_state == null && routerData.get(R.id.modem_connection_state) == null) {
                        same_connection_state = true;
                    } else if (connection_state != null) {
                        same_connection_state = connection_state.equals(routerData.get(R.id.modem_connection_state));
                    } else {
                        same_connection_state = routerData.get(R.id.modem_connection_state).equals(connection_state);
                    }

                    // Pings run only while the modem reports connected, and a ping still in
                    // progress is not restarted, so its duration is read on a later tick.
                    if (getResources().getString(R.string.modem_connection_state_connected).equals(connection_state)) {
                        if (!ping.inProgress()) {
                            String dest = Prefs.getPingHost();
                            int timeout = Prefs.getPingTimeout();

                            // A host setting of "dns", in any case, means the first DNS server
                            // from this response; an empty or missing host falls back to 8.8.8.8.
                            if ("dns".equalsIgnoreCase(dest)) {
                                dest = (String) data.get(R.id.modem_dns_server1);
                            }
                            if (dest == null || "".equals(dest)) {
                                dest = "8.8.8.8";
                            }
                            // The timeout in seconds is clamped to 1..60 and passed in
                            // milliseconds, so 90 becomes 60 and then 60000, and 0 becomes 1000.
                            if (timeout < 1) {
                                timeout = 1;
                            }
                            if (timeout > 60){
                                timeout = 60;
                            }

                            lastPingIp = dest;
                            ping.start(dest, timeout * 1000);
                        }

                        // A missing cached ping is treated as -2, the same value used when the
                        // modem is not connected.
                        Long prev_ping = (Long) routerData.get(R.id.last_ping);
                        if (prev_ping == null) {
                            prev_ping = -2L;

                        }

                        // same_ping starts false here and becomes true only on these transitions;
                        // for example, last 150 with previous -1 matches the third clause, while
                        // last 150 with previous -2 matches none.
                        if ((last_ping == -2 && prev_ping != -2)
                                || (last_ping == -1 && prev_ping != -1)
                                || (last_ping != -1 && prev_ping == -1)) {
                            same_ping = true;
                        }
                    } else {
                        // The -2 placed in the new map takes part in the change check below and is
                        // then replaced at the put of last_ping once the map is cached.
                        data.put(R.id.last_ping, -2L);

                        same_ping = false;
                        Long prev_ping = (Long) routerData.get(R.id.last_ping);
                        if (prev_ping != null) {
                            same_ping = prev_ping.equals(-2L);
                        }
                    }

                    // The widget is redrawn when the cache is missing or when the signal level,
                    // state, connection state or ping flag differ from the last fetch.
                    needUpdWidget = routerData == null
                            || routerData.get(R.id.modem_signal_level) != data.get(R.id.modem_signal_level) // modem signal level
                            || !same_state
                            || !same_connection_state
                            || !same_ping;

                    // A size difference alone triggers the broadcast; otherwise every new key is
                    // looked up in the cache, and a missing or unequal cached value triggers it,
                    // stopping at the first difference.
                    needBroadcast = routerData.size() != data.size();

                    if (!needBroadcast) {
                        // compare all data elements
                        for (Map.Entry<Integer, Object> e : data.entrySet()) {
                            Integer k = e.getKey();
                            Object nVal = routerData.get(k);
                            if (nVal == null) {
                                needBroadcast = true;
                                break;
                            }

                            if (!nVal.equals(e.getValue())) {
                                needBroadcast = true;
                                break;
                            }
                        }
                    }

                    // The new map becomes the cache, and the ping figures are stored in it so
                    // widgets and broadcast receivers read them from one map.
                    routerData = data;

                    //TODO: заменить эти хаки на полноценные поля в очередной раз при редизайне
                    routerData.put(R.id.last_ping, last_ping);
                    routerData.put(R.id.average_ping, average_ping);

                    if (needUpdWidget) {
                        updateWidgets();
                    }

                    if (needBroadcast) {
                        // MainActivity's receiver accepts ROUTER_STATUS_CHANGED and takes DATA as
                        // the whole status map.
                        Intent i = new Intent(MainActivity.ROUTER_SERVICE_BROADCAST);

                        i.putExtra(REASON, ROUTER_STATUS_CHANGED);
                        i.putExtra(DATA, routerData);

                        sendBroadcast(i);
                    }
                }

                @Override
                public void finishRequestWithError(Exception error) {
                    // Falls back to the exception class name, so the MSG extra is never null.
                    String msg = error.getMessage();
                    if (msg == null) {
                        msg = error.getClass().getName();
                    }

                    Intent i = new Intent(MainActivity.ROUTER_SERVICE_BROADCAST);

                    i.putExtra(REASON, ROUTER_ERROR);
                    i.putExtra(MSG, msg);

                    sendBroadcast(i);

                    // An unreachable router is logged as a warning without a stack trace; any
                    // other error is logged with one.
                    if (error instanceof NotReachableException) {
                        Log.w("TL-MR3020", "Can't reach server");
                    } else {
                        Log.e("TL-MR3020", "Can't get status", error);
                    }
                }

            });

            // The next run is queued once startRequestStatus returns, independent of which
            // callback later fires, so an error response does not end the loop.
            restartTimer();
        }
    };

    /**
     * Removing before posting leaves one pending run; the delay is the frequency in seconds times
     * 1000, so 2 gives 2000 ms and 0 gives no delay.
     */
    private void restartTimer() {
        statusHandler.removeCallbacks(statusTask);
        statusHandler.postDelayed(statusTask, Prefs.getPingFreq() * 1000);
    }

    /**
     * Kept in a field so onDestroy can unregister the same instance; a change to the frequency
     * setting reschedules at once, so the new interval applies without waiting out the old delay.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    @SuppressLint("UseSparseArrays")
    @Override
    public void onCreate() {
        // Prefs is bound to this service before anything reads it, since statusTask,
        // onStartCommand and updateWidgets all go through that static context.
        Prefs.setContext(this);
        super.onCreate();

        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (Prefs.PING_FREQ.equals(key)) {
                    restartTimer();
                }
            }
        };

        // Starts empty rather than null so the first statusTask comparison has a cache to read.
        routerData = new HashMap<Integer, Object>();
        ping = new IpPing();
        Prefs.p(this).registerOnSharedPreferenceChangeListener(prefListener);
        isActive = false;
    }

    /**
     * True only for an active network that is connected and of Wi-Fi type.
     */
    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); //получаем менеджер сетевых соединений
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();  //получаем активные соединения
        return activeNetwork != null && activeNetwork.isConnected() // если есть активное соединение
                && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private NotificationCompat.Builder mBuilder;

    private final static int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CHECK_STATUS is rewritten to START when Wi-Fi is connected and the status is 1, and to
        // STOP otherwise; the rest of the method then handles it as that action.
        if (intent != null && ACTION_CHECK_STATUS.equals(intent.getAction())) {
            intent.setAction(isWifiConnected() && Prefs.getServiceStatus() == 1 ? ACTION_START : ACTION_STOP);
        }

        // STOP tears down only an active monitor; either way it returns START_NOT_STICKY, so the
        // system does not recreate the service for this request.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            if (isActive) {
                statusHandler.removeCallbacks(statusTask);
                stopForeground(true);
                stopSelf();

                isActive = false;
            }

            return START_NOT_STICKY;
        }

        // Monitoring starts only on Wi-Fi with status 1 and when not already active, so repeated
        // START intents neither restart the timer nor rebuild the notification; a null intent from
        // a sticky restart also reaches this check.
        boolean isWifiConnected = isWifiConnected();
        boolean isWorkingService = Prefs.getServiceStatus() == 1;
        if (!isActive && isWifiConnected && isWorkingService) {
            // stat status fetching
            restartTimer();

            isActive = true;

            Intent notificationIntent = new Intent(this, MainActivity.class);

            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder = new NotificationCompat.Builder(this)
                    .setProgress(0, 0, false)
                    .setSmallIcon(R.drawable.ic_tlmr3020)
                    .setContentTitle("TL-MR3020")
                    .setContentText("Monitoring")
                    .setContentIntent(pendingNotificationIntent);

            Notification notification = mBuilder.build();

            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, notification);

            // Uses the same id as the notify call above, so the foreground notification is the one
            // already posted.
            startForeground(NOTIFICATION_ID, notification);
        }

        // process task in case we have Intent
        if (intent != null) {
            // Any other action, including START, matches none of these branches, and the start
            // block above is all that applies.
            if (ACTION_REQUEST_REBOOT.equals(intent.getAction())) {
                RemoteControlManager.getRemoteControl(this).rebootRouter(new HttpURLConnectionHandler() {

                    @Override
                    public void onSuccess(String response) {
                        Toast.makeText(RouterService.this, R.string.modem_rebooted, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(Exception error) {
                        Toast.makeText(RouterService.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } else if (ACTION_REQUEST_DATA.equals(intent.getAction())) {
                // Replies with the cached map, which is still empty if no fetch has finished;
                // MainActivity accepts it as ROUTER_SERVICE_STARTED.
                Intent i = new Intent(MainActivity.ROUTER_SERVICE_BROADCAST);

                i.putExtra(REASON, ROUTER_SERVICE_STARTED);
                i.putExtra(DATA, routerData);

                sendBroadcast(i);
            } else if (ACTION_UPDATE_WIDGET.equals(intent.getAction())) {
                updateWidgets();
            }
        }

        // START_STICKY lets the system restart the service with a null intent, which passes
        // through the start check above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (isActive) {
            // stop status fetching
            statusHandler.removeCallbacks(statusTask);
        }

        isActive = false;

        RemoteControlManager.getRemoteControl(this).cancelRequest();

        // The cache is cleared before updateWidgets, so widgets fall back to the unreached or
        // turned-off state, and the broadcast below carries null DATA.
        routerData = null;

        Prefs.p().unregisterOnSharedPreferenceChangeListener(prefListener);

        updateWidgets();

        Intent i = new Intent(MainActivity.ROUTER_SERVICE_BROADCAST);

        i.putExtra(REASON, ROUTER_STATUS_CHANGED);
        i.putExtra(DATA, routerData);

        sendBroadcast(i);
    }

    /**
     * Redraws every WidgetProvider widget: all status LEDs are hidden, then one is shown and the
     * signal and status texts are set from the service status and the cache.
     */
    private void updateWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
        ComponentName thisWidget = new ComponentName(this, WidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        long pos = Prefs.getServiceStatus();

        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.monitor_widget);

            remoteViews.setViewVisibility(R.id.led_no_router, View.GONE);
            remoteViews.setViewVisibility(R.id.led_no_modem, View.GONE);
            remoteViews.setViewVisibility(R.id.led_modem_identifying, View.GONE);
            remoteViews.setViewVisibility(R.id.led_modem_connecting, View.GONE);
            remoteViews.setViewVisibility(R.id.led_modem_2g, View.GONE);
            remoteViews.setViewVisibility(R.id.led_modem_3g, View.GONE);
            remoteViews.setViewVisibility(R.id.led_ping_timeout, View.GONE);
            remoteViews.setViewVisibility(R.id.led_modem_disconnected, View.GONE);

            String signalLevel;
            String status;
            int led = R.id.led_no_router;
            // States are checked in priority order: service off, no cache, modem mode none or
            // undefined, unplugged, not yet identified, connecting, not connected, failed ping,
            // and finally the working 3G or 2G state.
            if (pos == 0) {
                signalLevel = getResources().getString(R.string.empty);
                status = getResources().getString(R.string.service_turned_off);

                remoteViews.setViewVisibility(R.id.led_no_router, View.VISIBLE);
            } else if (routerData == null) {
                signalLevel = getResources().getString(R.string.empty);
                status = getResources().getString(R.string.modem_mode_unreached);

                remoteViews.setViewVisibility(R.id.led_no_router, View.VISIBLE);
            } else {
                Integer sl = (Integer) routerData.get(R.id.modem_signal_level);
                // The signal level is shown only when it is positive; a missing value, zero or a
                // negative value shows the empty text.
                if (sl != null && sl > 0) {
                    signalLevel = String.valueOf(sl);
                } else {
                    signalLevel = getResources().getString(R.string.empty);
                }

                String mode = (String) routerData.get(R.id.modem_mode);

                if (mode == null) {
                    mode = "";
                }

                String state = (String) routerData.get(R.id.modem_state);
                if (state == null) {
                    state = "";
                }

                String connection_state = (String) routerData.get(R.id.modem_connection_state);
                if (connection_state == null) {
                    connection_state = "";
                }

                if (routerData == null || routerData.size() == 0) {
                    status = getResources().getString(R.string.modem_mode_unreached);
                } else if (mode.equals(getResources().getString(R.string.modem_mode_none))
                        || mode.equals(getResources().getString(R.string.modem_mode_undefined))) {
                    status = mode;
                    led = R.id.led_no_modem;
                } else if (state.equals(getResources().getString(R.string.modem_state_unplugged))) {
                    status = state;
                    led = R.id.led_no_modem;
                } else if (!state.equals(getResources().getString(R.string.modem_state_identifyed))) {
                    status = state;
                    led = R.id.led_modem_identifying;
                } else if (connection_state.equals(getResources().getString(R.string.modem_connection_state_connecting))) {
                    status = connection_state;
                    led = R.id.led_modem_connecting;
                } else if (!connection_state.equals(getResources().getString(R.string.modem_connection_state_connected))) {
                    status = connection_state;
                    led = R.id.led_modem_disconnected;
                } else if (((Long) routerData.get(R.id.last_ping)) == -1 || ((Long) routerData.get(R.id.last_ping)) == -2) {
                    status = mode;
                    led = R.id.led_ping_timeout;
                } else {
                    status = mode;

                    if (mode.equals(getResources().getString(R.string.modem_mode_3g))) {
                        led = R.id.led_modem_3g;
                    } else {
                        led = R.id.led_modem_2g;
                    }

                    // A positive average replaces the mode text, so 45 shows as "45ms"; otherwise
                    // the mode stays.
                    Long ping = (Long) routerData.get(R.id.average_ping);
                    if (ping > 0) {
                        status = ping + "ms";
                    }
                }
            }

            remoteViews.setTextViewText(R.id.signal, signalLevel);
            remoteViews.setTextViewText(R.id.status, status);
            remoteViews.setViewVisibility(led, View.VISIBLE);

            Intent intent = new Intent(WidgetOnClickReceiver.WIDGET_CLICKED);
            // Tapping any widget sends the WIDGET_CLICKED broadcast.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

            remoteViews.setOnClickPendingIntent(R.id.monitor_widget, pendingIntent);

            // Request the widget update
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }
}
