// Stand-in for Minecraft's RandomState (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final NoiseRouter router;
    /**
     * Not built from the router's climate functions, unlike Minecraft's sampler.
     */
    private final Climate.Sampler sampler = new Climate.Sampler();

    public RandomState(NoiseRouter router) {
        this.router = router;
    }

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
