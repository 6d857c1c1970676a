/*
 * Drives ServiceBroker's proxy over an in-process Binder that answers like the remote broker.
 * getService and registerListener go out as transactions, and the fake side calls back into the
 * listener with either an AuthInfo or an error code. The listener records each callback in events
 * in arrival order, so the test can check what each registration produced.
 */
package ocs.base.ipc

import android.os.Binder
import android.os.Parcel
import auth.AuthInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceBrokerTest {
    private val events = mutableListOf<Any?>()

    private val listener = object : AuthenticationListener.AuthenticationListenerStub() {
        override fun onAuthenticated(authInfo: AuthInfo?) {
            events.add(authInfo)
        }

        override fun onErrorCode(errorCode: Int) {
            events.add(errorCode)
        }
    }

    /** The remote side: hands out one service binder and answers each listener with a result. */
    private val service = Binder()
    private val remote = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // The transaction fails unless the proxy writes this descriptor first; both codes then
            // read the package name and the service name, in that order.
            data.enforceInterface("com.coloros.ocs.base.IServiceBroker")
            val packageName = data.readString()
            val name = data.readString()
            when (code) {
                // Code 2 is what getService sends: the reply carries the service binder for the
                // name push only, and a null binder otherwise.
                2 -> {
                    reply!!.writeNoException()
                    reply.writeStrongBinder(if (name == "push") service else null)
                }
                // Code 1 is registerListener: the listener binder follows the two strings, and an
                // in-process transact runs synchronously, so events are filled before
                // registerListener returns.
                1 -> {
                    val binder = data.readStrongBinder()
                    val call = Parcel.obtain()
                    call.writeInterfaceToken("com.coloros.ocs.base.IAuthenticationListener")
                    if (packageName == "com.two3four") {
                        // The leading 1 marks a non-null parcelable before its fields, as AIDL
                        // writes one; transaction 1 reaches onAuthenticated.
                        call.writeInt(1)
                        AuthInfo().writeToParcel(call, 0)
                        binder.transact(1, call, Parcel.obtain(), 0)
                    } else {
                        // Any other package gets error 403 through transaction 2, which reaches
                        // onErrorCode.
                        call.writeInt(403)
                        binder.transact(2, call, Parcel.obtain(), 0)
                    }
                    reply!!.writeNoException()
                }
                else -> return false
            }
            return true
        }
    }

    @Test
    fun fetchesServicesAndReportsAuthenticationThroughTheListener() {
        val broker = ServiceBroker.ServiceBrokerStub.asInterface(remote)

        assertSame(service, broker.getService("com.two3four", "push"))
        assertEquals(null, broker.getService("com.two3four", "other"))

        broker.registerListener("com.two3four", "push", listener)
        broker.registerListener("com.other", "push", listener)

        // One event per registration, in call order: the AuthInfo for com.two3four, then 403 for
        // com.other.
        assertEquals(2, events.size)
        assertNotNull(events[0] as AuthInfo)
        assertEquals(403, events[1])
    }
}
