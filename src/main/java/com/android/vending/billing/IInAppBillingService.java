/*
 * Talks to the Play Store's billing service over Binder. Stub.asInterface returns the local object
 * when the binder is in this process, and otherwise wraps the binder in a Proxy. Every Proxy
 * method goes through transact, which writes the interface token, the API version and the string
 * arguments in order, then sends the call. transact hands the reply, not yet recycled, to intOf or
 * bundleOf, which read the answer and then recycle it.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Google Play's in-app billing service (API 3), as apps ship its interface; only the calls that the app makes.
 */
public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A local object is used directly; any other binder gets a new Proxy on every call.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : new Proxy(binder);
        }
    }

    // the service's transaction codes follow its interface's order of methods; every argument after the version is a string
    class Proxy implements IInAppBillingService {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        public IBinder asBinder() {
            return remote;
        }

        /**
         * code is added to FIRST_CALL_TRANSACTION, so 0 selects the service's first method. The
         * returned reply belongs to the caller to recycle; only the request parcel is recycled
         * here.
         */
        private Parcel transact(int code, int apiVersion, String... args) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(Stub.DESCRIPTOR);
                data.writeInt(apiVersion);
                for (String arg : args) {
                    data.writeString(arg);
                }
                // Flags 0 make this a blocking two-way call, so the reply holds the answer once
                // transact returns.
                remote.transact(IBinder.FIRST_CALL_TRANSACTION + code, data, reply, 0);
                reply.readException();
                return reply;
            } finally {
                data.recycle();
            }
        }

        private static int intOf(Parcel reply) {
            try {
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }

        private static Bundle bundleOf(Parcel reply) {
            try {
                // The reply carries a flag before the Bundle: 0 means the service returned null,
                // and any other value means a Bundle follows.
                return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
            } finally {
                reply.recycle();
            }
        }

        public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
            return intOf(transact(0, apiVersion, packageName, type));
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
            // This proxy never sends code 1, so getBuyIntent is the service's third method and
            // uses code 2.
            return bundleOf(transact(2, apiVersion, packageName, sku, type, developerPayload));
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
            return bundleOf(transact(3, apiVersion, packageName, type, continuationToken));
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
            return intOf(transact(4, apiVersion, packageName, purchaseToken));
        }
    }
}
