package com.inet.guilib;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * A {@link SwingWorker} that can be called with additional information<br>
 * {@link Type type} - INDETERMINATE (default) and DETERMINATE are the visual progress and OFF is for hide progress
 * bar<br>
 *
 *
 * @param <T> return type for the Object from call() and onSuccess(T result)
 * @param <V> not needed but exists here to get the same API of SwingWorker
 */
public abstract class AsyncWorker<T, V> extends SwingWorker<T, V> {

    /**
     * Unlock-Property name<br>
     * signals that the GUI as for the user is ready now<br>
     * The state is sent as event.getOldValue() and the result or exception as event.getNewValue()
     */
    public static final String PROPERTY_UNLOCK = "unlock";

    /**
     * State-Property name like in SwingWorker
     */
    public static final String PROPERTY_STATE = "state";

    /**
     * Progress-Property name like in SwingWorker<br>
     * During processing the published chunks are sent as event.getNewValue()
     */
    public static final String PROPERTY_PROGRESS = "progress";

    /** This is the default time in millisecond which is a minimum until it is recognized
     * that this is only an small action, without progress display
     */
    public static final int MIN_TIME_OFF = 200; // uses 500ms as default value for Progress and for OFF the default time should be "smaller"

    /** This is the default time in millisecond which is a minimum until it is recognized
     * that this is more than an small action where the progress display should be shown
     */
    public static final int MIN_TIME_PROGRESS = 500; // uses 500ms as default value

    public static enum Type {
        /**
         * Shows the progress without data about work-progress
         * <li>
         * this value is used if not otherwise specified
         */
        INDETERMINATE,
        /**
         * Shows the progress with data about work-progress
         */
        DETERMINATE,
        /**
         * doesn't show any progress-display
         */
        OFF;
    };

    /**
     * Possible values on called done()-Methode
     */
    public static enum State {
        /**
         * the {@link SwingWorker#isCancelled()} is returning true<br>
         * no NewValue is set on events<br>
         * and the {@link AsyncWorker} calls {@link AsyncWorker#onCancel()}
         */
        CANCEL,
        /**
         * some exception thrown by SwingWorker<br>
         * will be called by {@link AsyncWorker#onFailure(Throwable)} with the cause of the exception (if
         * available)
         */
        EXCEPTION,
        /** will be called by {@link AsyncWorker#onSuccess(Object)} with the result of <T> */
        SUCCESS;
    };

    private Type type = Type.INDETERMINATE;
    private String message;
    private DefaultBoundedRangeModel progressModel = new DefaultBoundedRangeModel();
    private AtomicLong startTime = new AtomicLong();
    private boolean atomic;

    public AsyncWorker() {

    }

    /**
     * doInBackground
     */
    @Override
    protected final T doInBackground() throws Exception {
        // the time measurement starts when the background work starts
        startTime.set(System.currentTimeMillis());
        try {
            return call();
        } finally {
            // Runs in finally, so the minimum time also applies when call() throws.
            enforceMinimumTime();
        }
    }

    /**
     * process - is called from Swing on thread with all published progress data
     */
    @Override
    protected final void process(List<V> chunks) {
        // The old value is null, so the event is fired even when a later batch of chunks equals an
        // earlier one.
        firePropertyChange(PROPERTY_PROGRESS, null, chunks);
    }

    /**
     * done - is called from Swing if doInBackground finishes or was cancelled
     */
    @Override
    protected final void done() {
        /** get the value (success-call) or a thrown exception (failure call) from swing-worker*/
        T result = null;
        Exception exception = null;

        try {
            // Does not block, since done() runs only after doInBackground has finished or was
            // cancelled.
            result = get();
        } catch (Exception ee) {
            exception = ee; // gets the cause, too - see usage of calls onFailure(...)
        } finally {
            /** determine the state*/
            final State state = isCancelled() ? State.CANCEL : exception != null ? State.EXCEPTION : State.SUCCESS;

            /** notice all observers that the GUI can be unlocked again*/
            firePropertyChange(PROPERTY_UNLOCK, state, state == State.CANCEL ? null : state == State.EXCEPTION ? exception : result);

            // Copies for use inside the anonymous Runnable.
            final Exception finalException = exception;
            final T finalResult = result;

            /** inform about failure/success in the EDT */
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    switch (state) {
                        case EXCEPTION:
                            // get() wraps a failure of call() in its own exception, so the cause
                            // is passed on. Without a cause the caught exception itself is passed.
                            onFailure(finalException != null && finalException.getCause() != null ? finalException.getCause() : finalException);
                            break;

                        case SUCCESS:
                            onSuccess(finalResult);
                            break;

                        case CANCEL:
                            onCancel();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Time used in milliseconds since doInBackground was started<br>
     *
     * @return the time in milliseconds since the start of doInBackground
     */
    public final long getTime() {
        // Until doInBackground starts, startTime is 0, so the result is the current time in
        // milliseconds since the epoch.
        return System.currentTimeMillis() - startTime.get();
    }

    /**
     * Sleeps only when the work finished inside the window from the minimum time to the minimum
     * plus the sleep time, then stretches it to the window's end. With type OFF the window is 200
     * to 700 ms, so a call taking 300 ms sleeps 400 ms more. Faster calls return at once and
     * slower ones are never delayed.
     */
    private void enforceMinimumTime() {
        long time = getTime();
        int min = getMinimumTime();
        int max = min + getSleepTime();
        if (time >= min && time <= max) {
            try {
                /** once the minimum time is reached, keep running until the end of the sleep time*/
                Thread.sleep(max - time);
            } catch (Exception ee) { // on cancel or interrupt just stop sleep and continue
            }
        }
    }

    public void setType(Type type) {
        // A null type keeps the current type, so the type is never null.
        if (type != null) {
            this.type = type;
        }
    }

    public Type getType() {
        return this.type;
    }

    public boolean isTypeOf(Type type) {
        return type == getType();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isAtomic() {
        return atomic;
    }

    public void setAtomic(boolean atomic) {
        this.atomic = atomic;
    }

    /**
     * @return the progressModel
     */
    public DefaultBoundedRangeModel getProgressModel() {
        return this.progressModel;
    }

    /** @param defaultBoundedRangeModel the new progress model, ignored if null*/
    public void setProgressModel(DefaultBoundedRangeModel defaultBoundedRangeModel) {
        // A null model keeps the current one, so getProgressModel() never returns null.
        if (defaultBoundedRangeModel != null) {
            this.progressModel = defaultBoundedRangeModel;
        }
    }

    /** Returns the time in milliseconds as minimum time before the call of done()<br>
     * Possible to override
     *
     * @return the millisecond which is supposed a minimum
     */
    public int getMinimumTime() {
        // OFF waits less, because nothing is shown for a short action.
        return isTypeOf(Type.OFF) ? MIN_TIME_OFF : MIN_TIME_PROGRESS;
    }

    /** Returns the Time in millisecond used as a difference to {@link #getMinimumTime()}, in all cases 500
     */
    public int getSleepTime() {
        return 500;
    }

    /**
     * Computes a result, a result of a long-time operation.<br>
     *
     * @return computed result
     * @throws Exception if unable to compute a result
     *
     * @see #onSuccess(Object)
     * @see #onFailure(Throwable)
     */
    public abstract T call() throws Exception; // throws an Exception (need not to be caught)

    /**
     * Returns the value which returned from call() back to the UI
     *
     * @param result of type <T>
     */
    public abstract void onSuccess(T result);

    /**
     * Returns the exception arising during call(), unwrapped to its cause if available
     *
     * @param exception arised or returned from call()
     */
    public abstract void onFailure(Throwable exception);

    /**
     * Called in the EDT if the worker was cancelled
     */
    public void onCancel() {
    }

    /**
     * Returns a string representation of the information needed<br>
     * for debugging
     *
     * @return a {@code String} representation of this worker
     */
    public String paramString() {
        StringBuilder sb = new StringBuilder(20);
        sb.append("state=" + getState());
        sb.append(",type=" + getType());
        sb.append(",atomic=" + isAtomic());
        sb.append(",canceled=" + isCancelled());
        sb.append(",time duration=" + getTime());
        sb.append(",message=" + getMessage());
        sb.append(",toString=" + toString());
        return sb.toString();
    }
}
