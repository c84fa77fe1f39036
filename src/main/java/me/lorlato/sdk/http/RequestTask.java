/*
 * Turns the end of a request's FutureTask into a handler message, so callbacks leave the worker
 * thread. On normal completion it posts message 1 carrying the request; on cancellation it posts
 * message 3; an exception thrown by the request's work is rethrown wrapped on the worker thread.
 */
package me.lorlato.sdk.http;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

final class RequestTask extends FutureTask<Request> {

    private Request request;

    RequestTask(Request request, Callable callable) {
        super(callable);
        this.request = request;
    }

    @Override
    protected final void done() {
        Request result = null;
        try {
            // get does not block here, since done runs only after the task has completed.
            result = get();
        } catch (InterruptedException e) {
            Log.w("me.example.http", e);
        } catch (ExecutionException e) {
            throw new RuntimeException("An error occured while executing doInBackground()",
                    e.getCause());
        } catch (CancellationException e) {
            // 3: cancelled
            Request.handler.obtainMessage(3, null).sendToTarget();
            return;
        } catch (Throwable t) {
            throw new RuntimeException("An error occured while executing doInBackground()", t);
        }
        // 1: completed
        Request.handler.obtainMessage(1, result).sendToTarget();
    }
}
