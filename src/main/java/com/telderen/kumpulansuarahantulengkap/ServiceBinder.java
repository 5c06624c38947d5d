/*
 * Wraps a service in a Binder for bound clients. A client reads serviceRef.get() and must handle
 * null once the service has been collected.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.content.Context;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients. The service is held weakly, so a client keeping the
 * binder does not keep a destroyed service alive. The screens bind a service first thing, so the
 * bound service also gives ConnectivityChecker the application Context it keeps.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
        // Only a service that is itself a Context is passed on. Any other T is just wrapped.
        if (service instanceof Context)
            ConnectivityChecker.setContext((Context) service);
    }
}
