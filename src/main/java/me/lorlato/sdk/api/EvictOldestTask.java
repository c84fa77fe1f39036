package me.lorlato.sdk.api;

final class EvictOldestTask implements Runnable {

    private EntryCache cache;

    EvictOldestTask(EntryCache cache) {
        this.cache = cache;
    }

    @Override
    public final void run() {
        // The oldest key is removed from keys and its entry from entries together, so both stay in
        // step.
        if ( !this.cache.keys.isEmpty() ) {
            this.cache.entries.remove(
                    this.cache.keys.removeFirst());
        }
        // Runs on an empty queue too, so processing always continues.
        this.cache.processNext();
    }
}
