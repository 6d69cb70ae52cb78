/*
 * Static helpers over the default SharedPreferences, read through whichever Context was last
 * passed to setContext or p(Context), so one of those must run before any other call. Typed
 * getters supply defaults and tolerate bad stored values for the service status and the monitoring
 * host, frequency and timeout.
 */
package me.dsa.tl_mr3020;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {
    /**
     * Shared by every caller in the process; each setContext or p(Context) call replaces it.
     */
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static SharedPreferences p() {
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }

    public static SharedPreferences p(Context context) {
        sContext = context;
        return p();
    }

    public static void set(String name, long v) {
        SharedPreferences.Editor e = p().edit();
        e.putLong(name, v);
        // commit writes synchronously, so a read right after this call sees the new value.
        e.commit();
    }

    public static String getString(String name, String def) {
        return p().getString(name, def);
    }

    public static int getInt(String name, int def) {
        return p().getInt(name, def);
    }

    public static boolean getBoolean(String name, boolean def) {
        return p().getBoolean(name, def);
    }

    /**
     * The value may have been stored as a long through set or as an int; getLong then throws
     * ClassCastException and the int is read instead and widened to long.
     */
    public static long getLong(String name, int def) {
        long l;
        try {
            l = p().getLong(name, def);
        } catch (ClassCastException el) {
            l = p().getInt(name, def);
        }
        return l;
    }

    public static String getWidgetClickAction() {
        return getString("pref_widget_click_action", "0");
    }

    public static long getServiceStatus() {
        // With nothing stored the status reads as 1; RouterService runs only when it is 1 and
        // idles when it is 0.
        return getLong("service_status", 1);
    }

    /**
     * The int is widened to long, so it is stored with putLong and read back by getLong without
     * the int fallback.
     */
    public static void setServiceStatus(int status) {
        set("service_status", status);
    }

    public static String getPingHost() {
        return getString("monitoring_host", null);
    }

    public static final String PING_FREQ = "monitoring_frequency";
    /**
     * Stored as a string of seconds; "10" gives 10, while text that does not parse, such as "abc",
     * keeps the default of 2.
     */
    public static int getPingFreq() {
        int freq = 2;
        try {
            freq = Integer.parseInt(getString(PING_FREQ, "2"));
        } catch (java.lang.NumberFormatException e) {
        }

        return freq;
    }

    /**
     * Seconds stored as a string, falling back to 5 when unparseable; RouterService later clamps
     * the value to 1..60.
     */
    public static int getPingTimeout() {
        int timeout = 5;
        try {
            timeout = Integer.parseInt(getString("monitoring_timeout", "5"));
        } catch (java.lang.NumberFormatException e) {
        }
        return timeout;
    }

    public static boolean usePingCLI() {
        return getBoolean("monitoring_use_cli", true);
    }
}
