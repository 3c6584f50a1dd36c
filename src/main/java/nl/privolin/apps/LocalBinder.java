package nl.privolin.apps;

import android.os.Binder;

// Hands the service itself to a caller bound in the same process
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * Only a caller in the same process receives this object.
     */
    public final T getService() {
        return service;
    }
}
