/*
 * A client in the same process casts the binder it receives to this type and calls getService to
 * reach the service object.
 */
package com.norrotro.Hi1Music;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;
	
	ServiceBinder(final T service) {
		this.service = service;
	}
	
	public T getService() {
		return service;
	}
}
