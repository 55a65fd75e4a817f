// Stand-in for Minecraft's EntityStorage (plain behaviour, not the real game).
package net.minecraft.world.level.chunk.storage;

import com.example.pregen.mixin.EntityStorageAccessor;
import java.io.IOException;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityPersistentStorage;

/** A level's entity chunks, kept in the entities/ region folder. */
public class EntityStorage implements EntityPersistentStorage<Entity>, EntityStorageAccessor, AutoCloseable {
    private final SimpleRegionStorage simpleRegionStorage;

    /**
     * Entities are never loaded or stored here, unlike Minecraft's EntityStorage.
     */
    public EntityStorage(SimpleRegionStorage simpleRegionStorage) {
        this.simpleRegionStorage = simpleRegionStorage;
    }

    @Override
    public void close() throws IOException {
        simpleRegionStorage.close();
    }

    @Override
    public SimpleRegionStorage pregen$getSimpleRegionStorage() {
        return simpleRegionStorage;
    }
}
