package me.lorlato.sdk.api;

final class EvictOldestTask implements Runnable {

    private ResourceQueue cache;

    EvictOldestTask(ResourceQueue cache) {
        this.cache = cache;
    }

    @Override
    public final void run() {
        // The oldest key is removed from keys and its entry from entries together, so both stay in
        // step.
        if ( !this.cache.pendingIds.isEmpty() ) {
            this.cache.pendingViews.remove(
                    this.cache.pendingIds.removeFirst());
        }
        // Runs on an empty queue too, so processing always continues.
        this.cache.showNext();
    }
}
