/*
 * Calls Alipay's pay service over Binder. asInterface returns the service object itself when it
 * lives in this process. Otherwise it returns a proxy whose Pay puts the order into a parcel,
 * sends it as the first transaction and reads back the result string.
 */
package com.alipay.android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Alipay's pay service, as apps ship its interface; only the call that the app makes.
 */
public interface IAlixPay extends IInterface {

    String Pay(String orderInfo) throws RemoteException;

    abstract class Stub extends Binder implements IAlixPay {
        static final String DESCRIPTOR = "com.alipay.android.app.IAlixPay";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public static IAlixPay asInterface(final IBinder binder) {
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Only a binder in this process yields a local interface; a remote one gives null here
            // and falls through to the proxy.
            if (local instanceof IAlixPay) {
                return (IAlixPay) local;
            }
            return new IAlixPay() {
                public IBinder asBinder() {
                    return binder;
                }

                public String Pay(String orderInfo) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(orderInfo);
                        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                        // Rethrows any exception that the service wrote into the reply, before the
                        // result string is read.
                        reply.readException();
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
            };
        }
    }
}
