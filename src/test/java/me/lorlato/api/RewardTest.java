/*
 * Tests that achievements unlocked and scores posted through the bridge's static calls reach the
 * local rewards server, and that the rewards it returns appear as banners in the activity's
 * windows. Each test launches the player through TestApp, which clears the bridge's static flags
 * and lists, the manager instance and the server's record of requests. The test then turns the
 * main looper with runUntil or later and inspects the requests sent, the events saved and the
 * views found by their text. Tests that check line breaks use native graphics, so the text is
 * measured as it would be on a device.
 */
package me.lorlato.api;

import static me.lorlato.api.TestApp.awaitEvent;
import static me.lorlato.api.TestApp.awaitSent;
import static me.lorlato.api.TestApp.events;
import static me.lorlato.api.TestApp.launch;
import static me.lorlato.api.TestApp.later;
import static me.lorlato.api.TestApp.runUntil;
import static me.lorlato.api.TestApp.sent;
import static me.lorlato.api.TestApp.server;
import static me.lorlato.api.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.kiip.GSKiipSupport;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Achievements and scores sent, and the rewards they bring shown in the banner. */
@RunWith(RobolectricTestRunner.class)
public class RewardTest {

    /**
     * Runs whether the test passed or failed, so requests a test started cannot land during the
     * next test.
     */
    @After
    public void awaitRequests() throws Exception {
        TestApp.awaitRequests();
    }

    /** Native graphics measures the text as a device does, so a title cut onto a second line shows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUnlockedAchievementShowsItsReward() throws Exception {
        launch();
        GSKiipSupport.unlockAchievement("first_win");
        // awaitSent returns the first recorded request on the path, polling while the reply is
        // handled on a request thread.
        assertEquals("first_win", awaitSent("/achievement/unlock").params.get("achievement_id"));
        runUntil("the banner", () -> text("Unlocked first_win") != null);
        assertNotNull(text("A reward for first_win"));
        // Polled rather than asserted once, because the layout may settle over later looper turns.
        // A title that stays on two lines fails after runUntil's 10-second limit.
        runUntil("the title on one line", () -> text("Unlocked first_win").getLineCount() == 1);
        awaitEvent("notification_did_show");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPostedScoreIsTruncatedAndShowsItsReward() throws Exception {
        launch();
        GSKiipSupport.postScore(12.9, "high_score");
        // A posted score of 12.9 is sent as "12", so the fraction is dropped rather than rounded
        // up to 13.
        assertEquals("12", awaitSent("/leaderboard/score").params.get("score"));
        runUntil("the banner", () -> text("high_score: 12") != null);
        runUntil("the title on one line", () -> text("high_score: 12").getLineCount() == 1);
    }

    @Test
    public void theBannerHidesAfterItsDurationAndTheNextShows() throws Exception {
        launch();
        GSKiipSupport.unlockAchievement("first_win");
        runUntil("the first banner", () -> text("Unlocked first_win") != null);
        GSKiipSupport.unlockAchievement("level_ten");
        // The second unlock arrives while the first banner is shown. Still visible after 4000 ms
        // and gone by 5500 ms, so the banner's duration lies between these two.
        later(4000);
        assertNotNull(text("Unlocked first_win"));
        later(1500);
        runUntil("the second banner", () -> text("Unlocked level_ten") != null);
        assertNull(text("Unlocked first_win"));
        // The first banner was never clicked, so hiding it saves an ignored event.
        awaitEvent("notification_ignored");
        // For example "notification_ignored r1" becomes "notification_did_show r1", so the reward
        // that was ignored must also have been reported as shown.
        String first = events().stream().filter(e -> e.startsWith("notification_ignored")).findFirst().get();
        assertTrue(events().contains(first.replace("ignored", "did_show")));
    }

    @Test
    public void aRewardWithoutIconShowsTheDefaultIconOnTheBottom() throws Exception {
        KPManager manager = launch();
        // The reward has no icon field and asks for the bottom-centre position.
        KPManager.fetchRewards(manager, new JSONObject("{\"reward\":{\"id\":\"r\",\"title\":\"Plain\","
                + "\"message\":\"m\",\"position\":\"notification_bottom_center\"}}"), null);
        runUntil("the banner", () -> text("Plain") != null);
        // The title's parent is the content layout, whose first child is the icon.
        RelativeLayout content = (RelativeLayout) text("Plain").getParent();
        ImageView icon = (ImageView) content.getChildAt(0);
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
        // Gravity is masked with BOTTOM because a bottom-centre value also carries horizontal
        // bits.
        assertEquals(android.view.Gravity.BOTTOM, ((android.view.WindowManager.LayoutParams)
                ((android.view.View) content.getParent()).getLayoutParams()).gravity & android.view.Gravity.BOTTOM);
    }

    @Test
    public void unknownAndRedeemedIdsAreAnsweredWithoutARequest() throws Exception {
        KPManager manager = launch();
        StartTest.Told told = new StartTest.Told();
        KPManager.KPRequestListener listener = told;
        // The Told entries are compared right after these calls return, so every answer here is
        // given synchronously and in call order.
        manager.unlockAchievement("nope", listener);
        manager.unlockAchievement("tutorial_done", listener);
        manager.saveLeaderboard("nope", 1, listener);
        manager.saveLeaderboard("weekly_race", 1, listener);
        assertEquals(List.of("error 0 Invalid achievement_id: nope", "finished null",
                "error 0 Invalid leaderboard_id: nope", "finished null"), told.told);
        // Turns the looper so that any send it had queued would show up in the server's record.
        later(100);
        assertTrue(sent("/achievement/unlock").isEmpty() && sent("/leaderboard/score").isEmpty());
    }

    @Test
    public void unlocksBeforeTheSessionAreSentASecondAfterItStarts() throws Exception {
        // Only the server is started, so both calls come before the activity and the session
        // exist.
        server();
        GSKiipSupport.unlockAchievement("first_win");
        GSKiipSupport.postScore(3, "high_score");
        TestApp.app = Robolectric.buildActivity(GSPlayerActivity.class).setup();
        runUntil("the session", GSKiipSupport::isConnected);
        // The held unlock and score are not sent 900 ms after the session connects, but are sent
        // once 1000 ms have passed.
        later(900);
        assertTrue(sent("/achievement/unlock").isEmpty());
        later(100);
        awaitSent("/achievement/unlock");
        awaitSent("/leaderboard/score");
    }

    @Test
    public void serverErrorsAndUnparsableRepliesReachTheListener() throws Exception {
        KPManager manager = launch();
        // Adding the id locally passes the client's own check, so the request goes out and the
        // server's 400 answer reaches the listener.
        manager.achievements.put("ghost", new Achievement(new JSONObject("{\"id\":\"ghost\"}")));
        StartTest.Told told = new StartTest.Told();
        manager.unlockAchievement("ghost", (KPManager.KPRequestListener) told);
        runUntil("the error", () -> told.told.size() == 1);
        assertEquals("error 400 Unknown achievement: ghost", told.told.get(0));

        // A page and an empty body both fail to parse.
        for (String body : new String[] {"<html>busy</html>", ""}) {
            // Taken anew on each round because told keeps every answer from the earlier rounds.
            int before = told.told.size();
            server.http().createContext("/promo/active", TestApp.reply(200, body));
            try {
                manager.getActivePromos((KPManager.KPRequestListener) told);
                runUntil("the parse error", () -> told.told.size() == before + 1);
            } finally {
                // The server is shared across tests, so this reply is removed even when the wait
                // fails.
                server.http().removeContext("/promo/active");
            }
            // The HTTP status of 200 is still reported, together with the parse message.
            assertEquals("error 200 Error parsing JSON", told.told.get(before));
        }
    }

    @Test
    public void theQueueShowsInOrderAndSkipsQueuedOrUnknownResources() throws Exception {
        KPManager manager = launch();
        KPResource unknown = new KPResource("t", "m", null, KPManager.KPPosition.NOTIFICATION_TOP_CENTER);
        unknown.setId(99);
        // An id not given out by a fetch is refused at once.
        assertFalse(manager.showResource(unknown));
        StartTest.Told told = new StartTest.Told();
        for (String title : new String[] {"One", "Two"}) {
            KPManager.fetchRewards(manager, new JSONObject("{\"reward\":{\"title\":\"" + title + "\"}}"),
                    (KPManager.KPRequestListener) told);
        }
        // Both fetches call the listener before returning, once for each reward.
        assertEquals(2, told.responses.size());
        assertTrue(manager.showResource((KPResource) told.responses.get(0)));
        assertTrue(manager.showResource((KPResource) told.responses.get(1)));
        // Showing a queued resource again still returns true, but adds no third show: only two
        // did_show events follow.
        assertTrue(manager.showResource((KPResource) told.responses.get(1)));
        assertNotNull(text("One"));
        assertNull(text("Two"));
        // After 5500 ms the first banner has been replaced by the second, and after another 5500
        // ms the second has gone too.
        later(5500);
        assertNotNull(text("Two"));
        later(5500);
        assertNull(text("Two"));
        runUntil("two shows", () -> events().stream().filter(e -> e.startsWith("notification_did_show")).count() == 2);
    }

    @Test
    public void metricsRecordShownClickedAndUpdated() throws Exception {
        launch();
        GSKiipSupport.unlockAchievement("first_win");
        runUntil("the banner", () -> text("Unlocked first_win") != null);
        ((android.view.View) text("Unlocked first_win").getParent()).performClick();
        later(400);
        List<String> logged = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GSMetrics")) {
            logged.add(item.msg);
        }
        // These are exactly the three GSMetrics lines, in order: the update is logged before the
        // shown and clicked ads.
        assertEquals(List.of("kiip: achievement updated: first_win", "kiip: ad shown", "kiip: ad clicked"), logged);
    }

}
