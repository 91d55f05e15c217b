package com.mivorio.dev794332.app955967;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; it holds the service weakly, so get() returns
 * null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Held weakly, so a client that keeps the binder does not keep the service object
        // reachable.
        serviceRef = new WeakReference<>(service);
    }
}
