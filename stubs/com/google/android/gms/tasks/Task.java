/*
 * Stand-in for Google Play services' Task (outside code, not served here): a result that is
 * completed once, with a value or an exception, and hands itself to the listeners added before
 * or after that.
 */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class Task<TResult> {
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private TResult result;
    private Exception exception;

    /** Completes the task with a result and tells its listeners. */
    public void setResult(TResult value) {
        complete(value, null);
    }

    /** Completes the task with a failure and tells its listeners. */
    public void setException(Exception e) {
        complete(null, e);
    }

    private void complete(TResult value, Exception e) {
        List<OnCompleteListener<TResult>> toCall;
        synchronized (this) {
            if (isComplete()) throw new IllegalStateException("Task is already complete");
            result = value;
            exception = e;
            done.countDown();
            toCall = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<TResult> l : toCall) l.onComplete(this);
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        synchronized (this) {
            if (!isComplete()) {
                listeners.add(listener);
                return this;
            }
        }
        listener.onComplete(this);
        return this;
    }

    public boolean isComplete() {
        return done.getCount() == 0;
    }

    public boolean isSuccessful() {
        return isComplete() && exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public TResult getResult() {
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    CountDownLatch latch() {
        return done;
    }
}
