/*
 * Stand-in for the B4A runtime's Canvas (own code): draws on a bitmap the size of the view, shown as the view's
 * background. Text sizes are in scaled points, as on a label.
 */
package anywheresoftware.b4a.objects.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.streams.File;

import java.io.InputStream;

public class CanvasWrapper {
    private Canvas canvas;
    private View target;

    public void Initialize(View view) {
        target = view;
        int w = Math.max(1, view.getWidth() > 0 ? view.getWidth() : view.getLayoutParams().width);
        int h = Math.max(1, view.getHeight() > 0 ? view.getHeight() : view.getLayoutParams().height);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // The new bitmap starts transparent and replaces the view's background, whereas B4A's
        // Canvas first draws the view's existing background onto it.
        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
    }

    private static Paint paint(int color, boolean filled, float strokeWidth) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        return p;
    }

    public void DrawRect(Rect rect, int color, boolean filled, float strokeWidth) {
        canvas.drawRect(rect, paint(color, filled, strokeWidth));
    }

    public void DrawLine(float x1, float y1, float x2, float y2, int color, float strokeWidth) {
        canvas.drawLine(x1, y1, x2, y2, paint(color, false, strokeWidth));
    }

    public void DrawCircle(float x, float y, float radius, int color, boolean filled, float strokeWidth) {
        canvas.drawCircle(x, y, radius, paint(color, filled, strokeWidth));
    }

    public void DrawText(BA ba, String text, float x, float y, Typeface typeface, float size, int color,
            Paint.Align align) {
        Paint p = paint(color, true, 0);
        p.setTypeface(typeface);
        p.setTextAlign(align);
        p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                target.getResources().getDisplayMetrics()));
        canvas.drawText(text, x, y, p);
    }

    public static class RectWrapper {
        private Rect rect;

        public void Initialize(int left, int top, int right, int bottom) {
            rect = new Rect(left, top, right, bottom);
        }

        public Rect getObject() {
            return rect;
        }
    }

    /** A bitmap loaded from the assets or from a folder. */
    public static class BitmapWrapper {
        private Bitmap bitmap;

        public void Initialize(String dir, String fileName) throws java.io.IOException {
            InputStream in = File.OpenInput(dir, fileName);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        }

        public Bitmap getObject() {
            return bitmap;
        }
    }
}
