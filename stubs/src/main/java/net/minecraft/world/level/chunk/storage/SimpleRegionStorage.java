// Stand-in for Minecraft's SimpleRegionStorage (plain behaviour, not the real game).
package net.minecraft.world.level.chunk.storage;

import com.example.pregen.mixin.SimpleRegionStorageAccessor;
import java.io.IOException;
import java.nio.file.Path;

/** Chunk NBT of one region folder, read and written by its IO worker. */
public class SimpleRegionStorage implements SimpleRegionStorageAccessor, AutoCloseable {
    private final IOWorker worker;

    /**
     * Unlike Minecraft's, no DataFixer upgrades older chunk NBT.
     */
    public SimpleRegionStorage(Path folder) {
        this.worker = new IOWorker(folder);
    }

    @Override
    public void close() throws IOException {
        worker.close();
    }

    @Override
    public IOWorker pregen$getWorker() {
        return worker;
    }
}
