package manager;

import java.util.ArrayList;
import java.util.List;

import android.view.View;

import com.aghajari.emojiview.view.AXEmojiView;

import emoji.EmojiVariant;

/**
 * The emojis the emoji keyboard knows: the emojis that come in skin tones, each base emoji with its
 * five tone variants (the base followed by a Fitzpatrick modifier).
 */
public final class EmojiManager {
    /**
     * Only these bases get tone variants. Each base adds six entries: itself and five toned forms.
     */
    private static final String[] BASES = {
            "\uD83D\uDC4D", // thumbs up
            "\uD83D\uDC4E", // thumbs down
            "\uD83D\uDC4B", // waving hand
            "\uD83D\uDC4C", // OK hand
            "\uD83D\uDC4F", // clapping hands
            "\uD83D\uDE4F", // folded hands
            "\u270B",       // raised hand
            "\u270C"        // victory hand
    };
    private static final String[] TONES = {
            "\uD83C\uDFFB", "\uD83C\uDFFC", "\uD83C\uDFFD", "\uD83C\uDFFE", "\uD83C\uDFFF"
    };

    private static EmojiManager instance;

    private final List<EmojiVariant> emojis = new ArrayList<>();

    private EmojiManager() {
        for (String unicode : BASES) {
            EmojiVariant base = new EmojiVariant(unicode);
            // The base goes in first, because its variants refer to it.
            emojis.add(base);
            for (String tone : TONES)
                emojis.add(new EmojiVariant(unicode + tone, base));
        }
    }

    /**
     * Synchronized, so two threads cannot build two instances.
     */
    public static synchronized EmojiManager getInstance() {
        if (instance == null)
            instance = new EmojiManager();
        return instance;
    }

    /**
     * The longest known emoji that the text starts with, or null when it starts with none.
     */
    public EmojiVariant findEmoji(String text) {
        // A null text throws. An empty text matches nothing and gives null.
        EmojiVariant found = null;
        for (EmojiVariant emoji : emojis) {
            // A toned emoji starts with its base, so both match. The longer toned form wins, and
            // on equal length the first one found is kept.
            if (text.startsWith(emoji.getUnicode())
                    && (found == null || emoji.getLength() > found.getLength()))
                found = emoji;
        }
        return found;
    }

    /**
     * Whether the view is an emoji page (and not, say, a sticker page) of the emoji keyboard.
     */
    public static boolean isEmojiView(View view) {
        return view instanceof AXEmojiView;
    }
}
