// Stands in for AXEmojiView's AXEmojiSearchView (io.github.aghajari:AXEmojiView, not served): a
// search field over AXEmojiView's emoji words and a row of the emoji that match; a tap types the
// emoji into the page's EditText.
package com.aghajari.emojiview.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aghajari.emojiview.view.AXEmojiBase;
import com.aghajari.emojiview.view.AXEmojiView;

import java.util.Locale;

public class AXEmojiSearchView extends LinearLayout {
    private final AXEmojiBase emojiView;
    private final LinearLayout results;
    private final EditText query;

    public AXEmojiSearchView(Context context, AXEmojiBase emojiView) {
        super(context);
        this.emojiView = emojiView;
        setOrientation(VERTICAL);
        query = new EditText(context);
        query.setSingleLine(true);
        results = new LinearLayout(context);
        results.setOrientation(HORIZONTAL);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.addView(results);
        addView(scroll);
        addView(query);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        search("");
    }

    public EditText getSearchTextField() {
        return query;
    }

    private void search(String text) {
        results.removeAllViews();
        String word = text.trim().toLowerCase(Locale.ROOT);
        for (String[] emoji : AXEmojiView.EMOJIS) {
            if (!word.isEmpty() && !emoji[1].contains(word)) continue;
            TextView item = new TextView(getContext());
            item.setText(emoji[0]);
            item.setTextSize(26);
            item.setPadding(12, 12, 12, 12);
            item.setOnClickListener(v -> {
                EditText target = emojiView.getEditText();
                if (target != null) target.append(emoji[0]);
            });
            results.addView(item);
        }
    }
}
