/*
 * Applies the response of a session start to the manager's state and then hands control on to
 * reward fetching. onSuccess stores the session token, rebuilds the achievement and leaderboard
 * maps, and reconciles the cached notification layout with the notification id the server sent,
 * deleting it or refetching it as needed. Both success and error clear the manager's start-pending
 * flag, so the next start can run.
 */
package me.lorlato.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import me.lorlato.sdk.api.SessionClient;
import me.lorlato.sdk.cache.AssetStore;
import me.lorlato.sdk.ui.NotificationView;

final class SessionRequestCallback extends SessionClient.Callback {

    private KPManager manager;
    private KPManager.KPRequestListener listener;

    SessionRequestCallback(KPManager manager, KPManager.KPRequestListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(JSONObject json) {
        // isNull is true for a missing key as well as a JSON null, so a response without a token
        // clears the stored one.
        manager.session.sessionToken = json.isNull("session_token") ?
                null : json.optString("session_token");

        JSONArray achievements = json.optJSONArray("achievements");
        // A missing array keeps the old map; a present one, even empty, replaces it entirely, so
        // "achievements": [] leaves the map empty.
        if (achievements != null) {
            manager.achievements.clear();
            for (int i = 0; i < achievements.length(); i++) {
                Achievement a = new Achievement(achievements.optJSONObject(i));
                // Entries are keyed by id, so a later entry with the same id replaces an earlier
                // one.
                manager.achievements.put(a.identifier, a);
            }
        }

        JSONArray leaderboards = json.optJSONArray("leaderboards");
        if (leaderboards != null) {
            manager.leaderboards.clear();
            for (int i = 0; i < leaderboards.length(); i++) {
                Leaderboard l = new Leaderboard(leaderboards.optJSONObject(i));
                manager.leaderboards.put(l.identifier, l);
            }
        }

        String currentIdentifier = json.optString("notification_id");
        // With no notification id, the cached layout and background are dropped, and a view that
        // still holds a notification id is swapped for a fresh one bound to the manager's activity
        // and handler.
        if (json.isNull("notification_id")) {
            AssetStore store = AssetStore.getInstance();
            store.delete("notification_layout.json");
            store.delete("notification_bg.png");

            NotificationView notificationView = manager.viewController.getNotificationView();
            if (notificationView.notificationId != null) {
                manager.viewController.rebindNotificationView(manager.activity, manager.handler);
            }
        } else if (currentIdentifier != null) {
            String cachedNotification =
                    AssetStore.getInstance().readString("notification_layout.json");
            // With no cached layout yet, the layout is fetched for the first time.
            if (cachedNotification == null) {
                KPManager.fetchNotificationLayout(manager);
            } else {
                try {
                    // A cached layout that does not parse is left in place and no fetch starts.
                    JSONObject jsonObject = new JSONObject(cachedNotification);
                    String cachedIdentifier = jsonObject.optString("id");
                    // A changed id, say a cached a against a current b, triggers a refetch; the
                    // same id keeps the cache.
                    if (!currentIdentifier.equals(cachedIdentifier)) {
                        KPManager.fetchNotificationLayout(manager);
                    }
                } catch (JSONException ignored) {

                }
            }
        }

        // The start is over, so a later startSession runs again. Rewards are fetched only while no
        // overlay is showing; otherwise the listener finishes right away.
        KPManager.clearStartPending(manager);
        if (!manager.viewController.isBusy()) {
            KPManager.fetchRewards(manager, json, listener);
        } else if (listener != null) {
            listener.onFinished(manager, null);
        }
    }

    @Override
    public final void onError(SessionClient.Response<JSONObject> response) {
        if (listener != null) {
            listener.onError(response.getCode(), response.getBody().optString("message"));
        }
        // A failed start is over as well, after the listener has been told.
        KPManager.clearStartPending(manager);
    }
}
