// Stands in for AXEmojiView's AXEmojiBase (io.github.aghajari:AXEmojiView, not served): a page of
// the emoji keyboard and the EditText its choices go into.
package com.aghajari.emojiview.view;

import android.content.Context;
import android.widget.EditText;
import android.widget.FrameLayout;

public class AXEmojiBase extends FrameLayout {
    private EditText editText;

    public AXEmojiBase(Context context) {
        super(context);
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public EditText getEditText() {
        return editText;
    }

    /** Puts the text at the cursor of the EditText, replacing the selection. */
    void input(String text) {
        if (editText == null) return;
        int start = Math.max(0, editText.getSelectionStart());
        int end = Math.max(0, editText.getSelectionEnd());
        editText.getText().replace(Math.min(start, end), Math.max(start, end), text);
    }
}
