/*
 * The app's start on this machine, where Robolectric stands in for Android: starts the stand-in
 * rewards service, launches GSPlayerActivity pointed at it, plays the game's part given in
 * -Dplay (achievement ids and board:score pairs) and runs the main looper for -Dseconds (20 by
 * default), printing the app's log. It asserts nothing.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.kiip.GSKiipSupport;

import java.time.Duration;

import me.lorlato.api.KPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        RewardsServer server = RewardsServer.start(0);
        System.setProperty("rewards.api.base", server.url());
        ActivityController<GSPlayerActivity> app = Robolectric.buildActivity(GSPlayerActivity.class).setup();
        runFor(3000);
        System.out.println("launch: session started: " + KPManager.getInstance().isAuthenticated());
        for (String move : System.getProperty("play", "").split("[\\s,]+")) {
            int colon = move.lastIndexOf(':');
            if (colon > 0) {
                GSKiipSupport.postScore(Double.parseDouble(move.substring(colon + 1)), move.substring(0, colon));
            } else if (!move.isEmpty()) {
                GSKiipSupport.unlockAchievement(move);
            }
        }
        runFor(Long.getLong("seconds", 20) * 1000);
        app.pause().stop().destroy();
        runFor(1000);
        server.stop();
    }

    /** Runs the main looper alongside the clock, so replies from the network are handled. */
    private static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
