/* Stand-in for the B4A runtime's Intent object (own code). */
package anywheresoftware.b4a.objects;

import android.content.Intent;
import android.net.Uri;

public class IntentWrapper {
    private Intent intent;

    public void Initialize(String action, String uri) {
        intent = uri.length() == 0 ? new Intent(action) : new Intent(action, Uri.parse(uri));
    }

    public Intent getObject() {
        return intent;
    }

    public void setObject(Intent intent) {
        this.intent = intent;
    }

    /** The intent's action; "" when there is no intent or it has no action. */
    public String getAction() {
        return intent == null || intent.getAction() == null ? "" : intent.getAction();
    }
}
