// Stand-in for Minecraft's NoiseRouter (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen;

/** The density functions a NoiseChunk samples: the final density and the two ore vein functions. */
public record NoiseRouter(DensityFunction finalDensity, DensityFunction veinToggle, DensityFunction veinRidged) {
    /**
     * Maps only these three functions; Minecraft's router has more, such as veinGap and the
     * climate noises.
     */
    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(finalDensity.mapAll(visitor), veinToggle.mapAll(visitor), veinRidged.mapAll(visitor));
    }
}
