/*
 * Checks PreferencesVariantStore under Robolectric against the app's SharedPreferences. The first
 * test adds variants to one store, persists them, and reads them back through a fresh store on the
 * same context. The second test writes the "variant-emojis" preference by hand and checks which
 * parts of that text survive.
 */
package emoji.variant

import android.content.Context
import org.robolectric.RuntimeEnvironment
import manager.EmojiManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesVariantStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = EmojiManager.getInstance()
    private val thumbsUp = manager.findEmoji("\uD83D\uDC4D")!!
    private val medium = manager.findEmoji("\uD83D\uDC4D\uD83C\uDFFD")!!
    private val dark = manager.findEmoji("\uD83D\uDC4D\uD83C\uDFFF")!!
    private val wave = manager.findEmoji("\uD83D\uDC4B")!!

    @Test
    fun remembersTheLastChosenVariantOfEachEmojiAcrossStores() {
        val store = PreferencesVariantStore(context)
        // Two variants are added in turn and only dark is expected back, so a later variant
        // replaces an earlier one rather than both being kept.
        store.add(medium)
        store.add(dark)
        store.persist()

        val reopened = PreferencesVariantStore(context)
        // findEquivalent maps the base emoji or any stored variant to the stored variant, and
        // returns an emoji with none stored, such as wave, as it is.
        assertEquals(dark, reopened.findEquivalent(thumbsUp))
        assertEquals(dark, reopened.findEquivalent(medium))
        assertEquals(wave, reopened.findEquivalent(wave))
    }

    @Test
    fun dropsStoredTokensThatAreNoWholeKnownEmoji() {
        // Stray characters follow the medium variant and sit around the wave variant; the medium
        // token is expected to be dropped, so thumbsUp maps to itself, while the wave variant
        // survives.
        context.getSharedPreferences("variant-emoji-manager", Context.MODE_PRIVATE).edit()
            .putString("variant-emojis", "${medium.unicode}x~?~${wave.unicode}\uD83C\uDFFB").commit()

        val store = PreferencesVariantStore(context)
        assertEquals(thumbsUp, store.findEquivalent(thumbsUp))
        assertEquals("${wave.unicode}\uD83C\uDFFB", store.findEquivalent(wave).unicode)
    }
}
