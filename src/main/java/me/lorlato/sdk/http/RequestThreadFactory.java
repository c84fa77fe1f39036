package me.lorlato.sdk.http;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the request pool's threads in the order they are made.
 */
final class RequestThreadFactory implements ThreadFactory {

    /**
     * Numbering starts at 1 and is atomic, so threads made at once still get distinct names:
     * "Request #1", "Request #2".
     */
    private final AtomicInteger count = new AtomicInteger(1);

    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "Request #" + count.getAndIncrement());
    }
}
