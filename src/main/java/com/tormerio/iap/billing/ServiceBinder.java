/*
 * Binds to a service and reports connection changes to one listener on a chosen Handler. The
 * connected flag gates both notify methods, so an onConnected is followed by at most one
 * onDisconnected. The loss can come from the system's disconnect callback, binder death or unbind.
 * Each callback runs at once when the current thread owns the handler's looper and is posted
 * otherwise.
 */
package com.tormerio.iap.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.base.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class ServiceBinder {

    private IBinder binder;
    private Handler handler;
    private ServiceListener listener;
    /**
     * Flipped only by compareAndSet in the two notify methods, which makes repeated connect or
     * disconnect events no-ops.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);

    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Logger.d("LibIAP", "service died, thread:" + Thread.currentThread().getName());
            notifyDisconnected();
        }
    };
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // linkToDeath runs first; if it throws, the binder stays unset and no connection
                // is reported.
                service.linkToDeath(deathRecipient, 0);
                binder = service;
                notifyConnected();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.d("LibIAP", "err:" + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d("LibIAP", "ComponentName:" + name + " thread:" + Thread.currentThread().getName());
            notifyDisconnected();
        }
    };

    public void bind(Intent bindIntent, ServiceListener listenerTmp) {
        bind(bindIntent, listenerTmp, null);
    }

    /**
     * Each call replaces the listener and handler, so a later bind also redirects callbacks for a
     * connection still pending.
     */
    public void bind(Intent bindIntent, ServiceListener listenerTmp, Handler handlerTmp) {
        listener = listenerTmp;
        handler = BillingUtils.getCallbackHandler(handlerTmp);

        if (connected.get() && binder != null) {
            notifyConnected();
        } else {
            HSApplication.getContext().bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * unbindService runs only when a binder is held; notifyDisconnected runs in every case and
     * does nothing if not connected.
     */
    public void unbind() {
        try {
            if (connection != null && binder != null) {
                HSApplication.getContext().unbindService(connection);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("LibIAP", "err:" + e.getMessage());
        }

        notifyDisconnected();
    }

    private void notifyConnected() {
        if (connected.compareAndSet(false, true)) {
            // The posted runnables read listener and binder when they run, not when they are
            // posted.
            if (handler.getLooper() == Looper.myLooper()) {
                if (listener != null) {
                    listener.onConnected(binder);
                }

            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConnected(binder);
                        }

                    }
                });
            }
        }
    }

    private void notifyDisconnected() {
        if (connected.compareAndSet(true, false)) {
            try {
                // A failure to unlink is ignored, since the binder may already be dead.
                binder.unlinkToDeath(deathRecipient, 0);
            } catch (Exception e) {

            }
            // The binder is cleared before the listener hears of the loss.
            binder = null;
            if (handler.getLooper() == Looper.myLooper()) {
                if (listener != null) {
                    listener.onDisconnected();
                }

            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDisconnected();
                        }

                    }
                });
            }
        }
    }

    public interface ServiceListener {

        void onConnected(IBinder binder);

        void onDisconnected();
    }

}
