/*
 * Reads this app's version code from the package manager, keeping only its low 32 bits as an Int.
 */
package app.transfer

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

/**
 * This build's version code.
 */
object AppVersion {
    @JvmStatic
    fun get(context: Context): Int =
        PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        ).toInt()
}
