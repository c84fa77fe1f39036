/*
 * Runs a request's executeRequest on a pool thread after lowering that thread to background
 * priority, returning the request itself.
 */
package me.lorlato.sdk.http;

import java.util.concurrent.Callable;

final class RequestCallable implements Callable {

    private Request request;

    RequestCallable(Request request) {
        this.request = request;
    }

    @Override
    public final Object call() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        return request.executeRequest();
    }
}
