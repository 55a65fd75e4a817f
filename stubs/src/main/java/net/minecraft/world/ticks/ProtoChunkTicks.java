// Stand-in for Minecraft's ProtoChunkTicks (plain behaviour, not the real game).
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

/** The ticks scheduled in a chunk that is still generating. */
public final class ProtoChunkTicks<T> {
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();

    public void schedule(ScheduledTick<T> tick) {
        ticks.add(tick);
    }
}
