package app.transfer;

import android.content.Context;
import android.util.TypedValue;

public class DimensionUtils {

    /**
     * Density-independent pixels in pixels on this screen.
     */
    public static float dpToPx(float dp, Context context) {
        // For example, 16 dp at density 2.0 gives 32 px. The result is not rounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
