// Stand-in for Minecraft's PersistentEntitySectionManager (plain behaviour, not the real game).
package net.minecraft.world.level.entity;

import com.example.pregen.mixin.PersistentEntitySectionManagerAccessor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A level's entities: those added, and the storage they are saved to. */
public class PersistentEntitySectionManager<T> implements PersistentEntitySectionManagerAccessor {
    private final EntityPersistentStorage<T> permanentStorage;
    private final List<T> entities = new CopyOnWriteArrayList<>();

    public PersistentEntitySectionManager(EntityPersistentStorage<T> permanentStorage) {
        this.permanentStorage = permanentStorage;
    }

    /**
     * This is always true, even for an entity added twice; Minecraft's returns false for a UUID it
     * already has.
     */
    public boolean addNewEntity(T entity) {
        return entities.add(entity);
    }

    @Override
    public EntityPersistentStorage<?> pregen$getPermanentStorage() {
        return permanentStorage;
    }
}
