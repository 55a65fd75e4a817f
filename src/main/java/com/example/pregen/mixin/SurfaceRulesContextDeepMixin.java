/*
 * Lets DeepSurface reach private state of the surface rule context through the RulesContext
 * interface: the surface system, chunk, generation context, current block Y and the minimum
 * surface level. pregen$atHeight moves the context to a new Y from outside. pregen$setDeepColumns
 * attaches a Columns object. Its column method then runs after every updateXZ, with the block X
 * and Z passed to that call.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Deep-surface context accessors (see {@link DeepSurface.RulesContext}).
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$Context", priority = 1500)
public abstract class SurfaceRulesContextDeepMixin implements DeepSurface.RulesContext {

    @Shadow
    @Final
    private SurfaceSystem system;
    @Shadow
    @Final
    private ChunkAccess chunk;
    @Shadow
    @Final
    private WorldGenerationContext context;
    @Shadow
    private int blockY;
    @Shadow
    private long lastUpdateY;
    /**
     * Stays null until pregen$setDeepColumns is called, so the updateXZ hook does nothing by
     * default.
     */
    @Unique
    private DeepSurface.Columns pregen$deepColumns;

    @Shadow
    protected abstract int getMinSurfaceLevel();

    @Override
    public int pregen$minSurfaceLevel() {
        return getMinSurfaceLevel();
    }

    @Override
    public int pregen$blockY() {
        return blockY;
    }

    /**
     * Sets the height without going through updateY. Only blockY and the lastUpdateY counter
     * change here.
     */
    @Override
    public void pregen$atHeight(int y) {
        // Bumping lastUpdateY marks the context as moved to a new height.
        lastUpdateY += 1;
        blockY = y;
    }

    @Override
    public ChunkAccess pregen$chunk() {
        return chunk;
    }

    @Override
    public WorldGenerationContext pregen$generationContext() {
        return context;
    }

    @Override
    public SurfaceSystem pregen$system() {
        return system;
    }

    @Override
    public void pregen$setDeepColumns(DeepSurface.Columns columns) {
        pregen$deepColumns = columns;
    }

    /**
     * With require = 0 the mixin still applies if updateXZ can't be matched. At TAIL the hook runs
     * after updateXZ's own body.
     */
    @Inject(method = "updateXZ", require = 0, at = @At("TAIL"))
    private void pregen$writeKnownRuns(int blockX, int blockZ, CallbackInfo callbackInfo) {
        DeepSurface.Columns columns = pregen$deepColumns;
        // Setting the columns back to null turns this hook off again.
        if (columns != null) {
            columns.column(blockX, blockZ);
        }
    }
}
