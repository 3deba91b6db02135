/*
 * Wraps a service in a Binder so that a client in the same process can get the service object
 * itself from the binder it receives.
 */
package com.jalvaro.laguonedirection;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a local service to the clients that bind to it.
 */
public class ServiceBinder<S extends Service> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
