/*
 * Stand-in for the B4A runtime's view wrapper (own code): holds one Android view, places it by left, top,
 * width and height in its absolute layout, and raises the Click and Touch events whose subs exist.
 */
package anywheresoftware.b4a.objects;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import anywheresoftware.b4a.BA;

@SuppressWarnings("deprecation")
public class ViewWrapper<T extends View> {
    public static int lastId;
    protected T view;

    public T getObject() {
        return view;
    }

    public void setObject(T view) {
        this.view = view;
    }

    /** Wraps a view and raises its events to "<eventName>_<event>" subs on ba. */
    public void innerInitialize(final BA ba, final String eventName, T view) {
        this.view = view;
        final String e = eventName.toLowerCase(BA.cul);
        final Object sender = this;
        if (ba.subExists(e + "_click")) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ba.raiseEvent(sender, e + "_click");
                }
            });
        }
        if (ba.subExists(e + "_touch")) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent m) {
                    ba.raiseEvent(sender, e + "_touch", m.getAction(), m.getX(), m.getY());
                    return true;
                }
            });
        }
    }

    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean getVisible() {
        return view.getVisibility() == View.VISIBLE;
    }

    public void setColor(int color) {
        view.setBackground(new ColorDrawable(color));
    }

    public void setTag(Object tag) {
        view.setTag(tag);
    }

    public void SetBackgroundImage(Bitmap bitmap) {
        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
    }

    public void Invalidate() {
        view.invalidate();
    }

    private AbsoluteLayout.LayoutParams params() {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof AbsoluteLayout.LayoutParams)) {
            lp = lp == null ? new AbsoluteLayout.LayoutParams(0, 0, 0, 0)
                    : new AbsoluteLayout.LayoutParams(lp.width, lp.height, 0, 0);
            view.setLayoutParams(lp);
        }
        return (AbsoluteLayout.LayoutParams) lp;
    }

    public int getLeft() {
        return params().x;
    }

    public void setLeft(int left) {
        params().x = left;
        view.requestLayout();
    }

    public int getTop() {
        return params().y;
    }

    public void setTop(int top) {
        params().y = top;
        view.requestLayout();
    }

    public int getWidth() {
        return params().width;
    }

    public void setWidth(int width) {
        params().width = width;
        view.requestLayout();
    }

    public int getHeight() {
        return params().height;
    }

    public void setHeight(int height) {
        params().height = height;
        view.requestLayout();
    }
}
