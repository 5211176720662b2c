package com.mivorio.dev378700.app444886;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: clients reach the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
