package com.devlomi.fireapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.two3four.R;

/**
 * An icon button that shows its word: the content description is written under the icon (in
 * android:textColor, by default the app's text colour). It has no button frame of its own, only
 * the background the layout gives it.
 */
public class LabelledImageButton extends AppCompatImageButton {
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabelledImageButton(Context context) {
        this(context, null);
    }

    public LabelledImageButton(Context context, AttributeSet attrs) {
        // Passing 0 as the style attribute skips the theme's image button style, which gives no
        // default frame.
        super(context, attrs, 0);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
        // The colour comes from android:textColor when set, and falls back to colorText otherwise.
        labelPaint.setColor(a.getColor(0, ContextCompat.getColor(context, R.color.colorText)));
        a.recycle();
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // The bottom padding grows by one label line so the icon sits above the word. ceil keeps a
        // fractional line height from clipping.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) Math.ceil(labelPaint.getFontSpacing()));
    }

    private String label() {
        // With no content description, an empty label is drawn.
        return getContentDescription() == null ? "" : getContentDescription().toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A wrap_content button is at least as wide as its word.
        int labelWidth = (int) Math.ceil(labelPaint.measureText(label()) + labelPaint.getTextSize() / 2) + getPaddingLeft() + getPaddingRight();
        if (getMeasuredWidth() < labelWidth)
            setMeasuredDimension(resolveSize(labelWidth, widthMeasureSpec), getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The baseline sits one line below the top of the bottom padding, raised by the descent so
        // descenders stay inside the view.
        canvas.drawText(label(), getWidth() / 2f, getHeight() - getPaddingBottom() + labelPaint.getFontSpacing() - labelPaint.descent(), labelPaint);
    }
}
