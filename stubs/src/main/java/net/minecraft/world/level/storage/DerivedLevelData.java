// Stand-in for Minecraft's DerivedLevelData (plain behaviour, not the real game).
package net.minecraft.world.level.storage;

/** The settings of an extra level, taken from the world's and the overworld's. */
public final class DerivedLevelData implements ServerLevelData {
    private final WorldData worldData;
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.worldData = worldData;
        this.wrapped = wrapped;
    }
}
