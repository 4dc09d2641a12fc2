/*
 * Names each new pool thread with a fixed prefix and a counter that starts at 1, giving #1, #2 and
 * so on.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * Special thread factory for updater threads.
 * 
 */
class UpdaterThreadFactory implements ThreadFactory {

    private final AtomicInteger threadCount = new AtomicInteger(1);

    public Thread newThread(Runnable r) {
        return new Thread(r, "LocalStateUpdater #" + threadCount.getAndIncrement());
    }

}
