/*
 * Tests the `controlla` service by calling its static subs directly. Each test writes the files
 * the service reads into the internal directory: the town in `dati.txt` or `dati2.txt`, the notify
 * switch in `toggle.txt`, and a stored forecast in `tempo.txt`. It then sets the phone's data
 * state, calls `_tim_tick`, `_checkonline` or `_conditiontoicon`, and inspects the notification
 * manager's shadow and the main looper's schedule. AppTest resets the process statics before each
 * test.
 */
package it.lanronia.meteorealy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import anywheresoftware.b4a.objects.streams.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Locale;

/** The controlla service: its start, the refresh of the saved towns into notifications, its rules. */
public class ControllaTest extends AppTest {
    /** A forecast as task 1 stores it in tempo.txt (the format of the weather stand-in). */
    static final String STORED = "<yweather:units temperature=\"C\" speed=\"km/h\" />\n"
            + "<yweather:condition text=\"Rain\" code=\"12\" temp=\"8\" date=\"x\" />\n"
            + "<description><![CDATA[<b>Forecast:</b><BR />\nMon - Thunderstorms. High: 9 Low: 5<br />\n";

    /**
     * The same Application object serves every system-service lookup in a test, so the shadows
     * read here are the ones the service uses.
     */
    final Application app = RuntimeEnvironment.getApplication();

    static void startService() {
        // The built service is not kept; the tests reach it only through its static fields and
        // subs.
        Robolectric.buildService(controlla.class).create().startCommand(0, 1);
    }

    static void save(String name, String text) throws Exception {
        // This writes to the same internal directory that `internal()` and the service read from.
        File.WriteString(File.getDirInternal(), name, text);
    }

    /**
     * Read failures are swallowed so that `waitFor` can poll before a file exists; a missing file
     * counts as not containing the text.
     */
    static boolean has(String name, String text) {
        try {
            return internal(name).contains(text);
        } catch (Exception notYet) {
            return false;
        }
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    void setDataState(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(state);
    }

    /**
     * The check covers the title and text extras and the small icon's resource id, not the
     * notification id.
     */
    static void assertShown(Notification n, String title, String text, int icon) {
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(icon, n.getSmallIcon().getResId());
    }

    @Test
    public void serviceStartReadsLanguageAndStartsBothTimers() {
        // The looper clock moves only when idled, so this time is the base for both schedules. For
        // example, a start at 100 ms gives the next and last tasks at 5100 ms, and after idling 5
        // s the next task is at 10100 ms.
        long created = SystemClock.uptimeMillis();
        startService();

        assertEquals(Locale.getDefault().getLanguage(), controlla._languagecode);
        // both 5-second timers wait on the main looper, and stay armed after ticking
        assertEquals(created + 5000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
        assertEquals(created + 5000, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(created + 10000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }

    @Test
    public void tickFetchesSavedTownsAndNotifiesWhileToggleOn() throws Exception {
        // `startWeather` points the JVM's HTTP proxy at the local server, so the service's
        // requests are answered there.
        startWeather();
        startService();
        save("dati.txt", "Milan|718345");
        save("dati2.txt", "Rome|721943");
        save("toggle.txt", "ATTIVO");
        // With data connected, `_checkonline` is true and the tick takes the fetching path rather
        // than the stored one.
        setDataState(TelephonyManager.DATA_CONNECTED);
        ShadowNotificationManager shown = notifications();

        controlla._tim_tick();
        // the next refresh is 20 minutes away
        assertEquals(SystemClock.uptimeMillis() + 20 * 60 * 1000,
                shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis());
        // The closing `</weatherdata>` tag means each answer was written whole, not just started.
        waitFor(() -> shown.size() == 2 && has("otempo.txt", "</weatherdata>") && has("otempo2.txt", "</weatherdata>"));
        assertTrue(has("tempo.txt", "Weather - Milan") && has("otempo.txt", "<name>Milan</name>"));
        assertTrue(has("tempo2.txt", "Weather - Rome") && has("otempo2.txt", "<name>Rome</name>"));
        // the hidden keyword rule gives "nebbia" to Sunny (see conditionToIcon)
        assertShown(shown.getNotification(1), "Milan", "Sunny - 12C", R.drawable.nebbia32);
        assertShown(shown.getNotification(2), "Rome", "Partly Cloudy - 16C", R.drawable.variabile32);
        // Sending the notification's PendingIntent is what a tap does, and it has to start `main`.
        shown.getNotification(1).contentIntent.send();
        assertEquals(main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Without `toggle.txt` the next tick clears the notifications instead of refreshing them.
        File.Delete(File.getDirInternal(), "toggle.txt");
        controlla._tim_tick();
        waitFor(() -> shown.size() == 0);
    }

    @Test
    public void offlineShowsTheStoredForecast() throws Exception {
        // No server is started and the data state is left at its default, so the service stays
        // offline and reads `tempo.txt`.
        startService();
        save("dati.txt", "London|44418");
        save("toggle.txt", "ATTIVO");
        save("tempo.txt", STORED);

        controlla._tim_tick();
        // The text takes "Thunderstorms" from the first forecast row rather than the condition's
        // "Rain", and takes 8 from the condition's temp.
        assertShown(notifications().getNotification(1), "London", "Thunderstorms - 8C", R.drawable.temporale32);
        // No hourly file is written while offline.
        assertFalse(File.Exists(File.getDirInternal(), "otempo.txt"));
        File.Delete(File.getDirInternal(), "tempo.txt");
        controlla._tim_tick(); // nothing stored: the notification stays as it was
        assertShown(notifications().getNotification(1), "London", "Thunderstorms - 8C", R.drawable.temporale32);
    }

    @Test
    public void onlineWhenDataConnectedOrTheDeviceHasAnAddress() throws Exception {
        startService();
        // A fresh process has data disconnected and no link address, so the check is false.
        assertFalse(controlla._checkonline());
        setDataState(TelephonyManager.DATA_CONNECTED);
        assertTrue(controlla._checkonline());

        setDataState(TelephonyManager.DATA_DISCONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        // An address on the active network counts as online even with mobile data disconnected.
        lp.addLinkAddress(new LinkAddress("10.0.2.15/24"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        assertTrue(controlla._checkonline());
    }

    @Test
    public void conditionToIcon() throws Exception {
        // the keywords for "sole" and "nebbia" are hidden "": every condition matches them, and the
        // "nebbia" rule overrides wind, clear, rain and cloud; only the later rules still win
        assertEquals("nebbia32", controlla._conditiontoicon("Sunny"));
        assertEquals("nebbia32", controlla._conditiontoicon("Rain"));
        assertEquals("temporale32", controlla._conditiontoicon("Thunderstorms"));
        assertEquals("neve32", controlla._conditiontoicon("Snow"));
        assertEquals("variabile32", controlla._conditiontoicon("Partly Cloudy"));
        assertEquals("variabile32", controlla._conditiontoicon("Mixed Rain And Snow"));
    }
}
