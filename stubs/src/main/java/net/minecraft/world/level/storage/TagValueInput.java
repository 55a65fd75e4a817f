// Stand-in for Minecraft's TagValueInput (plain behaviour, not the real game).
package net.minecraft.world.level.storage;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** One saved object's NBT, read with a problem reporter. */
public record TagValueInput(ProblemReporter problems, CompoundTag tag) {
    /**
     * Ignores registries, which Minecraft's inputs use to decode registry references.
     */
    public static List<TagValueInput> create(ProblemReporter problems, RegistryAccess registries, List<CompoundTag> tags) {
        List<TagValueInput> inputs = new ArrayList<>(tags.size());
        for (CompoundTag tag : tags) inputs.add(new TagValueInput(problems, tag));
        return inputs;
    }
}
