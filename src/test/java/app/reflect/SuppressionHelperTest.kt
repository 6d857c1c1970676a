/*
 * Checks that addSuppressed attaches the closing exception as the only suppressed exception of the
 * cause.
 */
package app.reflect

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class SuppressionHelperTest {
    @Test
    fun addsTheSuppressedExceptionToTheCause() {
        val cause = IllegalStateException("write failed")
        val closing = java.io.IOException("close failed")

        SuppressionHelper().addSuppressed(cause, closing)

        assertArrayEquals(arrayOf<Throwable>(closing), cause.suppressed)
    }
}
