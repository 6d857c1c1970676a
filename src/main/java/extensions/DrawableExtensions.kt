package extensions

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * Tints the drawable with the colour resource [colorRes].
 */
fun Drawable.setColorFilter(context: Context, colorRes: Int) {
    // SRC_IN keeps the drawable's shape and alpha and paints it wholly in the colour. Get the
    // drawable through DrawableUtils.getDrawable first if the tint must not reach other uses of
    // the same resource.
    setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN)
}
