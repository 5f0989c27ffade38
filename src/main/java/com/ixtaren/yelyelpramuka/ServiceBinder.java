/*
 * A binder that holds the service only weakly, so the service can be collected and get() can then
 * return null.
 */
package com.ixtaren.yelyelpramuka;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service object itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
