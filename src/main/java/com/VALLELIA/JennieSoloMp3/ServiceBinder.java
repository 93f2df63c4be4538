package com.VALLELIA.JennieSoloMp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it reaches the service itself, held weakly so
 * that a client keeping the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so clients must check it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {

        serviceRef = new WeakReference<>(service);
    }
}
