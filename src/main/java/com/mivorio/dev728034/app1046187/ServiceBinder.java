/*
 * Holds the service only weakly, so a client must expect serviceReference.get() to return null
 * once the service has been collected.
 */
package com.mivorio.dev728034.app1046187;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound service to its clients through a reference that may be empty.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
