/*
 * Stand-in for the host platform's thread pools: a task runs at once on the calling thread, so it
 * keeps the caller's request context. A task whose tag is already running is not started again.
 */
package kd.bos.threads;

import java.util.HashSet;
import java.util.Set;

public class ThreadPools {
    private static final Set<String> RUNNING = new HashSet<>();

    public static void executeOnceIncludeRequestContext(String tag, Runnable task) {
        synchronized (RUNNING) {
            if (!RUNNING.add(tag)) {
                return;
            }
        }
        try {
            task.run();
        } finally {
            synchronized (RUNNING) {
                RUNNING.remove(tag);
            }
        }
    }
}
