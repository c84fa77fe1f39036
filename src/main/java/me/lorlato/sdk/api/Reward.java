package me.lorlato.sdk.api;

import android.graphics.drawable.Drawable;

import java.util.Locale;

import me.lorlato.api.KPManager;
import me.lorlato.api.KPResource;

import org.json.JSONObject;

/**
 * A reward from a server reply: the resource it shows, its page, and the times and click that its
 * events report.
 */
public final class Reward {

    private final String id;
    private final String url;
    private final long duration;
    private final String loadingMessage;

    private KPResource resource;
    private long notificationTime;
    private long fullscreenTime;
    private boolean clicked;

    /**
     * Without a duration the notification hides after 5 s; without a position it shows at the top.
     */
    public Reward(JSONObject json, Drawable image) {
        id = json.optString("id");
        url = json.optString("url");
        // A missing duration is 5000 ms.
        duration = json.optLong("duration", 5000L);
        // An absent or JSON null loading_message is kept as null.
        loadingMessage = json.isNull("loading_message") ? null : json.optString("loading_message");
        // Position names are upper-cased into KPPosition constants, so "notification_top_center"
        // becomes NOTIFICATION_TOP_CENTER. Locale.US keeps "i" as "I" in every locale. An unknown
        // name makes valueOf throw IllegalArgumentException.
        String position = json.optString("position", "notification_top_center");
        resource = new KPResource(json.optString("title"), json.optString("message"), image,
                KPManager.KPPosition.valueOf(position.toUpperCase(Locale.US)));
    }

    /** The server's id of this reward. */
    public final String getId() {
        return id;
    }

    /** Gives the resource its queue id, by which the queue finds this reward again. */
    public final void setId(int queueId) {
        // This sets the resource's queue id. getId still returns the server's id.
        resource.setId(queueId);
    }

    public final KPResource getResource() {
        return resource;
    }

    public final void setResource(KPResource resource) {
        // A later setId applies to the resource set here.
        this.resource = resource;
    }

    public final String getUrl() {
        return url;
    }

    public final long getDuration() {
        return duration;
    }

    public final String getLoadingMessage() {
        return loadingMessage;
    }

    public final long getNotificationTime() {
        return notificationTime;
    }

    public final void setNotificationTime(long notificationTime) {
        this.notificationTime = notificationTime;
    }

    public final long getFullscreenTime() {
        return fullscreenTime;
    }

    public final void reportLoadTime(long loadTime) {
        // The load time is kept as the fullscreen time that getFullscreenTime returns.
        this.fullscreenTime = loadTime;
    }

    public final boolean isClicked() {
        return clicked;
    }

    public final void setClicked(boolean clicked) {
        this.clicked = clicked;
    }
}
