package me.dsa.tl_mr3020;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

import stubs.RouterStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public abstract class RouterTestBase {
    protected Application app;
    protected RouterStub router;

    @Before
    public void startRouter() throws Exception {
        app = RuntimeEnvironment.getApplication();
        router = new RouterStub("127.0.0.2", "admin", "admin");
        Prefs.p().edit().putString("router_host", "127.0.0.2").putString("monitoring_host", "127.0.0.1").commit();
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    protected void network(int type) {
        // Replaces the active network with a connected one of the given type, e.g.
        // ConnectivityManager.TYPE_MOBILE.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    // runs the main looper until the background work posts what the condition waits for
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms for up to 10 s and fails the test on timeout; idling after each sleep
        // lets callbacks posted by other threads run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
