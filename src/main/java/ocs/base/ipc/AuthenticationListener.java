/*
 * Binder callback contract through which a remote side reports either authentication info or an
 * error code. The nested stub is the receiving end: it registers itself under a fixed descriptor
 * and unpacks incoming transactions into the two abstract methods, which subclasses implement.
 */
package ocs.base.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import auth.AuthInfo;

public interface AuthenticationListener extends IInterface{
    void onAuthenticated(AuthInfo authInfo);

    void onErrorCode(int errorCode);

    abstract class AuthenticationListenerStub extends Binder implements AuthenticationListener {
        public AuthenticationListenerStub() {
            attachInterface(this, "com.coloros.ocs.base.IAuthenticationListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("com.coloros.ocs.base.IAuthenticationListener");
                    return true;
                }
                case 1: {
                    // Rejects the call unless the caller wrote the same interface token.
                    data.enforceInterface("com.coloros.ocs.base.IAuthenticationListener");
                    // A leading int of 0 marks a null AuthInfo; any other value means the object
                    // follows in the parcel.
                    this.onAuthenticated((data.readInt() == 0 ? null : AuthInfo.CREATOR.createFromParcel(data)));
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.coloros.ocs.base.IAuthenticationListener");
                    this.onErrorCode(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }

}
