package com.GarviNor;

import android.os.Binder;

/**
 * Binder handed to clients in the same process, giving them the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
