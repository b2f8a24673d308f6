package lex.mexicomusic.biz;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct ids, for example request codes of PendingIntents that must not replace one
 * another. Safe to call from any thread.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * @return an id not returned before in this process.
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
