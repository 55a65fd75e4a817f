package com.example.pregen.terrain;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide locks that let only one thread at a time lay out a structure whose layout code is
 * not thread-safe.
 */
public final class WorldgenLocks {
    private static final Logger LOGGER = LoggerFactory.getLogger("ultrafastpregen");

    public static final ReentrantLock END_CITY_LAYOUT = new ReentrantLock();
    public static final ReentrantLock NETHER_FORTRESS_LAYOUT = new ReentrantLock();

    private WorldgenLocks() { }

    /**
     * Runs the layout holding the lock, and frees the lock however the layout ends. Returns false,
     * running nothing, when this thread already holds it: that is the layout itself calling back in.
     */
    public static boolean runLocked(ReentrantLock lock, String waitingFor, Runnable layout) {
        if (lock.isHeldByCurrentThread()) return false;
        try {
            if (!lock.tryLock(10, TimeUnit.SECONDS)) {
                LOGGER.info("Waiting for {} to finish", waitingFor);
                lock.lock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            lock.lock();
        }
        try {
            layout.run();
        } finally {
            lock.unlock();
        }
        return true;
    }
}
