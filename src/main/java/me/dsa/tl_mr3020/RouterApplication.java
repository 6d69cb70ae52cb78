/*
 * Stores the application context in a static field when the app starts, returns it from
 * getAppContext and passes it to Prefs.
 */
package me.dsa.tl_mr3020;

import android.app.Application;
import android.content.Context;

public class RouterApplication extends Application {
    private static Context sContext;

    public static Context getAppContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        Prefs.setContext(sContext);
    }
}
