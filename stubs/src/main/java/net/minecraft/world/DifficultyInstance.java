// Stand-in for Minecraft's DifficultyInstance (plain behaviour, not the real game).
package net.minecraft.world;

/** The local difficulty at a place: the values it is made from, kept as given. */
public class DifficultyInstance {
    private final Difficulty base;
    private final long levelTime;
    private final long chunkInhabitedTime;
    private final float moonBrightness;

    /**
     * Only stores the inputs; the game computes the effective difficulty from them in the
     * constructor.
     */
    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.levelTime = levelTime;
        this.chunkInhabitedTime = chunkInhabitedTime;
        this.moonBrightness = moonBrightness;
    }
}
