package com.zalrivio;

import android.os.Binder;

/**
 * Hands a client bound in the same process the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    LocalBinder(final T service) {
        this.service = service;
    }

    /**
     * Only a client in the service's own process receives this binder object itself.
     */
    public T getService() {
        return service;
    }
}
