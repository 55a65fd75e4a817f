package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class WorldgenLocksTest {
    @Test
    void freeAgainAfterALayoutThatThrows() {
        assertThrows(IllegalStateException.class, () -> WorldgenLocks.runLocked(WorldgenLocks.END_CITY_LAYOUT,
                "a layout", () -> { throw new IllegalStateException("layout failed"); }));
        assertFalse(WorldgenLocks.END_CITY_LAYOUT.isLocked());
        // Another thread lays out next without waiting.
        assertTrue(CompletableFuture.supplyAsync(() -> WorldgenLocks.runLocked(WorldgenLocks.END_CITY_LAYOUT,
                "a layout", () -> { })).join());
    }
}
