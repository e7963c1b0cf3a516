/*
 * Holds JSON message strings in a lock-free queue: post adds at the tail, poll removes the oldest
 * one or returns null when the queue is empty.
 */
package app.calvolia.muse;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Thread-safe FIFO queue of incoming messages. */
final class LetterDirector {
    private LetterDirector() {
    }

    private static final ConcurrentLinkedQueue<String> QUEUE = new ConcurrentLinkedQueue<>();

    static void post(String json) {
        QUEUE.add(json);
    }

    static String poll() {
        return QUEUE.poll();
    }
}
