/*
 * Runs the app from launch through a series of clicks and prints what is on screen after each
 * step. The local weather server is started, mobile data is marked connected, and `main` is
 * launched. After launch and after every click, `settle` runs whatever services the app started
 * and then the main looper, and `show` prints the visible view tree. The rendered window is saved
 * last.
 */
package it.lanronia.meteorealy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The app's start (not part of the test suite): launches main as the launcher does on a device that is online,
 * with the weather stand-in serving, runs the services it starts as the host would, clicks the views named in
 * -Dclicks (comma separated), prints what shows and writes target/screen.png.
 */
public class AppStart extends AppTest {
    @Test
    public void start() throws Exception {
        startWeather();
        online(true);
        main m = launch();
        settle();
        show(m, "start");
        String clicks = System.getProperty("clicks", "");
        // Splitting an empty property gives one empty name, so the skip below also covers the
        // default and any doubled or trailing commas.
        for (String name : clicks.split(",")) {
            if (name.isEmpty())
                continue;
            // A name that is no id in the app's package resolves to no view, and the click then
            // falls through to the else branch.
            View v = m.findViewById(m.getResources().getIdentifier(name, "id", m.getPackageName()));
            if (v != null)
                v.performClick();
            else {
                long t = android.os.SystemClock.uptimeMillis();
                // Action 0 is ACTION_DOWN at (5,5) on the cookie panel itself. A touch on the
                // panel, not on its message, hides the notice, so any unresolved name dismisses
                // it.
                m._panelcookies.getObject().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 5, 5, 0));
            }
            // Settling after every click lets services the click started run and lets HTTP answers
            // reach the main looper before the screen is printed.
            settle();
            show(m, "click " + name);
        }
        View root = m.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the window must have been laid out;
        // `createBitmap` rejects a zero width or height.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The path is relative to the working directory, and the `target` directory must already
        // exist or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    /** Runs the services the app started, then the main looper for a few seconds. */
    private static void settle() {
        Intent i;
        // Each call takes the next queued start intent. A service that starts another while
        // running is picked up by the same loop, which ends only when the queue is empty.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                // Each service is built from its own intent and receives one start command with
                // flags 0 and start id 1.
                Robolectric.buildService(c, i).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        // A fixed three seconds of wall time: the condition stays false until then, so `waitFor`
        // keeps idling the looper in 10 ms steps and stays inside its own 10-second limit.
        long end = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static void show(Activity a, String title) {
        System.out.println("== " + title);
        print(a.getWindow().getDecorView(), "");
        // This is the latest toast of the whole run, so a toast from an earlier step is printed
        // again until a newer one replaces it.
        Toast t = ShadowToast.getLatestToast();
        if (t != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // A dialog is printed only while it is still showing; one that has been dismissed is
        // skipped.
        if (d instanceof AlertDialog && d.isShowing())
            System.out.println("dialog: " + shadowOf((AlertDialog) d).getTitle() + " / "
                    + shadowOf((AlertDialog) d).getMessage());
    }

    private static void print(View v, String indent) {
        // Returning here also skips every child, so a hidden panel's contents are never printed.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // The top byte of a resource id is the package; the app's own ids have 0x7f there (for
        // example, 0x7f0a0012 >>> 24 is 0x7f), so framework views are not named.
        if (v.getId() > 0 && (v.getId() >>> 24) == 0x7f) {
            // Newlines become " / " so that each view prints on one line.
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText().toString().replace("\n", " / ") + "\"" : "";
            System.out.println(indent + v.getResources().getResourceEntryName(v.getId()) + text);
        } else if (v instanceof TextView)
            System.out.println(indent + "(" + v.getClass().getSimpleName() + ") \"" + ((TextView) v).getText() + "\"");
        // Only a parent with a positive id indents its children by two more spaces; unnamed
        // containers add no depth.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), v.getId() > 0 ? indent + "  " : indent);
    }
}
