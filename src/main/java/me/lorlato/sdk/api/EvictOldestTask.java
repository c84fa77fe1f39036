package me.lorlato.sdk.api;

final class EvictOldestTask implements Runnable {

    private ResourceQueue queue;

    EvictOldestTask(ResourceQueue queue) {
        this.queue = queue;
    }

    @Override
    public final void run() {
        // The oldest id is removed from pendingIds and its reward from pendingViews together, so
        // both stay in step.
        if ( !this.queue.pendingIds.isEmpty() ) {
            this.queue.pendingViews.remove(
                    this.queue.pendingIds.removeFirst());
        }
        // Runs on an empty queue too, so processing always continues.
        this.queue.showNext();
    }
}
