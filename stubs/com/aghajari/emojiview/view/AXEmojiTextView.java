// Stands in for AXEmojiView's AXEmojiTextView (io.github.aghajari:AXEmojiView, not served): a
// TextView; emoji are drawn by the platform font.
package com.aghajari.emojiview.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AXEmojiTextView extends AppCompatTextView {
    public AXEmojiTextView(Context context) {
        super(context);
    }

    public AXEmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
