// Stand-in for the maker's CircularStatusView library (not served): a ring around a profile picture
// split into one portion per status, each portion drawn in its own (seen or not seen) colour.
package com.devlomi.circularstatusview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CircularStatusView extends View {

    private static final float GAP_DEGREES = 6f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final List<Integer> colors = new ArrayList<>();
    private int portionsColor = Color.GRAY;

    public CircularStatusView(Context context) {
        this(context, null);
    }

    public CircularStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    /** The number of portions; each new one takes the portions colour. */
    public void setPortionsCount(int count) {
        while (colors.size() > count) colors.remove(colors.size() - 1);
        while (colors.size() < count) colors.add(portionsColor);
        invalidate();
    }

    /** Colours every portion. */
    public void setPortionsColor(int color) {
        portionsColor = color;
        for (int i = 0; i < colors.size(); i++) colors.set(i, color);
        invalidate();
    }

    public void setPortionColorForIndex(int index, int color) {
        colors.set(index, color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = colors.size();
        if (count == 0) return;
        float inset = paint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float gap = count == 1 ? 0 : GAP_DEGREES;
        float sweep = 360f / count;
        for (int i = 0; i < count; i++) {
            paint.setColor(colors.get(i));
            canvas.drawArc(oval, -90 + i * sweep + gap / 2, sweep - gap, false, paint);
        }
    }
}
