// Stand-in for Minecraft's NormalNoise (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen.synth;

public class NormalNoise {
    public record NoiseParameters(int firstOctave, double firstAmplitude, double... amplitudes) {
    }
}
