package it.lanronia.meteorealy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import anywheresoftware.b4a.inappbilling3.BillingManager3;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import weatherstandin.WeatherServer;

/** What the app's tests share: a fresh process for each test, the app's start, and waiting for its events. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static WeatherServer server;

    @Before
    public void freshProcess() throws Exception {
        anywheresoftware.b4a.BA.applicationContext = RuntimeEnvironment.getApplication();
        set(main.class, "isFirst", true);
        set(main.class, "processGlobalsRun", false);
        set(main.class, "afterFirstLayout", false);
        set(main.class, "mostCurrent", null);
        for (Class<?> c : new Class<?>[] {main.class, controlla.class, widget1.class, widget2.class, widget3.class,
                widget4.class, widget5.class, widget6.class})
            set(c, "processBA", null);
        Field owned = BillingManager3.class.getDeclaredField("owned");
        owned.setAccessible(true);
        ((Map<?, ?>) owned.get(null)).clear();
    }

    /** Waits out the HTTP work a test started (the stand-in's threads), so no answer reaches a later test. */
    @After
    public void backgroundWorkEnds() throws Exception {
        for (boolean busy = true; busy;) {
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().startsWith("Thread-") && t.isAlive()) {
                    t.join(10000);
                    busy = true;
                }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The weather stand-in, with the JVM's HTTP proxy pointed at it. */
    static void startWeather() throws Exception {
        if (server == null) {
            server = WeatherServer.start(0, null);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
    }

    /** Starts the app as the launcher does and lets it reach Activity_Create. */
    static main launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<main> c = Robolectric.buildActivity(main.class, launcher).setup();
        main m = c.get();
        waitFor(() -> m._activity != null);
        return m;
    }

    /** Runs the main looper until the condition holds (background HTTP answers arrive there). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Mobile data connected or not: what the app's online check reads (the device has no address here). */
    static void online(boolean connected) {
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDataState(connected ? android.telephony.TelephonyManager.DATA_CONNECTED
                : android.telephony.TelephonyManager.DATA_DISCONNECTED);
    }

    static boolean shown(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
            if (p.getVisibility() != View.VISIBLE)
                return false;
        return true;
    }

    static String internal(String name) throws Exception {
        return anywheresoftware.b4a.objects.streams.File.ReadString(
                anywheresoftware.b4a.objects.streams.File.getDirInternal(), name);
    }
}
