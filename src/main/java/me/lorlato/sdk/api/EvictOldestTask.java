package me.lorlato.sdk.api;

final class EvictOldestTask implements Runnable {

    private ResourceQueue cache;

    EvictOldestTask(ResourceQueue cache) {
        this.cache = cache;
    }

    @Override
    public final void run() {
        // The oldest id is removed from pendingIds and its reward from pendingViews together, so
        // both stay in step.
        if ( !this.cache.pendingIds.isEmpty() ) {
            this.cache.pendingViews.remove(
                    this.cache.pendingIds.removeFirst());
        }
        // Runs on an empty queue too, so processing always continues.
        this.cache.showNext();
    }
}
