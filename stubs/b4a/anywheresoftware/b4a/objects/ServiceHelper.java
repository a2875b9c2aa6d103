/* Stand-in for the B4A runtime's service helper (own code): the services here need no extra setup. */
package anywheresoftware.b4a.objects;

import android.app.Service;

public class ServiceHelper {
    public ServiceHelper(Service service) {
    }

    public static void init() {
    }
}
