/*
 * Tests the rewards session across the player's lifecycle: its signed start, its end and restart,
 * the retry after a failed start, the test flag in development mode, and the device identity sent
 * with each start. Each test resets shared state through TestApp and then drives the main looper
 * until the awaited request or state appears. Told turns listener callbacks into strings, so a
 * test can compare the exact sequence of answers.
 */
package me.lorlato.api;

import static me.lorlato.api.TestApp.awaitSent;
import static me.lorlato.api.TestApp.launch;
import static me.lorlato.api.TestApp.later;
import static me.lorlato.api.TestApp.runUntil;
import static me.lorlato.api.TestApp.sent;
import static me.lorlato.api.TestApp.server;
import static me.lorlato.api.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.kiip.GSKiipSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.RewardsServer;

/** The start, the lifecycle and the device's identity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void awaitRequests() throws Exception {
        TestApp.awaitRequests();
    }

    /** Counts what a listener was told. */
    static final class Told implements KPManager.KPRequestListener<Object> {
        /**
         * One entry per callback, in the order the callbacks arrived.
         */
        final List<String> told = new ArrayList<>();
        /**
         * Filled only by onFinished, nulls included, so its indices match told's only while no
         * error has occurred.
         */
        final List<Object> responses = new ArrayList<>();

        @Override public void onFinished(KPManager manager, Object response) {
            told.add(response == null ? "finished null" : "finished");
            responses.add(response);
        }

        @Override public void onError(int code, String message) {
            told.add("error " + code + " " + message);
        }
    }

    @Test
    public void launchStartsASignedSessionAndKeepsItsReply() throws Exception {
        KPManager manager = launch();
        RewardsServer.Received start = sent("/session/start").get(0);
        Map<String, String> params = start.params;
        // The app key and the signing secret checked below come from the app's own settings, not
        // from this test.
        assertEquals("player-app-key", params.get("app_key"));
        assertEquals("portrait", params.get("orientation"));
        assertEquals("en_US", params.get("locale"));
        assertEquals("1.0.10-1 2011-11-22", params.get("sdk_version"));
        // These values depend on the machine, so only their presence is checked.
        assertTrue(params.containsKey("connection_type") && params.containsKey("object_id"));
        // The test flag is absent outside development mode.
        assertFalse(params.containsKey("test"));
        // signatureVerifies rebuilds the base string from the method, the URL and the sorted
        // parameters. It then compares an HMAC-SHA1 signature keyed with this secret against the
        // one in the header.
        assertTrue("signed with the decoded secret", TestApp.signatureVerifies(start, "player-app-secret"));
        assertTrue(manager.session.sessionToken.startsWith("token-"));
        // The catalogue from the session reply is kept in the manager's maps.
        assertTrue(manager.achievements.containsKey("first_win") && manager.leaderboards.containsKey("high_score"));
        assertTrue(GSKiipSupport.isConnected());
    }

    @Test
    public void developmentModeStartsATestSession() throws Exception {
        server();
        // Must come after server(), which resets every static boolean on the bridge to false.
        GSKiipSupport.setDevelopment();
        TestApp.app = Robolectric.buildActivity(GSPlayerActivity.class).setup();
        Map<String, String> params = awaitSent("/session/start").params;
        assertEquals("true", params.get("test"));
        // Development mode also sends a frequency of 100.
        assertEquals("100", params.get("frequency"));
    }

    @Test
    public void aFailedStartIsRetriedAfterThirtySeconds() throws Exception {
        server().http().createContext("/session/start", TestApp.reply(503, "{\"error\":true,\"message\":\"down\"}"));
        try {
            TestApp.app = Robolectric.buildActivity(GSPlayerActivity.class).setup();
            // startPending clears once the failed attempt has completed.
            runUntil("the failed start", () -> !KPManager.getInstance().startPending);
        } finally {
            server.http().removeContext("/session/start");
        }
        later(29000);
        // The failed start was answered by the test's own handler and so was never recorded; the
        // list stays empty until the retry.
        assertTrue(sent("/session/start").isEmpty());
        later(1000);
        // At 30 seconds the retry is sent and the server's normal handling authenticates it.
        runUntil("the retried start", () -> KPManager.getInstance().isAuthenticated());
    }

    @Test
    public void aStartWhileOneIsInFlightOrHeldSendsNothing() throws Exception {
        // The launch starts twice, at create and at start, while the first is in flight.
        KPManager manager = launch();
        Told told = new Told();
        // A third start while the first is still in flight sends nothing and leaves the listener
        // uncalled.
        manager.startSession((KPManager.KPRequestListener) told);
        later(100);
        assertEquals(1, sent("/session/start").size());
        assertTrue(told.told.isEmpty());
    }

    @Test
    public void stopEndsTheSessionAndStartBeginsAnother() throws Exception {
        launch();
        TestApp.app.pause().stop();
        // Runs the work posted by pause and stop, including the end request.
        later(0);
        assertFalse(GSKiipSupport.isConnected());
        String token = awaitSent("/session/end").params.get("session_token");
        assertTrue(token.startsWith("token-"));
        TestApp.app.restart();
        runUntil("the new session", GSKiipSupport::isConnected);
        // The restart begins a session with a new token.
        assertNotEquals(token, KPManager.getInstance().session.sessionToken);
        TestApp.app.resume().pause().stop().destroy();
        later(10);
        // Destroying the activity clears the shared manager instance.
        assertNull(KPManager.getInstance());
    }

    @Test
    public void turningTheDeviceKeepsTheSessionAndItsRewards() throws Exception {
        KPManager manager = launch();
        String token = manager.session.sessionToken;
        RuntimeEnvironment.setQualifiers("+land");
        TestApp.app.configurationChange();
        later(0);
        // The configuration change keeps the same manager, so its session and catalogue survive.
        assertSame(manager, KPManager.getInstance());
        assertTrue(GSKiipSupport.isConnected());
        GSKiipSupport.unlockAchievement("level_ten");
        assertEquals(token, awaitSent("/achievement/unlock").params.get("session_token"));
        runUntil("the banner", () -> text("Unlocked level_ten") != null);
    }

    @Test
    public void aGeneratedObjectIdIsKeptAcrossLaunches() throws Exception {
        server();
        KPSettings settings = new KPSettings("player-app-key", "secret");
        android.content.Context context = RuntimeEnvironment.getApplication();
        KPManager manager = new KPManager(context, settings);
        manager.session.startSession(null);
        String generated = awaitSent("/session/start").params.get("object_id");
        // The prefix has 12 characters and the generated part has 24, for a length of 36.
        assertTrue(generated, generated.startsWith("android-emu-") && generated.length() == 36);
        // A fresh manager on the same context sends the same id, so the id is stored and not
        // generated again.
        new KPManager(context, settings).session.startSession(null);
        runUntil("the second start", () -> sent("/session/start").size() == 2);
        assertEquals(generated, sent("/session/start").get(1).params.get("object_id"));

        // With ANDROID_ID set to this value, the stored id is still sent.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        new KPManager(context, settings).session.startSession(null);
        runUntil("the third start", () -> sent("/session/start").size() == 3);
        assertEquals(generated, sent("/session/start").get(2).params.get("object_id"));
        // Any other ANDROID_ID value is sent as the object_id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        new KPManager(context, settings).session.startSession(null);
        runUntil("the fourth start", () -> sent("/session/start").size() == 4);
        RewardsServer.Received start = sent("/session/start").get(3);
        assertEquals("a1b2c3", start.params.get("object_id"));
        assertTrue(start.headers.getFirst("User-Agent").startsWith("Android "));
        // The User-Agent carries the package name and its version code and name.
        assertTrue(start.headers.getFirst("User-Agent").contains("com.welbelia.player 1 1.0"));
        assertEquals("false", start.params.get("is_rooted"));
        assertEquals("com.welbelia.player", start.params.get("of_apps"));
    }
}
