/*
 * Hands bound clients the service through a WeakReference. A client calls serviceReference.get(),
 * which returns null once the service has been collected, so callers must check for null.
 */
package com.mivorio.dev130378.app157393;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services; holds the service weakly so a bound client does
 * not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
