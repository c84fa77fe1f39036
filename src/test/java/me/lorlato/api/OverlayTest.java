package me.lorlato.api;

import static me.lorlato.api.TestApp.awaitEvent;
import static me.lorlato.api.TestApp.events;
import static me.lorlato.api.TestApp.launch;
import static me.lorlato.api.TestApp.later;
import static me.lorlato.api.TestApp.onScreen;
import static me.lorlato.api.TestApp.runUntil;
import static me.lorlato.api.TestApp.sent;
import static me.lorlato.api.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welbelia.player.kiip.GSKiipSupport;

import me.lorlato.sdk.web.KiipWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The fullscreen reward page over the game. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    @After
    public void awaitRequests() throws Exception {
        TestApp.awaitRequests();
    }

    private static KiipWebView page() {
        // Null when no reward page is on screen, which is how the tests detect that the overlay
        // has closed.
        return onScreen(KiipWebView.class).isEmpty() ? null : onScreen(KiipWebView.class).get(0);
    }

    /** Shows a reward fullscreen, as a reward whose position is fullscreen opens. */
    private static ShadowWebView openFullscreen(String extra) throws Exception {
        KPManager manager = launch();
        KPManager.fetchRewards(manager, new JSONObject("{\"reward\":{\"id\":\"full\",\"title\":\"Full\","
                + "\"url\":\"" + TestApp.server.url() + "/reward/full\",\"position\":\"fullscreen\"" + extra + "}}"), null);
        runUntil("the page", () -> page() != null);
        return shadowOf(page());
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static String gameState() {
        // The content's first child is the TextView the player activity set as its whole content.
        ViewGroup content = TestApp.app.get().findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void tappingTheBannerOpensTheRewardPageUntilItClosesItself() throws Exception {
        launch();
        GSKiipSupport.unlockAchievement("first_win");
        // unlockAchievement shows a banner titled "Unlocked " followed by the achievement name.
        runUntil("the banner", () -> text("Unlocked first_win") != null);
        ((View) text("Unlocked first_win").getParent()).performClick();
        later(400);
        assertNotNull(page());
        assertEquals("Game paused", gameState());
        awaitEvent("fullscreen_will_show");
        // The reward records the banner as clicked when it hides opened, so the
        // fullscreen_will_show event carries clicked=true.
        assertTrue(sent("/event/save").stream().anyMatch(e -> e.params.get("type").equals("fullscreen_will_show")
                && e.params.get("clicked").equals("true")));
        ShadowWebView web = shadowOf(page());
        assertTrue(web.getLastLoadedUrl().contains("/reward/reward-"));
        String url = web.getLastLoadedUrl();
        // Reporting the page as finished is what saves fullscreen_did_show and makes the page
        // visible.
        web.getWebViewClient().onPageFinished(page(), url);
        awaitEvent("fullscreen_did_show");
        assertEquals(View.VISIBLE, page().getVisibility());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(page(), "kiip://destroyview?content=coins"));
        assertEquals(null, page());
        assertEquals("Game running", gameState());
    }

    @Test
    public void theCloseButtonCancelsAndTheBackKeyCloses() throws Exception {
        openFullscreen(",\"loading_message\":\"One moment\"");
        // A reward's loading_message replaces the default loading text.
        assertNotNull(text("One moment"));
        ImageButton close = onScreen(ImageButton.class).get(0);
        // The close button stays hidden at first and appears only once 4000 ms have passed.
        assertEquals(View.GONE, close.getVisibility());
        later(4000);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // Closing through the button saves fullscreen_canceled, not a dismiss event.
        awaitEvent("fullscreen_canceled");
        assertEquals(null, page());
        assertEquals("Game running", gameState());

        KPManager.fetchRewards(KPManager.getInstance(), new JSONObject("{\"reward\":{\"title\":\"Again\","
                + "\"url\":\"" + TestApp.server.url() + "/reward/again\",\"position\":\"fullscreen\"}}"), null);
        runUntil("the second page", () -> page() != null);
        assertEquals("Game paused", gameState());
        // The back key, as the window hands it to the page's key listener.
        Object listeners = field(View.class, "mListenerInfo").get(page());
        View.OnKeyListener keys = (View.OnKeyListener) field(listeners.getClass(), "mOnKeyListener").get(listeners);
        // One press, down then up, goes back one page and leaves the overlay open.
        shadowOf(page()).pushEntryToHistory(TestApp.server.url() + "/reward/again");
        shadowOf(page()).pushEntryToHistory(TestApp.server.url() + "/reward/next");
        assertTrue(keys.onKey(page(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(keys.onKey(page(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertNotNull(page());
        assertEquals(1, shadowOf(page()).getGoBackInvocations());
        // With the overlay still open, a further press closes the page and resumes the game.
        assertTrue(keys.onKey(page(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(null, page());
        assertEquals("Game running", gameState());
    }

    @Test
    public void aPageThatDoesNotLoadShowsTheErrorDialog() throws Exception {
        ShadowWebView web = openFullscreen("");
        // Without a loading_message, the default loading text is shown.
        assertNotNull(text("loading your kiip reward"));
        // 30000 ms without onPageFinished brings up the error dialog and saves
        // fullscreen_timed_out.
        later(30000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        awaitEvent("fullscreen_timed_out");
        String url = web.getLastLoadedUrl();
        // Loading another URL first proves that the negative button reloads the reward's own URL.
        page().loadUrl("about:blank");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        later(0);
        assertEquals(url, web.getLastLoadedUrl());
        // The retried load times out again after another 30000 ms, giving a second timed-out
        // event.
        later(30000);
        assertTrue(dialog.isShowing());
        runUntil("the second time-out", () -> events().stream().filter(e -> e.startsWith("fullscreen_timed_out")).count() == 2);
        // The positive button gives up and closes the overlay.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(10);
        assertEquals(null, page());
        assertEquals("Game running", gameState());
        // The page never reported finishing, so no fullscreen_did_show may have been saved.
        assertFalse(events().stream().anyMatch(e -> e.startsWith("fullscreen_did_show")));
    }
}
