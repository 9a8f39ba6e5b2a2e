/*
 * Binds Alipay's pay service and runs the blocking Pay call on a new thread once connected. It
 * then unbinds and sends the result string, as message what, to the caller's handler.
 */
package com.dorvito.armedwarriors.alipay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.alipay.android.app.IAlixPay;

/**
 * Hands an order to Alipay's pay service and sends its result string to the caller's handler.
 */
public class MobileSecurePayer {

    public boolean pay(final String order, final Handler callback, final int what, Activity activity) {
        // Binding and unbinding both use the application context, because unbindService must be
        // given the same context that bound the service.
        final Context context = activity.getApplicationContext();
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, final IBinder service) {
                final ServiceConnection self = this;
                new Thread(new Runnable() {
                    public void run() {
                        String result;
                        try {
                            result = IAlixPay.Stub.asInterface(service).Pay(order);
                        } catch (Exception e) {
                            // A failed call still reports back, with the exception's text as the
                            // result.
                            result = e.toString();
                        }
                        context.unbindService(self);
                        callback.sendMessage(callback.obtainMessage(what, result));
                    }
                }).start();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(IAlixPay.class.getName());
        intent.setPackage(MobileSecurePayHelper.ALIPAY_PACKAGE);
        // false means the service could not be bound, and no message will ever arrive.
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
