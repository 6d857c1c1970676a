// Stands in for AXEmojiView's AXEmojiView (io.github.aghajari:AXEmojiView, not served): a grid of
// common emoji; a tap types the emoji into the EditText. EMOJIS pairs each emoji with the words
// AXEmojiSearchView finds it by.
package com.aghajari.emojiview.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AXEmojiView extends AXEmojiBase {
    /**
     * A fixed set of thirty emoji with no category tabs; the library's view shows the categories
     * of the installed emoji provider.
     */
    public static final String[][] EMOJIS = {
            {"\uD83D\uDE00", "grinning face smile happy"},
            {"\uD83D\uDE02", "face with tears of joy laugh"},
            {"\uD83D\uDE0A", "smiling face blush"},
            {"\uD83D\uDE0D", "heart eyes love"},
            {"\uD83D\uDE18", "kiss blowing"},
            {"\uD83D\uDE09", "wink"},
            {"\uD83D\uDE0E", "sunglasses cool"},
            {"\uD83E\uDD14", "thinking"},
            {"\uD83D\uDE22", "crying sad tear"},
            {"\uD83D\uDE2D", "loudly crying sob"},
            {"\uD83D\uDE21", "angry pouting"},
            {"\uD83D\uDE31", "scream fear"},
            {"\uD83D\uDE34", "sleeping"},
            {"\uD83D\uDE44", "rolling eyes"},
            {"\uD83D\uDE4F", "folded hands pray thanks"},
            {"\uD83D\uDC4D", "thumbs up like yes"},
            {"\uD83D\uDC4E", "thumbs down dislike no"},
            {"\uD83D\uDC4F", "clapping hands"},
            {"\uD83D\uDC4B", "waving hand hello bye"},
            {"\uD83D\uDCAA", "flexed biceps strong"},
            {"\u2764\uFE0F", "red heart love"},
            {"\uD83D\uDC94", "broken heart"},
            {"\uD83D\uDD25", "fire hot"},
            {"\u2728", "sparkles"},
            {"\uD83C\uDF89", "party popper celebrate"},
            {"\uD83C\uDF82", "birthday cake"},
            {"\uD83C\uDF39", "rose flower"},
            {"\u2615", "hot beverage coffee tea"},
            {"\uD83D\uDE80", "rocket"},
            {"\u2705", "check mark done"},
    };

    public AXEmojiView(Context context) {
        super(context);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(8);
        for (String[] emoji : EMOJIS) {
            TextView item = new TextView(context);
            item.setText(emoji[0]);
            item.setTextSize(26);
            item.setGravity(Gravity.CENTER);
            item.setPadding(12, 12, 12, 12);
            item.setOnClickListener(v -> input(emoji[0]));
            grid.addView(item);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(grid);
        addView(scroll);
    }
}
