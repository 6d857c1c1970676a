package emoji.variant;

import java.util.Collection;

/**
 * Used to store a set of emoji variants.
 */
public interface EmojiVariantSet {
    /**
     * Clears all items in the set
     */
    void clear();

    /**
     * Adds an emoji variant to the set
     *
     * @param emoji the emoji variant to add
     */
    void add(emoji.EmojiVariant emoji);

    /**
     * @return all the items in the set
     */
    Collection<emoji.EmojiVariant> getAll();

    /**
     * @return true if set is empty
     */
    boolean isEmpty();
}
