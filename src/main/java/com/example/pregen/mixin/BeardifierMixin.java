/*
 * Speeds up a Beardifier's fillArray during terrain generation by giving each noise cell only the
 * structure pieces that reach it. A head injection builds one CellBeards from the shadowed pieces,
 * junctions and affected box, then asks it for a Beardifier for the NoiseChunk's current cell.
 */
package com.example.pregen.mixin;

/**
 * While terrain is generated, a Beardifier fills a cell from only the structure pieces near that cell, as chosen
 * by {@link com.example.pregen.terrain.CellBeards}: with nothing when no piece is near, and the usual way when the
 * whole Beardifier is needed.
 */
@org.spongepowered.asm.mixin.Mixin(net.minecraft.world.level.levelgen.Beardifier.class)
public abstract class BeardifierMixin {

    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final
    protected java.util.List<net.minecraft.world.level.levelgen.Beardifier.Rigid> pieces;
    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final
    protected java.util.List<net.minecraft.world.level.levelgen.structure.pools.JigsawJunction> junctions;
    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final
    private net.minecraft.world.level.levelgen.structure.BoundingBox affectedBox;

    /**
     * Built on the first fast fill and reused for every later cell this Beardifier fills.
     */
    @org.spongepowered.asm.mixin.Unique
    private com.example.pregen.terrain.CellBeards pregen_cells;

    /**
     * With require = 0, the mixin still applies without error where no fillArray matches.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = "fillArray", at = @org.spongepowered.asm.mixin.injection.At("HEAD"),
            cancellable = true, require = 0)
    private void pregen_fillFromNearPieces(double[] output,
            net.minecraft.world.level.levelgen.DensityFunction.ContextProvider provider,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // A null affected box or disabled CellBeards leaves the vanilla fill untouched.
        if (affectedBox == null || !com.example.pregen.terrain.CellBeards.enabled) {
            return;
        }
        // Cell geometry is read only from a NoiseChunk provider, and the shortcut also needs an
        // active terrain context and worldgen compatibility allowing fast noise fill.
        if (!(provider instanceof net.minecraft.world.level.levelgen.NoiseChunk chunk)
                || !com.example.pregen.terrain.TerrainGenerationContext.isActive()
                || !com.example.pregen.WorldgenCompat.fastNoiseFillAllowed()) {
            return;
        }
        com.example.pregen.terrain.CellBeards cells = pregen_cells;
        if (cells == null) {
            cells = new com.example.pregen.terrain.CellBeards((net.minecraft.world.level.levelgen.Beardifier) (Object) this,
                    pieces, junctions, affectedBox);
            pregen_cells = cells;
        }
        com.example.pregen.mixin.NoiseChunkAccessor accessor = (com.example.pregen.mixin.NoiseChunkAccessor) chunk;
        net.minecraft.world.level.levelgen.Beardifier near = cells.forCell(accessor.pregen$getCellStartBlockX(),
                accessor.pregen$getCellStartBlockY(), accessor.pregen$getCellStartBlockZ(),
                accessor.pregen$getCellWidth(), accessor.pregen$getCellHeight());
        // Getting this same Beardifier back cancels nothing, so vanilla fillArray fills the whole
        // array.
        if (near == null) {
            // No piece reaches this cell.
            java.util.Arrays.fill(output, 0.0);
            ci.cancel();
        } else if (near != (Object) this) {
            // Only the pieces near this cell are asked.
            provider.fillAllDirectly(output, near);
            ci.cancel();
        }
    }
}
