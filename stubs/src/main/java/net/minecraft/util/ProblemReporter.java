// Stand-in for Minecraft's ProblemReporter (plain behaviour, not the real game).
package net.minecraft.util;

import org.slf4j.Logger;

/** Where load problems go; the stand-in's loaders report none. */
public interface ProblemReporter {
    /** Names the thing being loaded, e.g. a chunk. */
    interface PathElement {
        String get();
    }

    /** Collects the problems of one load, for the log. */
    final class ScopedCollector implements ProblemReporter, AutoCloseable {
        public ScopedCollector(PathElement path, Logger logger) {
        }

        /**
         * Does nothing here; the game's collector logs the problems it gathered when it is closed.
         */
        @Override
        public void close() {
        }
    }
}
