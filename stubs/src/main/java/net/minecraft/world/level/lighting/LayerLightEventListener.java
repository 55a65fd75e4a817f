// Stand-in for Minecraft's LayerLightEventListener (plain behaviour, not the real game).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    DataLayer getDataLayerData(SectionPos pos);

    int getLightValue(BlockPos pos);
}
