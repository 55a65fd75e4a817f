// Stand-in for Minecraft's EntityType (plain behaviour, not the real game).
package net.minecraft.world.entity;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;

public final class EntityType {
    private EntityType() {
    }

    /** One entity per saved entity (its passengers stay inside its NBT). */
    public static Stream<Entity> loadEntitiesRecursive(List<TagValueInput> inputs, Level level, EntitySpawnReason reason) {
        // The game also streams each passenger as an entity and drops saves it cannot load.
        return inputs.stream().map(input -> new Entity(level, input.tag().copy()));
    }
}
