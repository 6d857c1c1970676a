/*
 * Adds a suppressed exception to a Throwable through reflection, with the methods of Throwable
 * looked up once in a nested object, and also supplies the default Random; both functions are
 * open.
 */
package app.reflect

import java.lang.reflect.Method
import kotlin.random.Random

internal open class SuppressionHelper {
    // Throwable's suppression methods, looked up reflectively once.
    private object ThrowableMethods {
        @JvmField
        val addSuppressedMethod: Method?

        @JvmField
        val getSuppressedMethod: Method?

        init {
            val throwableMethods = Throwable::class.java.methods
            // Matches only the one-argument form that takes a Throwable.
            addSuppressedMethod = throwableMethods.find {
                it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
            }
            getSuppressedMethod = throwableMethods.find { it.name == "getSuppressed" }
        }
    }

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // When no matching addSuppressed was found, the call does nothing.
        ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun defaultPlatformRandom(): Random {
        return Random.Default
    }
}
