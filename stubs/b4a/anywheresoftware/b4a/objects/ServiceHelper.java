/* Stand-in for the B4A runtime's service helper (own code): holds the service that a BA runs in. */
package anywheresoftware.b4a.objects;

import android.app.Service;

public class ServiceHelper {
    private final Service service;

    public ServiceHelper(Service service) {
        this.service = service;
    }

    public static void init() {
    }
}
