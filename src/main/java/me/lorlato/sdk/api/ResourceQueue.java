package me.lorlato.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;

import me.lorlato.api.KPManager;
import me.lorlato.api.KPResource;
import me.lorlato.sdk.ui.NotificationView;
import me.lorlato.sdk.ui.RewardOverlay;

/**
 * The ResourceQueue class manages the presentation of multiple overlays to the player
 *
 */

public final class ResourceQueue implements NotificationView.NotificationListener,
        RewardOverlay.OverlayListener {

    public interface ViewListener {
        void onShown(Reward reward);

        void onHidden(Reward reward, boolean clicked);

        void onClicked(Reward reward);

        void onRewarded(Reward reward);

        void onDismissed(Reward reward);

        void onClosed(Reward reward);

        void onTimedOut(Reward reward);
    }

    private NotificationView  notificationView;
    private RewardOverlay     popupView;
    private boolean           busy       = false;
    private int               nextId     = 0;
    /**
     * pendingViews holds every registered reward by id. pendingIds is the display order, and its
     * head is the reward currently shown.
     */
    HashMap<Integer, Reward> pendingViews = new HashMap<Integer, Reward>();
    LinkedList<Integer>      pendingIds   = new LinkedList<Integer>();
    /**
     * resumeTask runs after a hide without a click, and hideTask after a dismiss.
     */
    private final Runnable    resumeTask = new DropFirstTask(this);
    private final Runnable    hideTask   = new EvictOldestTask(this);
    private ViewListener listener;

    /**
     * Creates an instance of the queue
     *
     * @param activity the current activity
     * @param handler  a handler to process runnables
     * @param listener a listener to process finished and cancelled events
     */
    public ResourceQueue(Activity activity, Handler handler, ViewListener listener) {
        this.listener = listener;
        init(activity, handler);
    }

    /**
     * Initializes the RewardOverlay and NotificationView
     *
     * @param activity the current activity
     * @param handler  a handler to process runnables
     */
    public final void init(Activity activity, Handler handler) {
        this.notificationView =
                new NotificationView(activity, handler, this);
        this.popupView = new RewardOverlay(activity, handler, this);
    }

    /** Resets the View Queue */
    public final void reset() {
        // Clearing busy lets the next push show a reward immediately.
        this.busy = false;
        this.notificationView.removeFromWindow();
        this.popupView.release();
    }

    /**
     * Resets the notification view with the new activity's context and handler.
     *
     * @param context the context of the activity
     * @param handler a handler to process runnables
     */
    public final void rebindNotificationView(Context context, Handler handler) {
        if (this.notificationView != null) {
            this.notificationView.removeFromWindow();
        }
        this.notificationView = new NotificationView(context, handler, this);
    }

    /**
     * Checks if an reward is being shown
     *
     * @return boolean whether or not the queue is busy
     */
    public final boolean isBusy() {
        return busy;
    }

    /**
     * Returns the notification view
     *
     * @return the notification view
     */
    public final NotificationView getNotificationView() {
        return this.notificationView;
    }

    /**
     * Registers a reward with the queue
     *
     * @return int unique id for the view added
     */
    public final int register(Reward reward) {
        // Ids start at 0 and grow by one per call, so they are unique within this queue.
        int id = nextId++;
        pendingViews.put(id, reward);
        reward.setId(id);
        return id;
    }

    /**
     * Adds the resource's id to the queue and shows the next reward in the queue
     *
     * @param resource the resource of the reward to show
     */
    public final boolean push(KPResource resource) {
        // Returns false only for an id that was never registered. A null resource or an id already
        // queued is ignored but still returns true.
        if (resource == null) {
            return true;
        } else if (pendingIds.contains(resource.getId())) {
            Log.e("RewardSdk", "View pushed is already in queue");
            return true;
        }

        Reward reward = pendingViews.get(resource.getId());
        if (reward == null) {
            Log.e("RewardSdk", "View pushed was null");
            return false;
        }
        reward.setResource(resource);
        pendingIds.add(resource.getId());
        showNext();
        return true;
    }

    /** Shows the next reward in the queue */
    public final void showNext() {
        // Only the head of the queue is shown, and only while nothing else is showing. busy is
        // cleared only by reset, a hide without a click, or a dismiss.
        if (pendingIds.size() > 0) {
            Reward nextReward = pendingViews.get(pendingIds.getFirst());
            if (!busy) {
                busy = true;

                // Both views receive the reward, and the position decides which one appears.
                // Notification positions use the notification view; every other position uses the
                // popup overlay.
                KPResource resource = nextReward.getResource();
                notificationView.setReward(nextReward);
                popupView.setReward(nextReward);
                if (resource.position == KPManager.KPPosition.NOTIFICATION_TOP_CENTER ||
                        resource.position == KPManager.KPPosition.NOTIFICATION_BOTTOM_CENTER) {
                    notificationView.show();
                } else {
                    popupView.show();
                }
            }
        }
    }

    @Override
    public final void onShow(Reward reward) {
        listener.onShown(reward);
    }

    @Override
    public final void onClick() {
        this.notificationView.hide(true);
    }

    @Override
    public final void onHide(Reward reward, boolean clicked) {
        listener.onHidden(reward, clicked);
        // A hide without a click frees the queue. A clicked hide shows the popup for the same
        // reward next, so busy stays true.
        if (!clicked) {
            this.busy = false;
            if (resumeTask != null) {
                resumeTask.run();
            }
        } else {
            this.popupView.show();
        }
    }

    @Override
    public final void onClicked(Reward reward) {
        listener.onClicked(reward);
    }

    @Override
    public final void onLoaded(Reward reward) {
        listener.onRewarded(reward);
    }

    @Override
    public final void onDismiss(Reward reward) {
        // busy is cleared before hideTask runs, so anything that task starts sees the queue as
        // free.
        this.busy = false;
        if (hideTask != null) {
            hideTask.run();
        }
        listener.onDismissed(reward);
    }

    @Override
    public final void onClose(Reward reward) {
        listener.onClosed(reward);
    }

    @Override
    public final void onError(Reward reward) {
        listener.onTimedOut(reward);
    }

}
