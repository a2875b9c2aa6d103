/*
 * Tests the main activity's jobs that need no weather answers. Each test launches `main` as the
 * launcher does, then clicks or touches its views. It checks layout positions, visibility through
 * `shown` (which also checks every parent), files in the internal directory, and toasts and
 * dialogs through the Robolectric shadows. Files written before launch or before a click steer the
 * app, and the purchase test drives `BillingManager3`, whose owned set AppTest empties before each
 * test.
 */
package it.lanronia.meteorealy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import anywheresoftware.b4a.inappbilling3.BillingManager3;
import anywheresoftware.b4a.objects.streams.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the main activity that need no weather: opening, the cookie notice, toggles, location, setup. */
@SuppressWarnings("deprecation")
public class MainTest extends AppTest {
    /**
     * `main` places its views in an AbsoluteLayout, so x and y are pixel positions within the
     * root.
     */
    private static AbsoluteLayout.LayoutParams at(View v) {
        return (AbsoluteLayout.LayoutParams) v.getLayoutParams();
    }

    /**
     * This assumes the latest dialog is an AlertDialog; a null message comes out as the text
     * "null".
     */
    private static String dialogMessage() {
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    /**
     * Only ACTION_DOWN is sent, with no matching UP, and that is enough to reach the views' touch
     * handling here.
     */
    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    @Test
    public void openTheAppFirstTime() {
        main m = launch();
        android.view.ViewGroup root = m.layout;
        int w = root.getWidth(), h = root.getHeight();
        // the designer scripts: PanelMain and PanelCitta centred, PanelOrario on the bottom half
        View panelMain = m._panelmain.getObject(), panelCitta = m._panelcitta.getObject();
        // The delta of 1 absorbs integer halving: for example, w = 480 and a width of 301 give 89,
        // while the layout may round 89.5 to 90.
        assertEquals((w - at(panelMain).width) / 2, at(panelMain).x, 1);
        assertEquals((h - at(panelMain).height) / 2, at(panelMain).y, 1);
        assertEquals((w - at(panelCitta).width) / 2, at(panelCitta).x, 1);
        View orario = m._panelorario.getObject();
        assertEquals(0, at(orario).x);
        assertEquals(w, at(orario).width);
        assertEquals(h / 2, at(orario).y);
        // The bottom panel leaves 50 dip at the bottom. At density 2 with h = 800 that is 400 -
        // 100 = 300 px.
        assertEquals(h / 2 - 50 * m.getResources().getDisplayMetrics().density, at(orario).height, 1);
        // the fields are bound to the layouts' own views
        assertSame(m.findViewById(R.id.Setup), m._setup.getObject());
        assertSame(m.findViewById(R.id.ListCitta), m._listcitta.getObject());
        // the ad placeholder bottom centre
        View ad = m._adview.getObject();
        // The ad's bottom edge lies on the root's bottom edge.
        assertEquals(h, at(ad).y + at(ad).height);
        assertEquals(w / 2, at(ad).x + at(ad).width / 2, 1);
        // captions, toggles, no saved town: the town panel; the service started; the cookie notice on top
        assertEquals("Città", m._labelcitta.getText());
        assertEquals("Conferma", m._buttoncitta.getText());
        assertEquals("Annulla", m._buttonannulla.getText());
        assertFalse(m._togglebuttonnotify.getChecked());
        assertFalse(m._toggleunita.getChecked());
        assertTrue(shown(panelCitta));
        assertFalse(shown(panelMain));
        assertEquals(controlla.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        View cookies = m._panelcookies.getObject();
        assertTrue(shown(cookies));
        assertEquals(w, at(cookies).width);
        assertSame(root, cookies.getParent());
        // As the last child, the cookie panel is drawn above everything else.
        assertEquals(root.getChildCount() - 1, root.indexOfChild(cookies));
    }

    @Test
    public void cookieNoticeGoesOnTouchAroundTheMessage() {
        main m = launch();
        View cookies = m._panelcookies.getObject();
        // Child 0 is the message. It consumes the touch, so the notice stays; only a touch on the
        // surrounding panel closes it.
        touch(((android.view.ViewGroup) cookies).getChildAt(0));
        assertTrue("the message takes touches on itself", shown(cookies));
        touch(cookies);
        assertFalse(shown(cookies));
    }

    @Test
    public void togglesShowAndWriteTheirFiles() throws Exception {
        // When `fare.txt` holds ATTIVO before launch, the unit toggle starts checked.
        File.WriteString(File.getDirInternal(), "fare.txt", "ATTIVO");
        main m = launch();
        assertTrue(m._toggleunita.getChecked());
        m._togglebuttonnotify.getObject().performClick();
        assertEquals("ATTIVO", internal("toggle.txt"));
        assertEquals("Notify ON", ShadowToast.getTextOfLatestToast());
        assertTrue(controlla._isonline);
        // The first click set `_isonline`, so it is cleared here to show that the second click
        // sets it again.
        controlla._isonline = false;
        m._togglebuttonnotify.getObject().performClick();
        assertFalse(File.Exists(File.getDirInternal(), "toggle.txt"));
        assertEquals("Notify OFF", ShadowToast.getTextOfLatestToast());
        assertTrue(controlla._isonline);
    }

    @Test
    public void changeLocationNeedsTheFirstOne() throws Exception {
        main m = launch();
        m._buttonchange.getObject().performClick();
        // With no town saved for location 1, the switch refuses and stays at "1".
        assertEquals("1", m._buttonchange.getText());
        assertEquals("Please setup before the primary location", dialogMessage());
        // with a town for location 1, the switch goes to location 2, which has none: the town panel
        File.WriteString(File.getDirInternal(), main._datafilename, "Milan|718345");
        // Cancel closes the town panel that launch opened because no town was saved.
        m._buttonannulla.getObject().performClick();
        m._buttonchange.getObject().performClick();
        assertEquals("2", m._buttonchange.getText());
        // The data file and the hourly file names both switch with the location.
        assertEquals("dati2.txt", main._datafilename);
        assertEquals("tempo2.txt", main._hourlyfilename);
        assertTrue(shown(m._panelcitta.getObject()));
        m._buttonchange.getObject().performClick();
        assertEquals("1", m._buttonchange.getText());
        assertEquals("dati.txt", main._datafilename);
    }

    @Test
    public void setupAndCancel() {
        main m = launch();
        m._buttonannulla.getObject().performClick();
        assertFalse(shown(m._panelcitta.getObject()));
        assertTrue(shown(m._panelmain.getObject()));
        // While offline, setup only shows a toast and leaves the town panel closed.
        online(false);
        m._setup.getObject().performClick();
        assertEquals("NO Internet", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(m._panelcitta.getObject()));
        online(true);
        m._setup.getObject().performClick();
        assertTrue(shown(m._panelcitta.getObject()));
        assertFalse(shown(m._panelmain.getObject()));
    }

    @Test
    public void secondLocationIsBoughtBeforeItsSetup() throws Exception {
        main m = launch();
        // The test waits until `main` has logged a line starting "Subscriptions" under the B4A tag
        // before it touches the purchase flow.
        waitFor(() -> !ShadowLog.getLogsForTag("B4A").isEmpty()
                && ShadowLog.getLogsForTag("B4A").stream().anyMatch(l -> l.msg.startsWith("Subscriptions")));
        File.WriteString(File.getDirInternal(), main._datafilename, "Milan|718345");
        // Switching to location 2 and cancelling its town panel means the next setup is for
        // location 2, which asks for a purchase first.
        m._buttonchange.getObject().performClick();
        m._buttonannulla.getObject().performClick();
        online(true);
        m._setup.getObject().performClick();
        assertEquals("Do you wont buy?", dialogMessage());
        assertFalse(shown(m._panelcitta.getObject()));
        // the store answers unpaid: nothing is bought
        main._startpurchase("citta01");
        // An always-true condition idles the main looper for one 10 ms step, so the store's answer
        // is handled before the check.
        waitFor(() -> true);
        assertFalse(main._ispurchased());
        // paid (only a test can say so): the purchase is consumed and location 2 opens
        BillingManager3.makeOwnedForTest("citta01");
        main._startpurchase("citta01");
        waitFor(() -> File.Exists(File.getDirInternal(), "acquistato.txt"));
        assertTrue(main._ispurchased());
        m._setup.getObject().performClick();
        assertTrue(shown(m._panelcitta.getObject()));
    }

    @Test
    public void storePageOpens() {
        main m = launch();
        m.findViewById(R.id.ButtonAs).performClick();
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // Only the action and host are checked, not the rest of the link.
        assertEquals("play.google.com", i.getData().getHost());
    }

    @Test
    public void eventsFindTheirSubsAndMissingOnesDoNothing() throws Exception {
        main m = launch();
        assertTrue(main.processBA.subExists("PanelOrario_Click"));
        assertFalse(main.processBA.subExists("activity_keypress"));
        // Raising an event that has no sub returns null and changes nothing.
        assertNull(main.processBA.raiseEvent(null, "activity_keypress", 4));
        m._panelorario.setVisible(true);
        main.processBA.raiseEvent(null, "PanelOrario_Click");
        assertFalse(m._panelorario.getVisible());
        // an error in a sub is reported in a dialog and the app goes on
        main.processBA.raiseEvent(null, "ResponseSub_StreamFinish", true, 1);
        assertTrue(dialogMessage().contains("_responsesub_streamfinish"));
        m._buttonannulla.getObject().performClick();
        assertTrue(shown(m._panelmain.getObject()));
    }
}
