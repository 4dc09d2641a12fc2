/*
 * Names each pool thread "DeviceHelper #n", numbered from 1 in creation order.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class DeviceThreadFactory implements ThreadFactory {

    private final AtomicInteger counter;

    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement keeps the numbers unique even when threads are created concurrently.
        return new Thread(runnable, "DeviceHelper #" + counter.getAndIncrement());
    }

    DeviceThreadFactory() {
        counter = new AtomicInteger(1);
    }
}
