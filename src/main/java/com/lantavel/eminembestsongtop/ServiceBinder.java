package com.lantavel.eminembestsongtop;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client: it carries a reference to the service itself.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * Weak so that a client holding the binder does not keep the service alive; get() may return
     * null.
     */
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
