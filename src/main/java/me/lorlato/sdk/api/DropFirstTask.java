package me.lorlato.sdk.api;

final class DropFirstTask implements Runnable {

    private ResourceQueue cache;

    DropFirstTask(ResourceQueue cache) {
        this.cache = cache;
    }

    @Override
    public final void run() {
        // Only the first id is removed; pendingViews still holds its reward.
        if ( !cache.pendingIds.isEmpty() ) {
            cache.pendingIds.removeFirst();
        }
        // Always called, so the queue goes on to its next reward.
        cache.showNext();
    }
}
