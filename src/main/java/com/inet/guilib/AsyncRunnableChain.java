package com.inet.guilib;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Chain of {@link AsyncCallback}s.<br>
 * Each callback will be executed in the background one after the other. The chain stops at the first failure.
 *
 * @param <K>
 * @param <V>
 */
public class AsyncRunnableChain<K, V> extends AsyncCallback<Void, Void> {

    List<AsyncCallback<Void, Void>> callbacks = new ArrayList<>();

    private AsyncRunnableChain(AsyncCallback<Void, Void> callback) {
        callbacks.add(callback);
    }

    @Override
    public Void call() throws Exception {
        for (AsyncCallback callback : callbacks) {
            try {
                callback.call();
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        callback.onSuccess(null);
                    }

                });
            } catch (Throwable t) {
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        callback.onFailure(t);
                    }

                });
                return null;
            }
        }
        return null;
    }

    /**
     * Add a callback which will be executed after the initial callback and all previous callbacks are finished
     *
     * @param callback
     * @return this chain
     */
    public AsyncRunnableChain<K, V> thenDo(AsyncCallback<Void, Void> callback) {
        callbacks.add(callback);
        return this;
    }

    /**
     * Creates a new chain with an initial callback to process
     *
     * @param callback the first callback to execute
     * @return the new chain
     */
    public static AsyncRunnableChain<Void, Void> firstDo(AsyncCallback<Void, Void> callback) {
        return new AsyncRunnableChain<>(callback);
    }

}
