package me.lorlato.sdk.api;

final class DropFirstTask implements Runnable {

    private EntryCache cache;

    DropFirstTask(EntryCache cache) {
        this.cache = cache;
    }

    @Override
    public final void run() {
        // Only the first key is removed; entries still holds its value.
        if ( !cache.keys.isEmpty() ) {
            cache.keys.removeFirst();
        }
        // Always called, so the cache goes on to its next task.
        cache.processNext();
    }
}
