/* Stand-in for the B4A runtime's message boxes (own code): keeps the dialog shown last so it can be dismissed. */
package anywheresoftware.b4a;

import android.app.Dialog;

import java.lang.ref.WeakReference;

public class Msgbox {
    public static boolean isDismissing;
    private static WeakReference<Dialog> current;

    public static void show(Dialog dialog) {
        current = new WeakReference<Dialog>(dialog);
        dialog.show();
    }

    public static void dismiss(boolean onlyDismiss) {
        Dialog d = current == null ? null : current.get();
        if (d != null && d.isShowing()) {
            isDismissing = true;
            d.dismiss();
        }
        current = null;
    }
}
