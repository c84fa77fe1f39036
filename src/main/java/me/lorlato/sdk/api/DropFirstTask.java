package me.lorlato.sdk.api;

final class DropFirstTask implements Runnable {

    private ResourceQueue cache;

    DropFirstTask(ResourceQueue cache) {
        this.cache = cache;
    }

    @Override
    public final void run() {
        // Only the first key is removed; entries still holds its value.
        if ( !cache.pendingIds.isEmpty() ) {
            cache.pendingIds.removeFirst();
        }
        // Always called, so the cache goes on to its next task.
        cache.showNext();
    }
}
