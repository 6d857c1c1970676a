// Stand-in for the maker's Hidely library (not served): an ImageView that the call log shows or
// hides as a row's selection mark.
package com.devlomi.hidely.hidelyviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class HidelyImageView extends AppCompatImageView {

    public HidelyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the mark (the library animates it in). */
    public void show() {
        setVisibility(VISIBLE);
    }

    /** Hides the mark (the library animates it out). */
    public void hide() {
        setVisibility(INVISIBLE);
    }
}
