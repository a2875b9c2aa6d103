package it.lanronia.meteorealy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import anywheresoftware.b4a.objects.streams.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/*
 * Search, town choice, weather, units, hourly chart. main writes task 2 (RSS) and task 3 (hourly XML) to
 * one file ("" + _hourlyfilename: the hidden prefix), so for a town both services know the two answers race for
 * it. Each test therefore names a town only one service knows: "Milano|718345" (the RSS answers, the hourly 404s)
 * or "New York|0" (the hourly answers, the RSS 404s; its space needs the URL-encoded name), and the file is fixed.
 */
public class WeatherTest extends AppTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** "name|id" in the data file the app itself writes (main._datafilename). */
    static void saveTown(String town) throws Exception {
        main._process_globals();
        Files.writeString(new java.io.File(app().getFilesDir(), main._datafilename).toPath(), town);
    }

    static boolean stored(String name) {
        return File.Exists(File.getDirInternal(), name);
    }

    static int dialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    static String lastError() {
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    static View view(main m, String id) {
        return m.findViewById(m.getResources().getIdentifier(id, "id", app().getPackageName()));
    }

    /** Runs the main looper for a while (for answers that raise no sub). */
    static void settle() {
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Starts at a town only the hourly service knows and waits until its whole answer is stored. */
    static main launchWithHourly() throws Exception {
        startWeather();
        online(true);
        saveTown("New York|0");
        main m = launch();
        waitFor(() -> readHourly().endsWith("</weatherdata>\n"));
        return m;
    }

    static String readHourly() {
        try {
            return internal(main._hourlyfilename);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void searchShowsWaitAndEndsInTheErrorEvent() throws Exception {
        startWeather();
        online(true);
        main m = launch();
        InputMethodManager imm = (InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(m._edittextcitta.getObject(), 0);
        m._edittextcitta.setText("Milan");
        view(m, "ButtonCitta").performClick();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals("WAIT ....", m._label1.getText());
        settle(); // the hidden search address: task 1 ends in http_responseerror, which main has no sub for
        assertEquals("WAIT ....", m._label1.getText());
        assertFalse(m._listcitta.getVisible());
        assertFalse(File.Exists(File.getDirInternalCache(), "localita.txt"));
        assertEquals(0, dialogs());
    }

    @Test
    public void choosingATownSavesItAndLoadsItsWeather() throws Exception {
        startWeather();
        online(true);
        main m = launch();
        // the list as _parsecitylist leaves it for a reply with two towns (the search itself is hidden)
        main._cityname = "Roma";
        m._listcitta.AddTwoLines2("Milano", "Town", "Milano|718345");
        m._listcitta.AddTwoLines2("Roma", "Town", "Roma|721943");
        m._listcitta.setVisible(true);
        ListView list = m._listcitta.getObject();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Milano|718345", internal(main._datafilename));
        assertEquals("Milano", m._setup.getText());
        assertFalse(m._listcitta.getVisible());
        waitFor(() -> dialogs() == 1);
        assertTrue(internal(main._hourlyfilename).contains("<yweather:location city=\"Milan\""));
    }

    @Test
    public void weatherAtStartAndOnRefresh() throws Exception {
        startWeather();
        online(true);
        saveTown("Milano|718345");
        main m = launch();
        assertEquals("Milano", m._setup.getText());
        waitFor(() -> dialogs() == 1);
        String rss = internal(main._hourlyfilename);
        assertTrue(rss.contains("<yweather:condition text=\"Sunny\" code=\"32\" temp=\"12\""));
        assertEquals(rss, m._edittext1.getText());
        // the hidden "High" end marker: the first forecast row fails, so nothing is filled
        assertTrue(lastError(), lastError().contains("_responsesub_streamfinish")
                && lastError().contains("StringIndexOutOfBounds"));
        assertEquals("", m._labelclm.getText() + m._labelumidita.getText());

        m._buttonrefresh.getObject().performClick();
        assertEquals("Refresh", ShadowToast.getTextOfLatestToast());
        waitFor(() -> dialogs() == 2);

        // what it fills from the same answer without its "Forecast:" section
        main._parseforecast(rss.substring(0, rss.indexOf("Forecast:")));
        assertEquals("12C", m._labelgradi.getText());
        assertEquals("70%", m._labelumidita.getText());
        assertEquals("10", m._labelvisibilita.getText());
        assertEquals("1015", m._labelpressione.getText());
        assertEquals("11 km/h", m._labelvento.getText());
        assertEquals(" 7:45", m._labelsole.getText());
        assertEquals("4:39 ", m._labelsole2.getText());
    }

    @Test
    public void unitToggleWritesFareAndReloads() throws Exception {
        startWeather();
        online(true);
        saveTown("Milano|718345");
        main m = launch();
        waitFor(() -> dialogs() == 1);
        m._toggleunita.getObject().performClick();
        assertEquals("ATTIVO", internal("fare.txt"));
        waitFor(() -> dialogs() == 2); // reloaded: the answer arrived and was parsed again
        m._toggleunita.getObject().performClick();
        assertFalse(stored("fare.txt"));
        waitFor(() -> dialogs() == 3);
    }

    @Test
    public void hourlyChartShownAndHidden() throws Exception {
        main m = launchWithHourly();
        view(m, "ButtonBrowser").performClick();
        View panel = m._panelorario.getObject();
        assertTrue(shown(panel));
        // drawn: the chart's blue line at 100 dip, half way across
        android.graphics.Bitmap chart = ((BitmapDrawable) panel.getBackground()).getBitmap();
        int y = (int) (100 * app().getResources().getDisplayMetrics().density);
        assertEquals(Color.rgb(0, 0, 230), chart.getPixel(chart.getWidth() / 2, y));
        // the hidden time separator: every hour label is "ti", so the now-marker fails to read it
        assertTrue(lastError(), lastError().contains("_buttonbrowser_click") && lastError().contains("\"ti\""));
        panel.performClick();
        assertFalse(shown(panel));

        // a stored answer with no hourly entries (the forecast RSS, stored last): the chart alone, no error
        File.WriteString(File.getDirInternal(), main._hourlyfilename, ControllaTest.STORED);
        int errors = dialogs();
        view(m, "ButtonBrowser").performClick();
        assertTrue(shown(panel));
        assertEquals(errors, dialogs());
    }

    @Test
    public void extractValueAndIconRules() throws Exception {
        String s = "<u temperature=\"C\" speed=\"km/h\"/><w temp=5 speed=\"11\"/><a SunRise=\"7:45 am\"/>";
        assertEquals("km/h", main._extractvalue(s, "speed", true));
        assertEquals("11", main._extractvalue(s, "speed=", false));
        assertEquals("7:45", main._extractvalue(s, "sunrise=", true));
        assertEquals("5", main._extractvalue(s, "temp=", true));
        assertEquals("", main._extractvalue(s, "humidity=", true));

        // the two hidden keywords ("" matches every text): the sixth one gives "nebbia" to all but the last four
        for (String c : new String[] {"Sunny", "Clear", "Rain", "Cloudy", "Windy", "Fog"})
            assertEquals(c, "nebbia.png", main._weathericonfor(c));
        assertEquals("temporale.png", main._weathericonfor("Thunderstorms"));
        assertEquals("neve.png", main._weathericonfor("Snow"));
        assertEquals("variabile.png", main._weathericonfor("Partly Cloudy"));
        assertEquals("variabile.png", main._weathericonfor("Mixed Rain And Snow"));
    }

    @Test
    public void offlineShowsTheStoredForecast() throws Exception {
        main m = launchWithHourly();
        online(false);
        m._buttonrefresh.getObject().performClick();
        assertEquals(internal(main._hourlyfilename), m._edittext1.getText());
        assertEquals("%", m._labelumidita.getText()); // parsed: the hourly XML has no "Forecast:" nor humidity
        File.Delete(File.getDirInternal(), main._hourlyfilename);
        m._buttonrefresh.getObject().performClick(); // nothing stored: nothing to show
        assertEquals(0, dialogs());
    }

    @Test
    public void unknownPlaceWritesNothing() throws Exception {
        startWeather();
        online(true);
        saveTown("Nowhere|1");
        main m = launch();
        settle(); // both tasks answer 404 -> http_responseerror, which main has no sub for
        assertFalse(stored(main._hourlyfilename));
        assertEquals("Nowhere", m._setup.getText());
        assertTrue(shown(m._panelmain.getObject()));
        assertEquals(0, dialogs());
    }
}
