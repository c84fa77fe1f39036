/*
 * Runs one HTTP request off the calling thread and reports its outcome through a callback. The
 * caller builds it with query params, headers, a callback and a tag, then calls execute once,
 * which queues its FutureTask on a shared pool. A worker runs executeRequest, which stores either
 * the response or an error, and RequestTask posts the finished request to a static handler that
 * marks it finished and calls back. Subclasses change the method and body by overriding
 * createRequest.
 */
package me.lorlato.sdk.http;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

import me.lorlato.sdk.util.ParamEncoder;

public class Request {

    private static final ThreadFactory threadFactory = new RequestThreadFactory();

    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);

    /**
     * Four threads run at first; further work waits in the queue of ten, and only once it is full
     * do extra threads start, up to 128, so the 15th concurrent request gets a fifth thread.
     * Threads above four exit after one idle second.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 128, 1L,
            TimeUnit.SECONDS, workQueue, threadFactory);

    /**
     * The no-argument Handler binds to the looper of the thread that first initializes this class,
     * and callbacks run on that thread.
     */
    static final Handler handler = new MainHandler();

    private final HttpClient client;

    private final Map<String, String> params;

    private final Map<String, String> headers = new HashMap<String, String>();

    private final Callable<Request> callable;

    private final FutureTask<Request> task;

    private HttpRequestBase request;

    private final String url;

    private HttpResponse response;

    private Throwable error;

    private Object tag;

    public enum RequestState {
        PENDING,
        RUNNING,
        FINISHED
    }

    private volatile RequestState state = RequestState.PENDING;

    private ResponseCallback callback;

    public interface ResponseCallback {

        void onSuccess(Request request);

        void onFailure(Request request);
    }

    public Request(HttpClient client, String url) {
        this.client = client;
        // Spaces in the base url become plus signs, so a b turns into a+b.
        this.url = url.replace(' ', '+');
        params = new HashMap<String, String>();
        callable = new RequestCallable(this);
        task = new RequestTask(this, callable);
    }

    public final Request addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public final Request setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public final Request execute() {
        // A request runs only once: a second execute throws, whether the first is still running or
        // already finished.
        if (state != RequestState.PENDING) {
            switch (state) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");

                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }
        state = RequestState.RUNNING;
        executor.execute(task);
        return this;
    }

    final Request executeRequest() {
        request = createRequest();
        // Headers are applied after createRequest, so they reach subclass requests too and replace
        // any same-named header already set there.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        try {
            // Any HTTP status, including an error status, counts as a response; only a thrown
            // exception sets error and leads to onFailure.
            response = client.execute(request);
        } catch (IllegalStateException e) {
            error = new Throwable("Unable to execute request (bad url?)", e);
        } catch (IOException e) {
            if (e instanceof NoHttpResponseException) {
                error = new Throwable("The request was dropped", e);
            } else if (e instanceof InterruptedIOException) {
                error = new Throwable("The request timed out", e);
            } else {
                error = e;
            }
        }
        return this;
    }

    protected HttpRequestBase createRequest() {
        return new HttpGet(getUrl());
    }

    public final Request setCallback(ResponseCallback callback) {
        this.callback = callback;
        return this;
    }

    public final Request setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    /**
     * The url with the parameters added by addParam appended to its query.
     */
    public final String getUrl() {
        StringBuilder query = new StringBuilder(url);
        for (Map.Entry<String, String> param : params.entrySet()) {
            // The first param adds a question mark unless the url already has one, and later ones
            // add an ampersand: base h/p with a=1 and b=2 gives h/p?a=1&b=2, in HashMap order.
            query.append(query.indexOf("?") < 0 ? '?' : '&').append(ParamEncoder.encode(param.getKey()))
                    .append('=').append(ParamEncoder.encode(param.getValue()));
        }
        return query.toString();
    }

    public final int getStatusCode() {
        try {
            // With no response yet, or after an error, response is null and the method returns -1.
            return response.getStatusLine().getStatusCode();
        } catch (NullPointerException e) {
        }
        return -1;
    }

    public final InputStream getContentStream() {
        try {
            // Null when there is no response or entity.
            return response.getEntity().getContent();
        } catch (Exception e) {
        }
        return null;
    }

    public final Object getTag() {
        return tag;
    }

    public final Throwable getError() {
        return error;
    }

    private static final class MainHandler extends Handler {

        @Override
        public final void handleMessage(Message msg) {
            Request request = (Request) msg.obj;
            switch (msg.what) {
                case 1: // request completed
                    request.state = RequestState.FINISHED;
                    if (request.callback != null) {
                        // This runs on the handler's thread after the worker finishes.
                        if (request.error != null) {
                            request.callback.onFailure(request);
                        } else {
                            request.callback.onSuccess(request);
                        }
                    }
                    break;
                case 3: // request cancelled
                    if (request.callback != null) {
                        request.callback.onFailure(request);
                    }
                break;
            }
        }
    }
}
