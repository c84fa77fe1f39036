/*
 * Robolectric tests of what a host app drives through KPManager, and of the banner's downloaded
 * layout, run against TestApp's stub rewards server. Most tests start with launch and then wait
 * either for requests the server received (awaitSent, sent) or for a condition passed to runUntil.
 * The After hook hands off to TestApp.awaitRequests once each test ends. banner pushes a reward
 * through fetchRewards and returns its title view; gravity reads the window gravity of the view
 * two parents above that title.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.welbelia.player.R;

import java.util.List;
import java.util.Map;

import me.lorlato.sdk.cache.AssetStore;
import me.lorlato.sdk.http.SignedPostRequest;
import me.lorlato.sdk.params.QueryParams;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.RewardsServer;

/** What a host app calls on KPManager, and the banner's downloaded layout. */
@RunWith(RobolectricTestRunner.class)
public class HostTest {

    @After
    public void awaitRequests() throws Exception {
        TestApp.awaitRequests();
    }

    /** Shows a reward in the banner and gives its title view. */
    private static TextView banner(KPManager manager, String title) throws Exception {
        // The JSON mirrors a server reply, with the reward object under "reward" and only a title
        // set.
        KPManager.fetchRewards(manager, new JSONObject("{\"reward\":{\"title\":\"" + title + "\"}}"), null);
        runUntil("the banner", () -> text(title) != null);
        return text(title);
    }

    private static int gravity(TextView title) {
        // The title sits two levels below the view added to the window, and that view's
        // WindowManager.LayoutParams hold the banner's gravity.
        return ((WindowManager.LayoutParams) ((View) title.getParent().getParent()).getLayoutParams()).gravity;
    }

    @Test
    public void aDownloadedLayoutIsCachedAndBuildsTheBanner() throws Exception {
        KPManager manager = launch();
        // Launching fetches the layout description and then its background image, and both must
        // end up cached in the AssetStore.
        awaitSent("/notification/layout");
        awaitSent("/notification_bg.png");
        AssetStore store = AssetStore.getInstance();
        assertEquals("layout-1", new JSONObject(store.readString("notification_layout.json")).getString("id"));
        assertNotNull(store.readBitmap("notification_bg.png"));
        TextView title = banner(manager, "Styled");
        // Left-top gravity, size, style and colour all come from the stub server's layout, unlike
        // the built-in centred-top banner in the next test.
        assertEquals(Gravity.LEFT | Gravity.TOP, gravity(title));
        assertEquals(16f, title.getTextSize(), 0.01f);
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertEquals(0xFFC80000, title.getCurrentTextColor());
    }

    @Test
    public void aReplyWithoutLayoutDeletesItAndAMalformedOneFallsBack() throws Exception {
        KPManager manager = launch();
        // A session start reply without a layout, followed by cycling the activity, starts a new
        // session that must delete the cached layout file.
        server.http().createContext("/session/start", TestApp.reply(200, "{\"success\":true,\"session_token\":\"plain\"}"));
        TestApp.app.pause().stop().restart().resume();
        runUntil("the plain session", () -> "plain".equals(manager.session.sessionToken));
        server.http().removeContext("/session/start");
        assertNull(AssetStore.getInstance().readString("notification_layout.json"));
        TextView title = banner(manager, "Built in");
        assertEquals(Gravity.CENTER | Gravity.TOP, gravity(title));
        // Waits past the 5000 ms default duration that Reward gives, so this banner is gone before
        // the next one is shown.
        later(6000);

        // Clearing what was received means the waits below see only requests made by this restart.
        server.received.clear();
        // A layout holding only an id and a background image counts as malformed. After the image
        // downloads, the cached image is dropped, the notification view keeps no id, and the
        // banner falls back to centred top.
        server.http().createContext("/notification/layout", TestApp.reply(200, "{\"success\":true,\"layout\":{\"id\":\"bad\","
                + "\"bg_image\":\"" + server.url() + "/notification_bg.png\"}}"));
        try {
            TestApp.app.pause().stop().restart().resume();
            awaitSent("/notification_bg.png");
            // Waiting for authentication too ensures the restarted session has finished before the
            // checks below.
            runUntil("the fallback", () -> AssetStore.getInstance().readBitmap("notification_bg.png") == null
                    && manager.viewController.getNotificationView().notificationId == null && manager.isAuthenticated());
        } finally {
            server.http().removeContext("/notification/layout");
        }
        later(100);
        assertNull(AssetStore.getInstance().readString("notification_layout.json"));
        assertEquals(Gravity.CENTER | Gravity.TOP, gravity(banner(manager, "Fallback")));
    }

    @Test
    public void hostCallsReachTheService() throws Exception {
        KPManager manager = launch();
        // Told from StartTest collects every listener response in order of arrival.
        StartTest.Told told = new StartTest.Told();
        KPManager.KPRequestListener listener = told;
        Location location = new Location("gps");
        location.setLatitude(52.5);
        location.setLongitude(13.25);
        manager.setUserLocation(location, listener);
        manager.setUserInfo(Map.of("age", "30"));
        manager.getActivePromos(listener);
        // Location and promos reply in either order. The location's response is null, so the promo
        // list is taken from whichever of the first two slots is not null.
        runUntil("the replies", () -> told.responses.size() == 2 && !sent("/session/info").isEmpty());
        assertEquals("52.5", sent("/session/location").get(0).params.get("lat"));
        assertEquals("13.25", sent("/session/location").get(0).params.get("lng"));
        assertEquals("30", sent("/session/info").get(0).params.get("age"));
        List<?> promos = (List<?>) told.responses.get(told.responses.get(0) == null ? 1 : 0);
        Map<?, ?> promo = (Map<?, ?>) promos.get(0);
        assertEquals("spring_sale", promo.get("id"));
        assertEquals("Spring sale", promo.get("title"));
        assertEquals(server.url() + "/reward/spring_sale", promo.get("url"));
        // A successful reply without a promo list must reach the listener as an empty list, not as
        // null.
        server.http().createContext("/promo/active", TestApp.reply(200, "{\"success\":true}"));
        try {
            manager.getActivePromos(listener);
            runUntil("the reply without promos", () -> told.responses.size() == 3);
        } finally {
            server.http().removeContext("/promo/active");
        }
        assertEquals(List.of(), told.responses.get(2));

        manager.setInterfaceOrientation(Configuration.ORIENTATION_LANDSCAPE);
        manager.unlockAchievement("first_win", listener);
        // The orientation set earlier travels with the next request as the word "landscape".
        assertEquals("landscape", awaitSent("/achievement/unlock").params.get("orientation"));
        assertTrue(manager.isNetworkConnected());
        try {
            // 7 is not an orientation the manager accepts, so the call must throw with the message
            // "Invalid Orientation".
            manager.setInterfaceOrientation(7);
            throw new AssertionError("an unknown orientation is refused");
        } catch (RuntimeException expected) {
            assertEquals("Invalid Orientation", expected.getMessage());
        }
    }

    @Test
    public void aHostLayoutAndViewListenerShowTheBanner() throws Exception {
        server();
        // This test builds its own manager on a plain Activity with the packaged kp_notification
        // layout, instead of using launch's app.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KPManager manager = new KPManager(activity, new KPSettings("player-app-key", "secret"));
        KPManager.setInstance(manager);
        StringBuilder shown = new StringBuilder();
        manager.setNotificationResource(R.layout.kp_notification).setKPViewListener(new KPManager.KPViewListener() {
            @Override public void onNotificationDidShow(KPResource resource) {
                shown.append(resource.title);
            }
            @Override public void onNotificationDidDismiss(KPResource resource, boolean clicked) {}
            @Override public void onFullscreenDidShow(KPResource resource) {}
            @Override public void onFullscreenDidDismiss(KPResource resource) {}
        });
        manager.setContext(activity);
        KPManager.fetchRewards(manager, new JSONObject("{\"reward\":{\"title\":\"Hosted\",\"message\":\"m\"}}"), null);
        later(0);
        View title = activity.getWindowManager() == null ? null : findTitle(activity);
        assertEquals("Hosted", ((TextView) title).getText().toString());
        assertEquals("Hosted", shown.toString());
    }

    private static View findTitle(Activity activity) {
        TestApp.app = null;
        org.robolectric.shadows.ShadowWindowManagerImpl windows =
                org.robolectric.shadow.api.Shadow.extract(activity.getWindowManager());
        // Searches every view added to the window manager, because the banner lives in its own
        // window rather than in the activity's content.
        for (View window : windows.getViews()) {
            View title = window.findViewById(R.id.kp_notification_title);
            if (title != null) {
                return title;
            }
        }
        return null;
    }

    @Test
    public void theSessionCookieIsCarriedAndSigned() throws Exception {
        launch();
        com.welbelia.player.kiip.GSKiipSupport.unlockAchievement("first_win");
        RewardsServer.Received unlock = awaitSent("/achievement/unlock");
        // The token parameter carries a "token-" prefix and the cookie value an extra "s"; for
        // example, token-42 must arrive as the cookie session=s42.
        String session = unlock.params.get("session_token").substring("token-".length());
        assertEquals("session=s" + session, unlock.headers.getFirst("Cookie"));
        // The same cookie is also inside Authorization, because the cookie store acts as the
        // signer's parameter provider.
        assertTrue(unlock.headers.getFirst("Authorization").contains("session=\""));
        assertTrue(TestApp.signatureVerifies(unlock, "player-app-secret"));

        // Parameters added with addParam go in the query and are signed with the rest.
        new SignedPostRequest(new DefaultHttpClient(), server.url() + "/session/info", "player-app-key",
                "player-app-secret", null).addParam("first name", "Ann").execute();
        RewardsServer.Received info = awaitSent("/session/info");
        assertEquals("Ann", info.params.get("first name"));
        assertTrue(TestApp.signatureVerifies(info, "player-app-secret"));
        QueryParams params = new QueryParams();
        params.addValue("first name", "a", true);
        params.addValue("first name", "b", true);
        // Both values of a repeated key are kept and encoded in the order they were added.
        assertEquals("first%20name=a&first%20name=b", params.buildQuery("first name"));
    }
}
