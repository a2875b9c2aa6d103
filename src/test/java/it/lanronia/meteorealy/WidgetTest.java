/*
 * Robolectric tests for the six widget services. Each test writes a location file and a forecast
 * file into the app's files directory. add() then binds a widget id to the service's _BR receiver
 * through the shadow AppWidgetManager and sends the update broadcast. run() executes the resulting
 * service starts by hand, keeping one controller per service class in running. The assertions read
 * the views built from the widget's latest RemoteViews, comparing label text and image bitmaps
 * with asset files, and check the alarms each service schedules for itself.
 */
package it.lanronia.meteorealy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The six home-screen widgets, each added by a launcher and run as Android joins them: broadcast, _BR, service. */
public class WidgetTest extends AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager mgr = AppWidgetManager.getInstance(app);
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Live controllers keyed by service class. run() adds an entry on a first start and removes it
     * when the service stops itself, so later starts reach the same instance until then.
     */
    final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Last widget id bound; add() pre-increments it, so ids start at 1 and never repeat within one
     * test instance.
     */
    int lastId;

    /** A forecast RSS in the format the widgets parse: condition temp, humidity and five day rows. */
    static String rss(String temp, String humidity, String... days) {
        // Each day string becomes a row "Day - Condition. High: 14 Low: 5" inside the CDATA
        // description. For example, rss("12", "70", "Mon - Snow") yields one such row after the
        // Forecast header. High and low are fixed, so the tests check only day names, icons,
        // temperature and humidity.
        StringBuilder s = new StringBuilder("<rss><yweather:units temperature=\"C\" speed=\"km/h\" />\n<yweather:atmosphere humidity=\""
                + humidity + "\" visibility=\"10\" pressure=\"1015\" />\n<item><yweather:condition text=\"Fair\" code=\"34\" temp=\""
                + temp + "\" date=\"\" />\n<description><![CDATA[<b>Forecast:</b><BR />\n");
        for (String d : days)
            s.append(d).append(". High: 14 Low: 5<br />\n");
        return s.append("]]></description></item></rss>\n").toString();
    }

    void location1() throws Exception {
        // Location 1 uses dati.txt (name|id) and tempo.txt; location2 uses the files with suffix
        // 2. In these tests, widget1, 3 and 5 show location 1 and widget2, 4 and 6 show location
        // 2.
        write("dati.txt", "Milano|718345");
        write("tempo.txt", rss("12", "70", "Mon - Thunderstorms", "Tue - Snow", "Wed - Partly Cloudy", "Thu - Rain", "Fri - Snow"));
    }

    void location2() throws Exception {
        write("dati2.txt", "Roma|721943");
        write("tempo2.txt", rss("16", "65", "Sat - Snow", "Sun - Thunderstorms", "Mon - Partly Cloudy", "Tue - Mixed Rain And Snow", "Wed - Snow"));
    }

    void write(String name, String text) throws Exception {
        // Writes through the B4A File stub into the application's files directory before add()
        // triggers the first update.
        anywheresoftware.b4a.objects.streams.File.WriteString(app.getFilesDir().toString(), name, text);
    }

    ComponentName receiver(Class<?> service) throws Exception {
        // Receivers are nested classes named <Service>$<Service>_BR, built the same way as
        // Common.receiverIntent. Because of this, alarmsTo can match scheduled alarms by comparing
        // components with this value.
        return new ComponentName(app, Class.forName(service.getName() + "$" + service.getSimpleName() + "_BR"));
    }

    /** A launcher adds the widget: a widget id bound to the service's _BR, then the update broadcast to it. */
    int add(Class<? extends Service> service) throws Exception {
        // Binding through the shadow registers the id with this receiver, so getAppWidgetIds in
        // broadcast() includes it along with any ids bound earlier.
        shadowOf(mgr).bindAppWidgetId(++lastId, receiver(service));
        broadcast(service, AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        return lastId;
    }

    void broadcast(Class<? extends Service> service, String action) throws Exception {
        // The broadcast carries every id bound to the receiver, as a launcher sends it; the
        // receiver's startService intent is then executed by run().
        app.sendBroadcast(new Intent(action).setComponent(receiver(service))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mgr.getAppWidgetIds(receiver(service))));
        run(service);
    }

    /**
     * Runs the service as the host does: one instance, created on its first start, each start intent handed to
     * it, destroyed once it stops itself. Robolectric also hands an explicit broadcast to every other receiver whose
     * filter has its action (Android does not), so starts of other services are dropped.
     */
    void run(Class<? extends Service> service) {
        // Idle first so the receiver's onReceive runs and queues its start intent before the
        // started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until the queue is empty, because a start, or the idle after it, can queue further
        // starts.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
            if (!i.getComponent().getClassName().equals(service.getName()))
                continue;
            ServiceController<? extends Service> c = running.get(service);
            // The first start builds and creates the service with that intent; later starts reuse
            // the controller, so onCreate runs once per lifetime.
            if (c == null)
                running.put(service, c = Robolectric.buildService(service, i).create());
            c.withIntent(i).startCommand(0, 1);
            // A service that called stopSelf during onStartCommand is destroyed and forgotten, so
            // its next start creates a fresh instance.
            if (shadowOf(c.get()).isStoppedBySelf())
                running.remove(service).destroy();
            // Idle again so work the service posted to the main looper runs before the next intent
            // or the assertions.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    String text(int widget, int view) {
        // getViewFor gives the view tree built from the widget's latest RemoteViews; a view id
        // absent from that layout ends in NullPointerException at getText.
        return ((TextView) shadowOf(mgr).getViewFor(widget).findViewById(view)).getText().toString();
    }

    /** Whether the widget's image view shows the icon of that name in the assets. */
    boolean icon(int widget, int view, String asset) throws Exception {
        // Compares pixels with the asset decoded fresh, via Bitmap.sameAs. A drawable that is not
        // a BitmapDrawable fails with ClassCastException rather than returning false.
        Bitmap b = ((BitmapDrawable) ((ImageView) shadowOf(mgr).getViewFor(widget).findViewById(view)).getDrawable()).getBitmap();
        return b.sameAs(BitmapFactory.decodeStream(app.getAssets().open(asset)));
    }

    static String clock(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        // Formats 24-hour HH:mm in the default time zone, for example 9:05 in the evening gives
        // "21:05".
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    void assertClock(long before, int widget) {
        String ora = text(widget, R.id.LabelOra);
        // The widget took its time somewhere between before and now, so both minutes are accepted,
        // covering a minute boundary crossed during the update.
        assertTrue(ora, ora.equals(clock(before)) || ora.equals(clock(System.currentTimeMillis())));
    }

    List<ScheduledAlarm> alarmsTo(Class<?> service) throws Exception {
        List<ScheduledAlarm> l = new ArrayList<>();
        // Keeps only alarms whose saved broadcast intent targets this service's _BR component.
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            if (receiver(service).equals(shadowOf(a.operation).getSavedIntent().getComponent()))
                l.add(a);
        return l;
    }

    @Test
    public void widget1ShowsLocation1TodayThreeMoreDaysAndTheClock() throws Exception {
        location1();
        long before = System.currentTimeMillis();
        int w = add(widget1.class);
        assertEquals("Milano", text(w, R.id.LabelCa2));
        // Padding differs by widget: widget1 shows " 12C" and "70% ", while widget5 shows "12°C"
        // and "70%" from the same temp and humidity attributes.
        assertEquals(" 12C", text(w, R.id.LabelTe2));
        assertEquals("70% ", text(w, R.id.LabelTe3));
        // The condition is "Fair", yet the icon follows the first forecast row, Mon -
        // Thunderstorms (temporale.png). Label1 onward start from the second row (Tue).
        assertTrue(icon(w, R.id.Clima2, "temporale.png"));
        assertEquals("Tue", text(w, R.id.Label1));
        assertTrue(icon(w, R.id.Image1, "neve.png"));
        assertEquals("Wed", text(w, R.id.Label2));
        assertTrue(icon(w, R.id.Image2, "variabile.png"));
        assertEquals("Thu", text(w, R.id.Label3));
        // the fourth day is parsed from the hidden text of _parseforecast("", 5): no day name
        assertEquals("", text(w, R.id.Label4));
        assertClock(before, w);
    }

    @Test
    public void widget2ShowsLocation2FiveDays() throws Exception {
        location2();
        int w = add(widget2.class);
        assertEquals("Roma", text(w, R.id.LabelCa2));
        assertEquals(" 16C", text(w, R.id.LabelTe2));
        assertEquals("65% ", text(w, R.id.LabelTe3));
        // Sat - Snow, the first row, gives neve.png for the current icon; Sun - Thunderstorms
        // fills Label1 and Image1.
        assertTrue(icon(w, R.id.Clima2, "neve.png"));
        assertEquals("Sun", text(w, R.id.Label1));
        assertTrue(icon(w, R.id.Image1, "temporale.png"));
        assertEquals("Mon", text(w, R.id.Label2));
        assertEquals("Tue", text(w, R.id.Label3));
        assertTrue(icon(w, R.id.Image3, "variabile.png"));
        assertEquals("Wed", text(w, R.id.Label4));
        assertTrue(icon(w, R.id.Image4, "neve.png"));
    }

    @Test
    public void widget3ShowsLocation1ThreeDaysAndTheClock() throws Exception {
        location1();
        long before = System.currentTimeMillis();
        int w = add(widget3.class);
        assertEquals("Milano", text(w, R.id.LabelCa2));
        assertEquals(" 12C", text(w, R.id.LabelTe2));
        assertTrue(icon(w, R.id.Clima2, "temporale.png"));
        assertEquals("Tue", text(w, R.id.Label1));
        assertTrue(icon(w, R.id.Image1, "neve.png"));
        assertEquals("Wed", text(w, R.id.Label2));
        assertTrue(icon(w, R.id.Image2, "variabile.png"));
        assertClock(before, w);
    }

    @Test
    public void widget4ShowsLocation2ThreeDays() throws Exception {
        location2();
        int w = add(widget4.class);
        assertEquals("Roma", text(w, R.id.LabelCa2));
        assertEquals("65% ", text(w, R.id.LabelTe3));
        assertTrue(icon(w, R.id.Clima2, "neve.png"));
        assertEquals("Sun", text(w, R.id.Label1));
        assertTrue(icon(w, R.id.Image1, "temporale.png"));
        assertEquals("Mon", text(w, R.id.Label2));
        assertTrue(icon(w, R.id.Image2, "variabile.png"));
    }

    @Test
    public void widget5ShowsTheCurrentConditionsOfLocation1() throws Exception {
        location1();
        int w = add(widget5.class);
        assertEquals("Milano", text(w, R.id.LabelCa2));
        assertEquals("12°C", text(w, R.id.LabelTe2));
        assertEquals("70%", text(w, R.id.LabelTe3));
        assertTrue(icon(w, R.id.Clima2, "temporale.png"));
    }

    @Test
    public void widget6ShowsTheCurrentConditionsOfLocation2() throws Exception {
        location2();
        int w = add(widget6.class);
        assertEquals("Roma", text(w, R.id.LabelCa2));
        assertEquals("16°C", text(w, R.id.LabelTe2));
        assertEquals("65%", text(w, R.id.LabelTe3));
        assertTrue(icon(w, R.id.Clima2, "neve.png"));
    }

    @Test
    public void clicksRefreshAndToastOrOpenTheApp() throws Exception {
        location2();
        int w = add(widget2.class);
        // Changing dati2.txt after the first update lets the LabelCa2 assertion prove that the
        // click made the widget read its files again.
        write("dati2.txt", "Napoli|719258");
        // Clicking fires the view's pending intent; run() hands the resulting start to widget2,
        // reusing its instance if it is still running.
        shadowOf(mgr).getViewFor(w).findViewById(R.id.ImageViewR).performClick();
        run(widget2.class);
        assertEquals("Refresh Meteo", ShadowToast.getTextOfLatestToast());
        assertEquals("Napoli", text(w, R.id.LabelCa2));
        // Both views open main. Common.StartActivity adds FLAG_ACTIVITY_NEW_TASK when its BA has
        // no activity, as in a service, and the loop asserts that flag.
        for (int view : new int[] {R.id.Clima2, R.id.LabelTe}) {
            shadowOf(mgr).getViewFor(w).findViewById(view).performClick();
            run(widget2.class);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(main.class.getName(), started.getComponent().getClassName());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void widget1RunsAgainEvery15SecondsUntilDestroyed() throws Exception {
        location1();
        long before = System.currentTimeMillis();
        int w = add(widget1.class);
        List<ScheduledAlarm> next = alarmsTo(widget1.class);
        assertEquals(1, next.size());
        // RTC rather than RTC_WAKEUP means the service scheduled itself with duringSleep false.
        assertEquals(AlarmManager.RTC, next.get(0).getType());
        // The trigger minus 15000 ms must fall between before and now. For example, an update at
        // time t schedules t + 15000.
        long delay = next.get(0).getTriggerAtMs() - 15000;
        assertTrue(delay >= before && delay <= System.currentTimeMillis());

        before = System.currentTimeMillis();
        // Firing the alarm broadcasts to _BR, which starts the service again. Still exactly one
        // alarm afterwards shows that each run re-arms itself rather than piling up alarms.
        shadowOf(alarms).fireAlarm(next.get(0));
        run(widget1.class);
        assertEquals(1, alarmsTo(widget1.class).size());
        // Rebuilds the view from the stored RemoteViews so the label texts reflect the second
        // update.
        shadowOf(mgr).reconstructWidgetViewAsIfPhoneWasRotated(w);
        assertClock(before, w);
        assertEquals("Milano", text(w, R.id.LabelCa2));

        // Destroying the service must cancel its pending alarm; removing the entry keeps running
        // in step with the destroyed instance.
        running.remove(widget1.class).destroy();
        assertEquals(0, alarmsTo(widget1.class).size());
    }

    @Test
    public void withoutDataTheClockShowsAndDisabledStopsTheService() throws Exception {
        // No data files are written: the clock must still show and the location label stays empty.
        long before = System.currentTimeMillis();
        int w = add(widget3.class);
        assertClock(before, w);
        assertEquals("", text(w, R.id.LabelCa2));
        // Kept aside, because run() drops the entry once the service stops itself.
        Service service = running.get(widget3.class).get();
        // DISABLED reaches _BR and starts the service once more; that start must end with the
        // service stopping itself.
        broadcast(widget3.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(running.containsKey(widget3.class));
    }
}
