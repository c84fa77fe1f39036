package me.lorlato.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.kiip.GSKiipSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import me.lorlato.sdk.cache.AssetStore;
import me.lorlato.sdk.http.Request;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.RewardsServer;

/** Runs the app as a host would against the stand-in service, and reads what it showed and sent. */
final class TestApp {

    static RewardsServer server;
    static ActivityController<GSPlayerActivity> app;

    /** Starts the stand-in once, points the app at it, and clears the bridge's static state. */
    static RewardsServer server() throws Exception {
        if (server == null) {
            // Started once per JVM on port 0, which takes any free port. The base URL is set
            // before any app reads it.
            server = RewardsServer.start(0);
            System.setProperty("rewards.api.base", server.url());
        }
        // Resets every static boolean to false and clears every static List, so state cannot leak
        // between tests. Static fields of other types keep their values, and a null List would
        // throw here.
        for (Field field : GSKiipSupport.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == boolean.class) {
                field.setBoolean(null, false);
            } else if (Modifier.isStatic(field.getModifiers()) && field.getType() == List.class) {
                ((List<?>) field.get(null)).clear();
            }
        }
        KPManager.setInstance(null);
        // sent() and events() then see only this test's requests.
        server.received.clear();
        return server;
    }

    /** Launches the player and waits until its session has started and its layout is cached. */
    static KPManager launch() throws Exception {
        server();
        app = Robolectric.buildActivity(GSPlayerActivity.class).setup();
        // Also waits for the cached layout, which the banners read.
        runUntil("the session", () -> KPManager.getInstance() != null && KPManager.getInstance().isAuthenticated()
                && AssetStore.getInstance().readString("notification_layout.json") != null);
        return KPManager.getInstance();
    }

    /** Lets every request the test started land while its app is still there, so none reaches a later test. */
    static void awaitRequests() throws Exception {
        Field pool = Request.class.getDeclaredField("executor");
        pool.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) pool.get(null);
        // With every core thread started, a new request waits in the queue and is counted there.
        requests.prestartAllCoreThreads();
        // Done when every task handed to the request pool has completed and the main looper has
        // nothing due.
        runUntil("the test's requests", () -> requests.getTaskCount() == requests.getCompletedTaskCount()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        // The limit is 10 s of real time. Each pass sleeps 5 ms so background threads can
        // progress, then runs the main-looper tasks already due without moving its clock.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the app's clock run on, as for delays and animations. */
    static void later(long millis) {
        // Moves the main looper's clock ahead, running every task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static List<RewardsServer.Received> sent(String path) {
        List<RewardsServer.Received> found = new ArrayList<>();
        for (RewardsServer.Received request : server.received) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** A handler for a test's own reply on a path, after it has read the request. */
    static HttpHandler reply(int status, String body) {
        return exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For an empty body a length of 0 makes HttpServer use chunked encoding with no
            // chunks, which still reads as empty.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    static RewardsServer.Received awaitSent(String path) throws InterruptedException {
        runUntil(path, () -> !sent(path).isEmpty());
        // Returns the first matching request, not the latest.
        return sent(path).get(0);
    }

    /** The types of the events saved so far, in order, each with its reward id. */
    static List<String> events() {
        List<String> events = new ArrayList<>();
        for (RewardsServer.Received event : sent("/event/save")) {
            // Entries look like "type reward_id". awaitEvent matches the type plus a space, so one
            // type cannot match a longer type that starts with it.
            events.add(event.params.get("type") + " " + event.params.get("reward_id"));
        }
        return events;
    }

    static void awaitEvent(String type) throws InterruptedException {
        runUntil(type, () -> events().stream().anyMatch(e -> e.startsWith(type + " ")));
    }

    /** The views of the given type in the activity's windows, the banner's and overlay's too. */
    static <T extends View> List<T> onScreen(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Covers every window the activity's WindowManager holds, including ones added outside its
        // content view.
        ShadowWindowManagerImpl windows = Shadow.extract(app.get().getWindowManager());
        for (View window : windows.getViews()) {
            collect(window, type, found);
        }
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    static TextView text(String text) {
        for (TextView view : onScreen(TextView.class)) {
            // Exact match on the text's characters, spans ignored. The first match in window order
            // wins.
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    /** Checks the request's Authorization header as a server would (RFC 5849 section 3.4). */
    static boolean signatureVerifies(RewardsServer.Received request, String secret) throws Exception {
        List<String[]> params = new ArrayList<>();
        String signature = null;
        Matcher pair = Pattern.compile("([^\\s,=]+)=\"([^\"]*)\"")
                .matcher(request.headers.getFirst("Authorization").substring("OAuth ".length()));
        while (pair.find()) {
            String name = decode(pair.group(1));
            if (name.equals("oauth_signature")) {
                signature = decode(pair.group(2));
            } else if (!name.equals("realm")) {
                // Decoding and then encoding again brings each value to the one percent-encoding
                // form the signature uses.
                params.add(new String[] {encode(name), encode(decode(pair.group(2)))});
            }
        }
        request.params.forEach((name, value) -> params.add(new String[] {encode(name), encode(value)}));
        // Sorted by encoded name, then by value for repeated names.
        params.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder normalized = new StringBuilder();
        for (String[] p : params) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(p[0]).append('=').append(p[1]);
        }
        String base = request.method + "&" + encode(server.url() + request.path) + "&" + encode(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the encoded secret plus "&" with an empty token secret. For example, the
        // secret "s" gives the key "s&".
        mac.init(new SecretKeySpec((encode(secret) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] expected = mac.doFinal(base.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(expected).equals(signature);
    }

    static String encode(String text) {
        // URLEncoder does form encoding. These replacements turn it into the percent-encoding the
        // signature needs: a space becomes %20, * becomes %2A and ~ stays literal.
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String decode(String text) {
        // Keeps a literal + as a plus instead of letting URLDecoder turn it into a space.
        return java.net.URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
