/* Stand-in for the B4A runtime (own code): what labels, buttons and edit texts share, their text. */
package anywheresoftware.b4a.objects;

import android.widget.TextView;

public class TextViewWrapper<T extends TextView> extends ViewWrapper<T> {
    public String getText() {
        return view.getText().toString();
    }

    public void setText(CharSequence text) {
        view.setText(text);
    }
}
