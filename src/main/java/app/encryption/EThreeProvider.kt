package app.encryption

import com.devlomi.fireapp.utils.MyApp
import com.virgilsecurity.android.common.callback.OnGetTokenCallback
import com.virgilsecurity.android.ethree.interaction.EThree
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * One EThree per identity (uid), made on first use.
 */
object EThreeProvider {

    /**
     * Entries are never removed, so each instance lives as long as the process.
     */
    private val instances = HashMap<String, EThree>()

    fun getAsync(scope: CoroutineScope, uid: String): Deferred<EThree> = scope.async {
        // The lock makes concurrent first calls for one uid share a single instance.
        synchronized(instances) {
            instances.getOrPut(uid) { EThree(uid, TokenCallback(uid), MyApp.context()) }
        }
    }

    /** The token the key cloud is asked with: the identity itself (there is no token server). */
    private class TokenCallback(private val uid: String) : OnGetTokenCallback {
        override fun onGetToken(): String = uid
    }
}
