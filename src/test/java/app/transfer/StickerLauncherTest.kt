/*
 * Checks that StickerLauncher.openStickers starts a chooser wrapping an ACTION_SEND intent of type
 * "stickers", whose EXTRA_STREAM is the given content URI. Robolectric records started activities
 * instead of launching them, so nextStartedActivity hands back the chooser for inspection.
 */
package app.transfer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StickerLauncherTest {
    @Test
    fun offersTheStickerImageToShareAsStickers() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        StickerLauncher.openStickers(activity, "content://com.two3four.files/stickers/cat.webp")

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("stickers", share.type)
        assertEquals(Uri.parse("content://com.two3four.files/stickers/cat.webp"), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }
}
