package com.example.pregen.terrain;

import com.example.pregen.PreGenMod;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide locks that let only one thread at a time lay out a structure whose layout code is
 * not thread-safe.
 */
public final class WorldgenLocks {
    public static final ReentrantLock END_CITY_LAYOUT = new ReentrantLock();
    public static final ReentrantLock NETHER_FORTRESS_LAYOUT = new ReentrantLock();

    private WorldgenLocks() { }

    /** Takes the lock, saying in the log what this thread waits for when that takes long. */
    public static void acquire(ReentrantLock lock, String waitingFor) {
        try {
            if (lock.tryLock(10, TimeUnit.SECONDS)) return;
            PreGenMod.LOGGER.info("[PreGen] Waiting for {} to finish", waitingFor);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        lock.lock();
    }

    public static void release(ReentrantLock lock) {
        lock.unlock();
    }
}
