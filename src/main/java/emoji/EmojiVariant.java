package emoji;

/**
 * An emoji as the emoji keyboard knows it: its unicode text and the base emoji that it is a variant
 * (skin tone) of. A base emoji is its own base.
 */
public class EmojiVariant {
    private final String unicode;
    private final EmojiVariant base;

    public EmojiVariant(String unicode) {
        this(unicode, null);
    }

    public EmojiVariant(String unicode, EmojiVariant base) {
        this.unicode = unicode;
        this.base = base;
    }

    public String getUnicode() {
        return unicode;
    }

    /**
     * Length of the unicode text in chars.
     */
    public int getLength() {
        return unicode.length();
    }

    public EmojiVariant getBase() {
        // This follows the base chain to its root, so a variant of a variant returns the emoji
        // with no base.
        return base == null ? this : base.getBase();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the unicode text, so two emojis with the same text but
        // different bases are equal.
        return o instanceof EmojiVariant && unicode.equals(((EmojiVariant) o).unicode);
    }

    @Override
    public int hashCode() {
        return unicode.hashCode();
    }
}
