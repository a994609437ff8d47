/*
 * Binder that holds its service only weakly, so serviceRef.get() may return null once the service
 * is gone, and callers must check for that.
 */
package com.mivorio.dev137436.app214722;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of the app's bound services: it hands the service itself to the screens. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
