package me.lorlato.sdk.api;

final class DropFirstTask implements Runnable {

    private ResourceQueue queue;

    DropFirstTask(ResourceQueue queue) {
        this.queue = queue;
    }

    @Override
    public final void run() {
        // Only the first id is removed; pendingViews still holds its reward.
        if ( !queue.pendingIds.isEmpty() ) {
            queue.pendingIds.removeFirst();
        }
        // Always called, so the queue goes on to its next reward.
        queue.showNext();
    }
}
