package com.mivorio.dev603083.app835057;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's services: a bound client in this process reaches the service through
 * serviceReference.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
