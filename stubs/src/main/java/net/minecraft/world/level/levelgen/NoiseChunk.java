// Stand-in for Minecraft's NoiseChunk (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen;

import com.example.pregen.mixin.Cache2DMarker;
import com.example.pregen.mixin.CacheAllInCellAccessor;
import com.example.pregen.mixin.CacheOnceMarker;
import com.example.pregen.mixin.FlatCacheAccessor;
import com.example.pregen.mixin.NoiseChunkAccessor;
import com.example.pregen.mixin.NoiseInterpolatorAccessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.material.MaterialRuleList;

/**
 * Samples a chunk's final density (the router's final density plus the beardifier) cell by cell: the corners of
 * every interpolated function are filled slice by slice along X and interpolated inside a cell; cell caches hold
 * every block of the selected cell.
 */
public class NoiseChunk implements DensityFunction.ContextProvider, DensityFunction.FunctionContext, NoiseChunkAccessor {
    final int firstNoiseX;
    final int firstNoiseZ;
    private final int firstCellX;
    private final int firstCellZ;
    private final int cellWidth;
    private final int cellCountXZ;
    private final int cellHeight;
    private final int cellCountY;
    private final int cellNoiseMinY;
    private final List<NoiseInterpolator> interpolators = new ArrayList<>();
    private final List<CacheAllInCell> cellCaches = new ArrayList<>();
    private final Map<DensityFunction, DensityFunction> wrapped = new HashMap<>();
    private final DensityFunctions.BeardifierOrMarker beardifier;
    private final Blender blender;
    private final Aquifer aquifer;
    private final BlockStateFiller blockStateRule;
    private int cellStartBlockX;
    private int cellStartBlockY;
    private int cellStartBlockZ;
    private int inCellX;
    private int inCellY;
    private int inCellZ;
    private long interpolationCounter;
    private long arrayInterpolationCounter;
    private int arrayIndex;
    private boolean interpolating;
    private boolean fillingSlice;
    private boolean fillingCell;

    public NoiseChunk(int cellCountXZ, RandomState random, int firstNoiseX, int firstNoiseZ, NoiseSettings noise,
                      DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings settings,
                      Aquifer.FluidPicker fluidPicker, Blender blender) {
        this.cellWidth = noise.getCellWidth();
        this.cellHeight = noise.getCellHeight();
        this.cellCountXZ = cellCountXZ;
        this.cellCountY = Math.floorDiv(noise.height(), cellHeight);
        this.cellNoiseMinY = Math.floorDiv(noise.minY(), cellHeight);
        this.firstNoiseX = firstNoiseX;
        this.firstNoiseZ = firstNoiseZ;
        this.firstCellX = Math.floorDiv(QuartPos.toBlock(firstNoiseX), cellWidth);
        this.firstCellZ = Math.floorDiv(QuartPos.toBlock(firstNoiseZ), cellWidth);
        this.beardifier = beardifier;
        this.blender = blender;
        // Always a noise-based aquifer fed only the fluid picker. Minecraft builds a disabled
        // aquifer when the settings turn aquifers off.
        this.aquifer = new Aquifer.NoiseBasedAquifer(fluidPicker);
        NoiseRouter router = random.router().mapAll(this::wrap);
        DensityFunction density = DensityFunctions.cacheAllInCell(
                DensityFunctions.add(router.finalDensity(), DensityFunctions.BeardifierMarker.INSTANCE)).mapAll(this::wrap);
        // The rule list holds only the aquifer rule. Minecraft also adds the ore vein rule when
        // the settings enable veins.
        this.blockStateRule = new MaterialRuleList(new BlockStateFiller[] {
                context -> aquifer.computeSubstance(context, density.compute(context))});
    }

    public Aquifer aquifer() {
        return aquifer;
    }

    private DensityFunction wrap(DensityFunction function) {
        DensityFunction done = wrapped.get(function);
        if (done == null) {
            done = wrapNew(function);
            wrapped.put(function, done);
        }
        return done;
    }

    private DensityFunction wrapNew(DensityFunction function) {
        if (function instanceof DensityFunctions.Marker marker) {
            return switch (marker.type()) {
                case Interpolated -> new NoiseInterpolator(marker.wrapped());
                case FlatCache -> new FlatCache(marker.wrapped());
                case Cache2D -> new Cache2D(marker.wrapped());
                case CacheOnce -> new CacheOnce(marker.wrapped());
                case CacheAllInCell -> new CacheAllInCell(marker.wrapped());
            };
        }
        return function == DensityFunctions.BeardifierMarker.INSTANCE ? beardifier : function;
    }

    private BlockState getInterpolatedState() {
        return blockStateRule.calculate(this);
    }

    public void initializeForFirstCellX() {
        if (interpolating) throw new IllegalStateException("Interpolation already started");
        interpolating = true;
        interpolationCounter = 0;
        fillSlice(true, firstCellX);
    }

    public void advanceCellX(int cellX) {
        fillSlice(false, firstCellX + cellX + 1);
        cellStartBlockX = (firstCellX + cellX) * cellWidth;
    }

    /** Fills slice0 (first) or slice1 of every interpolator with the corner columns at the given cell X. */
    private void fillSlice(boolean first, int cellX) {
        fillingSlice = true;
        cellStartBlockX = cellX * cellWidth;
        inCellX = 0;
        inCellZ = 0;
        for (int z = 0; z <= cellCountXZ; z++) {
            cellStartBlockZ = (firstCellZ + z) * cellWidth;
            arrayInterpolationCounter++;
            for (NoiseInterpolator interpolator : interpolators) {
                interpolator.fillArray((first ? interpolator.slice0 : interpolator.slice1)[z], this);
            }
        }
        arrayInterpolationCounter++;
        fillingSlice = false;
    }

    public void selectCellYZ(int cellY, int cellZ) {
        for (NoiseInterpolator interpolator : interpolators) {
            interpolator.selectCellYZ(cellY, cellZ);
        }
        cellStartBlockY = (cellY + cellNoiseMinY) * cellHeight;
        cellStartBlockZ = (firstCellZ + cellZ) * cellWidth;
        arrayInterpolationCounter++;
        fillingCell = true;
        for (CacheAllInCell cache : cellCaches) {
            cache.noiseFiller.fillArray(cache.values, this);
        }
        fillingCell = false;
        arrayInterpolationCounter++;
    }

    public void updateForY(int blockY, double deltaY) {
        // deltaY is ignored, as deltaX is in updateForX. Minecraft hands each delta to every
        // interpolator, while this stub derives the fraction from inCellY inside
        // NoiseInterpolator.compute.
        inCellY = blockY - cellStartBlockY;
    }

    public void updateForX(int blockX, double deltaX) {
        inCellX = blockX - cellStartBlockX;
    }

    public void updateForZ(int blockZ, double deltaZ) {
        inCellZ = blockZ - cellStartBlockZ;
        interpolationCounter++;
    }

    public void swapSlices() {
        for (NoiseInterpolator interpolator : interpolators) {
            double[][] slice = interpolator.slice0;
            interpolator.slice0 = interpolator.slice1;
            interpolator.slice1 = slice;
        }
    }

    public void stopInterpolation() {
        if (!interpolating) throw new IllegalStateException("Interpolation not started");
        interpolating = false;
    }

    /** While filling a slice, index i is corner level i of the column; while filling a cell, block i of the cell. */
    @Override
    public DensityFunction.FunctionContext forIndex(int index) {
        if (fillingCell) {
            inCellZ = index % cellWidth;
            inCellX = index / cellWidth % cellWidth;
            inCellY = index / (cellWidth * cellWidth);
        } else {
            cellStartBlockY = (index + cellNoiseMinY) * cellHeight;
            inCellY = 0;
        }
        interpolationCounter++;
        arrayIndex = index;
        return this;
    }

    @Override
    public void fillAllDirectly(double[] values, DensityFunction function) {
        for (int i = 0; i < values.length; i++) {
            values[i] = function.compute(forIndex(i));
        }
    }

    @Override public int blockX() { return cellStartBlockX + inCellX; }
    @Override public int blockY() { return cellStartBlockY + inCellY; }
    @Override public int blockZ() { return cellStartBlockZ + inCellZ; }

    /** True while this chunk's own position is inside a selected cell. */
    private boolean inCell(DensityFunction.FunctionContext context) {
        return context == this && interpolating && !fillingSlice;
    }

    @Override public List<NoiseInterpolator> pregen$getInterpolators() { return interpolators; }
    @Override public List<?> pregen$getCellCaches() { return cellCaches; }
    @Override public BlockStateFiller pregen$getBlockStateRule() { return blockStateRule; }
    @Override public DensityFunctions.BeardifierOrMarker pregen$getBeardifier() { return beardifier; }
    @Override public Blender pregen$getBlender() { return blender; }
    @Override public int pregen$getCellWidth() { return cellWidth; }
    @Override public int pregen$getCellHeight() { return cellHeight; }
    @Override public int pregen$getCellCountXZ() { return cellCountXZ; }
    @Override public int pregen$getCellStartBlockX() { return cellStartBlockX; }
    @Override public int pregen$getCellStartBlockY() { return cellStartBlockY; }
    @Override public int pregen$getCellStartBlockZ() { return cellStartBlockZ; }
    @Override public long pregen$getInterpolationCounter() { return interpolationCounter; }
    @Override public void pregen$setInterpolationCounter(long counter) { interpolationCounter = counter; }
    @Override public long pregen$getArrayInterpolationCounter() { return arrayInterpolationCounter; }
    @Override public void pregen$setArrayInterpolationCounter(long counter) { arrayInterpolationCounter = counter; }
    @Override public DensityFunction pregen$wrap(DensityFunction function) { return wrap(function); }
    @Override public BlockState pregen$getInterpolatedState() { return getInterpolatedState(); }

    public interface BlockStateFiller {
        BlockState calculate(DensityFunction.FunctionContext context);
    }

    /** Interpolates its function between the 8 corners of the selected cell. */
    public class NoiseInterpolator implements DensityFunction, NoiseInterpolatorAccessor {
        private double[][] slice0;
        private double[][] slice1;
        private final DensityFunction noiseFiller;
        private double n000, n001, n010, n011, n100, n101, n110, n111;

        NoiseInterpolator(DensityFunction noiseFiller) {
            this.noiseFiller = noiseFiller;
            this.slice0 = new double[cellCountXZ + 1][cellCountY + 1];
            this.slice1 = new double[cellCountXZ + 1][cellCountY + 1];
            interpolators.add(this);
        }

        private void selectCellYZ(int y, int z) {
            n000 = slice0[z][y];
            n001 = slice0[z + 1][y];
            n010 = slice0[z][y + 1];
            n011 = slice0[z + 1][y + 1];
            n100 = slice1[z][y];
            n101 = slice1[z + 1][y];
            n110 = slice1[z][y + 1];
            n111 = slice1[z + 1][y + 1];
        }

        @Override
        public double compute(FunctionContext context) {
            // Minecraft throws IllegalStateException when this chunk samples an interpolator
            // outside the interpolation loop. Here it computes the wrapped function instead.
            if (!inCell(context)) return noiseFiller.compute(context);
            double dx = (double) inCellX / cellWidth, dy = (double) inCellY / cellHeight, dz = (double) inCellZ / cellWidth;
            return lerp(dz, lerp(dy, lerp(dx, n000, n100), lerp(dx, n010, n110)),
                    lerp(dy, lerp(dx, n001, n101), lerp(dx, n011, n111)));
        }

        private static double lerp(double t, double a, double b) {
            return a + t * (b - a);
        }

        /** While a slice is filled the corners come from the function itself; otherwise each index is interpolated. */
        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            if (fillingSlice || provider != NoiseChunk.this) noiseFiller.fillArray(values, provider);
            else provider.fillAllDirectly(values, this);
        }

        @Override public double minValue() { return noiseFiller.minValue(); }
        @Override public double maxValue() { return noiseFiller.maxValue(); }
        @Override public double[][] pregen$getSlice0() { return slice0; }
        @Override public double[][] pregen$getSlice1() { return slice1; }
        @Override public DensityFunction pregen$getNoiseFiller() { return noiseFiller; }
        @Override public void pregen$selectCellYZ(int y, int z) { selectCellYZ(y, z); }
    }

    /** A cache that computes through; the subclasses name the cache kinds a router marks. */
    abstract class Cache implements DensityFunction {
        final DensityFunction noiseFiller;

        Cache(DensityFunction noiseFiller) {
            this.noiseFiller = noiseFiller;
        }

        /**
         * Minecraft's FlatCache keeps one value per quart column of the chunk, Cache2D the last
         * column's value and CacheOnce the value for the current counter. Here all three compute
         * on every call.
         */
        @Override public double compute(FunctionContext context) { return noiseFiller.compute(context); }
        @Override public double minValue() { return noiseFiller.minValue(); }
        @Override public double maxValue() { return noiseFiller.maxValue(); }
    }

    class FlatCache extends Cache implements FlatCacheAccessor {
        FlatCache(DensityFunction noiseFiller) { super(noiseFiller); }
    }

    class Cache2D extends Cache implements Cache2DMarker {
        Cache2D(DensityFunction noiseFiller) { super(noiseFiller); }
    }

    class CacheOnce extends Cache implements CacheOnceMarker {
        CacheOnce(DensityFunction noiseFiller) { super(noiseFiller); }
    }

    /** Holds the value of every block of the selected cell, filled by selectCellYZ. */
    class CacheAllInCell extends Cache implements CacheAllInCellAccessor {
        final double[] values = new double[cellWidth * cellWidth * cellHeight];

        CacheAllInCell(DensityFunction noiseFiller) {
            super(noiseFiller);
            cellCaches.add(this);
        }

        @Override
        public double compute(FunctionContext context) {
            if (!inCell(context) || fillingCell) return noiseFiller.compute(context);
            return values[(inCellY * cellWidth + inCellX) * cellWidth + inCellZ];
        }

        @Override
        public DensityFunction pregen$getNoiseFiller() {
            return noiseFiller;
        }
    }
}
