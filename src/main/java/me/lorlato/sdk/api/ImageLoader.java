/*
 * Downloads images over HTTP and turns them into Drawables for a caller-supplied callback.
 * loadDrawable starts an asynchronous Request that names this loader as its response callback, and
 * the result comes back through onSuccess or onFailure on the thread of the Request handler.
 * Decode or network failures reach the callback as a null Drawable, and an empty or null url does
 * so at once without a request. All requests share one pooled client built in the constructor.
 */
package me.lorlato.sdk.api;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import me.lorlato.sdk.http.Request;

public final class ImageLoader implements Request.ResponseCallback {

    private final DefaultHttpClient httpClient;

    /**
     * Both connect and read time out after 10 seconds; http maps to port 80 and https to 443.
     */
    public ImageLoader() {
        HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.DEFAULT_CONTENT_CHARSET);
        HttpProtocolParams.setUseExpectContinue(httpParams, true);
        HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
        HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
        int socketBufferSize = 8192;
        HttpConnectionParams.setSocketBufferSize(httpParams, socketBufferSize);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The thread-safe connection manager lets the request pool's worker threads share this
        // single client at the same time.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        httpClient = new DefaultHttpClient(cm, httpParams);
    }

    public final void loadDrawable(String url, DrawableCallback callback) {
        if (url != null && url.length() > 0) {
            DrawableResponseHandler response = new DrawableResponseHandler(this, callback);
            Request req = new Request(httpClient, url);
            req.setCallback(this);
            req.setTag(response);
            req.execute();
        } else {
            // The null result is delivered synchronously on the caller's thread, before this
            // method returns.
            callback.onDrawableLoaded(null);
        }
    }

    @Override
    public final void onSuccess(Request request) {
        DrawableCallback callback = (DrawableCallback) request.getTag();
        if (callback != null) {
            InputStream stream = request.getContentStream();
            // A stream that cannot be decoded gives a null Drawable, which the callback still
            // receives.
            Drawable drawable = Drawable.createFromStream(stream, "notification_icon");
            // Closing the stream hands the connection back to the pool for the next image.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
            callback.onDrawableLoaded(drawable);
        }
    }

    @Override
    public final void onFailure(Request request) {
        DrawableCallback callback = (DrawableCallback) request.getTag();
        // A request that threw, such as a timeout, reports a null Drawable.
        if (callback != null) {
            callback.onDrawableLoaded(null);
        }
    }

    public static abstract class DrawableCallback {
        public abstract void onDrawableLoaded(Drawable drawable);
    }
}
