package com.inet.guilib;

/**
 * A specialization of {@link AsyncWorker}.<br>
 * Allows the usage of onSuccess(T result) and onFailure(Throwable caught) without having to implement them.<br>
 * The only difference in processing is a specified(adjustable)<br>
 * minimum sleep-time, after call().
 *
 * @param <T> return type for the Object from call() and onSuccess(T result)
 * @param <V> not needed but exists here to get the same API of SwingWorker
 */
public abstract class AsyncCallback<T, V> extends AsyncWorker<T, V> {

    private int minTime = -1;

    /**
     * Runs with the default minimum waiting time of {@link AsyncWorker}
     */
    public AsyncCallback() {
        this(-1);
    }

    /**
     * Runs with the given minimum waiting time
     *
     * @param minTime Specifies the minimum time in millisecond; a negative value uses the default of
     *            {@link AsyncWorker}
     */
    public AsyncCallback(int minTime) {
        this.minTime = minTime;
    }

    @Override
    public abstract T call() throws Exception;

    /**
     * @see com.inet.guilib.AsyncWorker#onSuccess(Object)
     */
    @Override
    public void onSuccess(T result) {
    }

    /**
     * @see com.inet.guilib.AsyncWorker#onFailure(java.lang.Throwable)
     */
    @Override
    public void onFailure(Throwable caught) {
    }

    /**
     * Returns the minimum time given in the constructor, or the default of {@link AsyncWorker} if none was
     * specified.
     *
     * @return the minimum time in millisecond
     */
    @Override
    public int getMinimumTime() {
        return minTime >= 0 ? minTime : super.getMinimumTime();
    }
}
