/*
 * Checks VersionChecker.isSupported against the minimum version stored in Prefs. 40 and above pass
 * and 39 fails. A null or empty version string counts as unsupported instead of throwing.
 */
package app.transfer

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VersionCheckerTest {
    @Test
    fun aUserIsSupportedFromTheServersMinimumVersionOn() {
        Prefs.setMinVersion(40)

        assertTrue(VersionChecker.isSupported("40"))
        assertTrue(VersionChecker.isSupported("41"))
        assertFalse(VersionChecker.isSupported("39"))
        assertFalse(VersionChecker.isSupported(null))
        assertFalse(VersionChecker.isSupported(""))
    }
}
