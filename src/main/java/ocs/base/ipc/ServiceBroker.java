/*
 * Binder client for a remote service broker: getService asks for a service's binder by package and
 * service name, and registerListener hands over an AuthenticationListener to be called back.
 * asInterface turns a raw IBinder into either the in-process implementation or a
 * ServiceBrokerProxy that marshals each call. The proxy writes the interface token and arguments
 * and transacts with code 2 for getService and code 1 for registerListener. It falls back to
 * sDefaultImpl only when the transaction returns false and a default is set.
 */
package ocs.base.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ServiceBroker extends IInterface{
    IBinder getService(String packageName, String service) throws RemoteException;

    void registerListener(String packageName, String service, AuthenticationListener listener) throws RemoteException;

    abstract class ServiceBrokerStub extends Binder implements ServiceBroker {
        public static ServiceBroker asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.coloros.ocs.base.IServiceBroker");
            // A local object of the right type is used directly; anything else, including a binder
            // from another process, is wrapped in a proxy.
            return iInterface == null || !(iInterface instanceof ServiceBroker) ? new ServiceBrokerProxy(binder) : ((ServiceBroker)iInterface);
        }

        public static ServiceBroker getDefaultImpl() {
            return ServiceBrokerStub.ServiceBrokerProxy.sDefaultImpl;
        }


        static class ServiceBrokerProxy implements ServiceBroker{
            private IBinder remote;
            public static ServiceBroker sDefaultImpl;

            ServiceBrokerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder getService(String packageName, String service) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.coloros.ocs.base.IServiceBroker");
                    _data.writeString(packageName);
                    _data.writeString(service);
                    // The receiver must read the fields in this order: token, package name, then
                    // service name.
                    boolean _status = this.remote.transact(2, _data, _reply, 0);
                    if(_status || ServiceBrokerStub.getDefaultImpl() == null) {
                        // Rethrows any exception the remote side wrote into the reply before the
                        // binder result is read.
                        _reply.readException();
                        return _reply.readStrongBinder();
                    }
                    return getDefaultImpl().getService(packageName, service);
                }
                finally {
                    // Both parcels are recycled on every path, including when a call throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }


            @Override
            public void registerListener(String packageName, String service, AuthenticationListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.coloros.ocs.base.IServiceBroker");
                    _data.writeString(packageName);
                    _data.writeString(service);
                    // A null listener goes out as a null binder; otherwise its binder is sent so
                    // the remote side can call it back.
                    _data.writeStrongBinder((listener != null ? listener.asBinder() : null));
                    boolean _status = this.remote.transact(1, _data, _reply, 0);
                    if(_status || ServiceBrokerStub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }

                    getDefaultImpl().registerListener(packageName, service, listener);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }

    }

}
