package res

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object DrawableUtils {
    /**
     * A mutable copy of the drawable resource [id], so that tinting it leaves other users alone.
     */
    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? =
        ContextCompat.getDrawable(context, id)?.mutate()
}
