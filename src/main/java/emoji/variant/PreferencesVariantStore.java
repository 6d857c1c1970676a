/*
 * Keeps the user's preferred emoji variants in memory and saves them to SharedPreferences as one
 * "~"-joined string of their unicode. add replaces any entry with the same base emoji, and persist
 * writes the whole list, or removes the key when the list is empty. findEquivalent loads the
 * stored list lazily, only while the in-memory list is empty, then returns the stored variant
 * sharing the given emoji's base, or the given emoji if none does.
 */
package emoji.variant;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Stores preferences of emoji variants in shared preferences.
 */
public final class PreferencesVariantStore implements EmojiVariantStore {
	private final Context context;
	/**
	 * Starts empty; add removes the first entry with the same base before appending, so it never
	 * adds a second variant for a base already listed.
	 */
	private List<emoji.EmojiVariant> variants = new ArrayList<>(0);

	public PreferencesVariantStore(final Context context) {
		this.context = context.getApplicationContext();
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences("variant-emoji-manager", Context.MODE_PRIVATE);
	}

	private void loadVariants() {
		// variants are stored as one "~"-separated string
		String variantsString = getPreferences().getString("variant-emojis", "");
		if (variantsString.length() > 0) {
			StringTokenizer stringTokenizer = new StringTokenizer(variantsString, "~");
			// Sized from countTokens; tokens that fail the check below are skipped, so the list
			// can end up empty.
			variants = new ArrayList<>(stringTokenizer.countTokens());
			while (stringTokenizer.hasMoreTokens()) {
				final String variantUnicode = stringTokenizer.nextToken();
				final emoji.EmojiVariant variant = manager.EmojiManager.getInstance().findEmoji(variantUnicode);
				// A token is kept only when findEmoji resolves it to an emoji whose length equals
				// the whole token; a 4-char token that matches a 2-char emoji is dropped.
				if (variant != null && variant.getLength() == variantUnicode.length())
					variants.add(variant);
			}
		}
	}

	@Override
	public void persist() {
		// An empty list removes the stored key instead of
		// writing an empty string.
		if (variants.size() > 0) {
			// Capacity guess of 5 chars per entry; the builder grows if unicode strings are
			// longer.
			StringBuilder emojis = new StringBuilder(variants.size() * 5);
			for (int i = 0; i < variants.size(); i++) {
				emojis.append(variants.get(i).getUnicode());
				emojis.append("~");
			}
			// Drops the trailing separator, so entries A and B are saved as "A~B", not "A~B~".
			emojis.setLength(emojis.length() - 1);
			getPreferences().edit().putString("variant-emojis", emojis.toString()).apply();
		} else {
			getPreferences().edit().remove("variant-emojis").apply();
		}
	}

	@Override
	public void add(final emoji.EmojiVariant emojiVariant) {
		final emoji.EmojiVariant baseEmoji = emojiVariant.getBase();
		for (int i = 0; i < variants.size(); i++) {
			emoji.EmojiVariant variant = variants.get(i);
			// Entries are matched by base emoji, not by the variant itself.
			if (variant.getBase().equals(baseEmoji)) {
				if (variant.equals(emojiVariant)) {
					// Hasn't been updated
					return;
				}

				// Breaking right after remove avoids reading past the shifted index.
				variants.remove(i);
				break;
			}
		}

		variants.add(emojiVariant);
	}

	@Override
	public emoji.EmojiVariant findEquivalent(final emoji.EmojiVariant emoji) {
		// Loads only when empty; if nothing is stored or all tokens are rejected, every later call
		// reads storage again.
		if (variants.isEmpty())
			loadVariants();
		emoji.EmojiVariant foundEquivalent = emoji;
		final emoji.EmojiVariant baseEmoji = emoji.getBase();
		for (int i = 0; i < variants.size(); i++) {
			emoji.EmojiVariant variant = variants.get(i);
			// The first entry with an equal base wins.
			if (baseEmoji.equals(variant.getBase())) {
				foundEquivalent = variant;
				break;
			}
		}
		return foundEquivalent;
	}
}
