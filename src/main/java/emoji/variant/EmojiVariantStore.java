package emoji.variant;

/**
 * Stores emoji variants preferences.
 * {@link emoji.EmojiVariant}
 *
 * Use to persist which variant of an emoji is selected as the user preferred variant.
 */
public interface EmojiVariantStore {
    /**
     * Writes the current emoji variant preferences to storage.
     */
    void persist();

    /**
     * Adds an emoji variant to the store, if an emoji variant already exists which has the same
     * base emoji, then it will be removed first.
     *
     * @param emojiVariant an emoji variant with selected variant details
     */
    void add(emoji.EmojiVariant emojiVariant);

    /**
     * will find an equivalent, preferred emoji variant if it exists.
     * based on whether the provided emoji variant has an equivalent emoji in the store.
     *
     * @param emojiVariant the emoji variant that we want to find out the preferred variant for.
     * @return the preferred variant if one was found, otherwise the provided emoji variant.
     */
    emoji.EmojiVariant findEquivalent(emoji.EmojiVariant emojiVariant);
}
