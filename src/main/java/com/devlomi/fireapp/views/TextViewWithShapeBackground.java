package com.devlomi.fireapp.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text status in place of a round picture: the text on a filled circle of the status's colour.
 */
public class TextViewWithShapeBackground extends AppCompatTextView {

    /**
     * There is one drawable per view, so setShapeColor recolours the background in place.
     */
    private final GradientDrawable shape = new GradientDrawable();

    public TextViewWithShapeBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        shape.setShape(GradientDrawable.OVAL);
        // The circle stays black until setShapeColor is called.
        shape.setColor(Color.BLACK);
        setBackground(shape);
    }

    public void setShapeColor(int color) {
        shape.setColor(color);
    }
}
