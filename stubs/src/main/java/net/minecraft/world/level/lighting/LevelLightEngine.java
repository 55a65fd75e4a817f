// Stand-in for Minecraft's LevelLightEngine (plain behaviour, not the real game).
package net.minecraft.world.level.lighting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;

/**
 * Light layers per section, queued from outside or computed at once: the plain world has no light-emitting
 * blocks and every non-air block stops sky light, so a chunk's sky light is 15 above each column's top block.
 */
public class LevelLightEngine {
    protected final LevelHeightAccessor levelHeightAccessor;
    private final LightChunkGetter chunks;
    private final boolean skyLight;
    private final Map<SectionPos, DataLayer> block = new ConcurrentHashMap<>();
    private final Map<SectionPos, DataLayer> sky = new ConcurrentHashMap<>();

    public LevelLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
        // blockLight is ignored and the block layer is always kept, where Minecraft creates no
        // block light engine when it is false.
        this.chunks = chunks;
        this.levelHeightAccessor = chunks.getLevel();
        this.skyLight = skyLight;
    }

    public int getMinLightSection() {
        return levelHeightAccessor.getMinSectionY() - 1;
    }

    public int getMaxLightSection() {
        return levelHeightAccessor.getMaxSectionY() + 2;
    }

    public int getLightSectionCount() {
        return getMaxLightSection() - getMinLightSection();
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        Map<SectionPos, DataLayer> layers = layer == LightLayer.SKY ? sky : block;
        return new LayerLightEventListener() {
            @Override
            public DataLayer getDataLayerData(SectionPos pos) {
                return layers.get(pos);
            }

            @Override
            public int getLightValue(BlockPos pos) {
                DataLayer data = layers.get(new SectionPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
                return data == null ? 0 : data.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
            }
        };
    }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        int skyValue = getLayerListener(LightLayer.SKY).getLightValue(pos) - skyDarken;
        return Math.max(getLayerListener(LightLayer.BLOCK).getLightValue(pos), skyValue);
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
        Map<SectionPos, DataLayer> layers = layer == LightLayer.SKY ? sky : block;
        // Stored at once, where Minecraft's queues the data until the next light update.
        if (data == null) layers.remove(pos);
        else layers.put(pos, data);
    }

    /** Empty and non-empty sections are found from the blocks when light is computed. */
    public void updateSectionStatus(SectionPos pos, boolean empty) {
    }

    /** Every chunk's light is kept and readable, so there is nothing to switch. */
    public void setLightEnabled(ChunkPos pos, boolean enabled) {
    }

    /** Layers are kept until replaced, so there is nothing to retain or release. */
    public void retainData(ChunkPos pos, boolean retain) {
    }

    /** Computes the chunk's sky light now; with no emitting blocks there is no block light to add. */
    public void propagateLightSources(ChunkPos pos) {
        if (!skyLight || !(chunks.getChunkForLighting(pos.x(), pos.z()) instanceof ChunkAccess chunk)) return;
        int[] top = new int[256];
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                int y = chunk.getMaxY();
                BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
                while (y >= chunk.getMinY() && chunk.getBlockState(at.set(x, y, z)).isAir()) y--;
                top[z << 4 | x] = y;
            }
        for (int section = getMinLightSection(); section < getMaxLightSection(); section++) {
            DataLayer layer = new DataLayer();
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++)
                        if ((section << 4) + y > top[z << 4 | x]) layer.set(x, y, z, 15);
            queueSectionData(LightLayer.SKY, SectionPos.of(pos, section), layer.isEmpty() ? null : layer);
        }
    }

    /** Light is computed when asked for, so no update is ever pending. */
    public int runLightUpdates() {
        return 0;
    }

    public boolean hasLightWork() {
        // Always false, where Minecraft's reports pending updates.
        return false;
    }
}
