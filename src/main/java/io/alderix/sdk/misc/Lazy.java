/*
 * Wraps an initializer and calls it on demand; getObject is synchronized, so callers racing on the
 * first call all get one object.
 */
package io.alderix.sdk.misc;

/**
 * Builds its object once, on the first call to getObject.
 */
public class Lazy<T> {

    public interface LazyInitializer<T> {
        T createObject();
    }

    private final LazyInitializer<T> initializer;
    private T object;

    public Lazy(LazyInitializer<T> initializer) {
        this.initializer = initializer;
    }

    public synchronized T getObject() {
        // A null result is not kept, so the initializer runs again on the next call.
        if (object == null) {
            object = initializer.createObject();
        }
        return object;
    }
}
