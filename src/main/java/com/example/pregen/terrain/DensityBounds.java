/*
 * compile walks a density function tree once and builds a matching tree of Nodes, reusing one Node
 * wherever the same function object appears again. evaluate or evaluateWithoutCorners then
 * recomputes every node's lo and hi from the leaves up for one cell. allNonPositive, allPositive
 * and maxAbs read the root's result. The cell and the result are mutable fields of the instance,
 * so every query refers to the latest evaluate.
 */
package com.example.pregen.terrain;

import com.example.pregen.mixin.BeardifierAccessor;
import com.example.pregen.mixin.BlendDensityAccessor;
import com.example.pregen.mixin.ClampAccessor;
import com.example.pregen.mixin.MappedAccessor;
import com.example.pregen.mixin.NoiseInterpolatorAccessor;
import com.example.pregen.mixin.RangeChoiceAccessor;
import com.example.pregen.mixin.TwoArgumentSimpleFunctionAccessor;
import com.example.pregen.mixin.YClampedGradientAccessor;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Sound interval bounds of a wrapped density over one cell. Interpolated parts are bounded by the
 * eight corner values of the cell (their interpolation never leaves that range), sums, products,
 * minima, maxima, clamps, range choices, Y gradients and the usual mappings are followed, and any
 * other function gives its own minValue/maxValue. A wrong bound would give wrong terrain, so each
 * rule only ever widens.
 */
public final class DensityBounds {
    private final Node root;
    /**
     * The root's bounds from the latest evaluate. Both start at 0, so before any evaluate
     * allNonPositive is true and allPositive is false.
     */
    private double min, max;
    /** The cell being bounded; corners false means the interpolator slices are not filled. */
    private int cellY, cellZ;
    private boolean corners;

    private DensityBounds(Node root) {
        this.root = root;
    }

    /** Whether density is the sum of something and this beardifier, the shape NoiseChunk builds. */
    public static boolean isSumWith(DensityFunction density, DensityFunctions.BeardifierOrMarker beardifier) {
        // Three tests in turn: f exposes two arguments, one of them is this beardifier by
        // identity, and add of the same pair equals f. The last test tells a sum apart from a
        // product, minimum or maximum of the same pair.
        return density instanceof TwoArgumentSimpleFunctionAccessor sum
                && (sum.pregen$getArgument1() == beardifier || sum.pregen$getArgument2() == beardifier)
                && density.equals(DensityFunctions.add(sum.pregen$getArgument1(), sum.pregen$getArgument2()));
    }

    public static DensityBounds compile(DensityFunction density, Blender blender) {
        // The identity map gives a function object that appears twice in the tree a single Node,
        // which each parent that reaches it evaluates.
        return new DensityBounds(compile(density, blender, new IdentityHashMap<>()));
    }

    /** Bounds the density over the cell, reading the corners the interpolators hold for (cellY, cellZ). */
    public void evaluate(int cellY, int cellZ, int minX, int minY, int minZ, int width, int height) {
        this.cellY = cellY;
        this.cellZ = cellZ;
        this.corners = true;
        // Bounds Y from minY to minY + height - 1, the cell's own blocks. For example, minY 64
        // with height 8 covers 64..71.
        root.eval(this, minY, minY + height - 1, height);
        min = root.lo;
        max = root.hi;
    }

    /** Bounds the density over a cell layer before any corner is computed: interpolators by what they interpolate. */
    void evaluateWithoutCorners(int minY, int height) {
        this.corners = false;
        root.eval(this, minY, minY + height - 1, height);
        min = root.lo;
        max = root.hi;
    }

    /**
     * Zero counts as non-positive here, while allPositive needs min strictly above 0. A cell
     * bounded by [0, 2] therefore passes neither test.
     */
    public boolean allNonPositive() {
        return max <= 0;
    }

    public boolean allPositive() {
        return min > 0;
    }

    /**
     * The largest magnitude either bound reaches. It is infinite whenever either bound is
     * infinite.
     */
    public double maxAbs() {
        return Math.max(Math.abs(min), Math.abs(max));
    }

    private static Node compile(DensityFunction f, Blender blender, Map<DensityFunction, Node> seen) {
        // Returning the memoised Node keeps shared subtrees from being compiled twice.
        Node known = seen.get(f);
        if (known != null) return known;
        Node node;
        // The compiled filler is kept so the bound can fall back to it when the corners are
        // missing or NaN.
        if (f instanceof NoiseChunk.NoiseInterpolator interpolator) {
            NoiseInterpolatorAccessor access = (NoiseInterpolatorAccessor) interpolator;
            node = new Interpolated(access, compile(access.pregen$getNoiseFiller(), blender, seen));
        } else if (f instanceof BlendDensityAccessor blend && blender == Blender.empty()) {
            node = compile(blend.pregen$getInput(), blender, seen);
        } else if (f instanceof BeardifierAccessor beard && CellBeards.none(beard)) {
            node = new Fixed(0, 0);
        } else if (f instanceof TwoArgumentSimpleFunctionAccessor two) {
            DensityFunction a = two.pregen$getArgument1(), b = two.pregen$getArgument2();
            // The operation is found by rebuilding f with each public factory and testing
            // equality. If none matches, f keeps its own declared range.
            Op op = kind(f, Op.values(), kind -> kind.make.apply(a, b));
            node = op == null ? new Fixed(f.minValue(), f.maxValue())
                    : new Two(op, compile(a, blender, seen), compile(b, blender, seen));
        } else if (f instanceof MappedAccessor mapped) {
            Shape shape = kind(f, Shape.values(), kind -> kind.make.apply(mapped.pregen$getInput()));
            node = shape == null ? new Fixed(f.minValue(), f.maxValue())
                    : new Mapped(shape, compile(mapped.pregen$getInput(), blender, seen));
        } else if (f instanceof ClampAccessor clamp) {
            // The clamp's own minValue and maxValue serve as its limits.
            node = new Clamp(compile(clamp.pregen$getInput(), blender, seen), f.minValue(), f.maxValue());
        } else if (f instanceof RangeChoiceAccessor choice) {
            // Both branches are compiled, though a given cell may evaluate only one of them.
            node = new Choice(compile(choice.pregen$getInput(), blender, seen), choice.pregen$getMinInclusive(),
                    choice.pregen$getMaxExclusive(), compile(choice.pregen$getWhenInRange(), blender, seen),
                    compile(choice.pregen$getWhenOutOfRange(), blender, seen));
        } else if (f instanceof YClampedGradientAccessor gradient) {
            node = new Gradient(gradient.pregen$getFromY(), gradient.pregen$getToY(), gradient.pregen$getFromValue(),
                    gradient.pregen$getToValue());
        } else {
            // Any function not recognised above contributes only its declared range, whatever the
            // cell.
            node = new Fixed(f.minValue(), f.maxValue());
        }
        // The node is stored after its children, so a later visit to the same function reuses it.
        seen.put(f, node);
        return node;
    }

    /**
     * Which kind made f: the one whose public factory makes a function equal to f from f's own inputs,
     * or null. The game's types name their kind with enums it does not open to the mod.
     */
    private static <K> K kind(DensityFunction f, K[] kinds, Function<K, DensityFunction> make) {
        // Example: for min(a, b), add(a, b) and mul(a, b) do not equal f, but min(a, b) does, so
        // MIN is returned.
        for (K kind : kinds) if (f.equals(make.apply(kind))) return kind;
        return null;
    }

    private enum Op {
        ADD(DensityFunctions::add), MUL(DensityFunctions::mul), MIN(DensityFunctions::min), MAX(DensityFunctions::max);

        final BinaryOperator<DensityFunction> make;

        Op(BinaryOperator<DensityFunction> make) {
            this.make = make;
        }
    }

    private enum Shape {
        ABS(DensityFunction::abs), SQUARE(DensityFunction::square), CUBE(DensityFunction::cube),
        HALF_NEGATIVE(DensityFunction::halfNegative), QUARTER_NEGATIVE(DensityFunction::quarterNegative),
        SQUEEZE(DensityFunction::squeeze);

        final UnaryOperator<DensityFunction> make;

        Shape(UnaryOperator<DensityFunction> make) {
            this.make = make;
        }
    }

    /**
     * Mirrors one density function. A shared Node's lo and hi are overwritten by every parent that
     * evaluates it, so a parent reads a child's bounds right after calling that child's eval.
     */
    private abstract static class Node {
        double lo, hi;

        /** Bounds this node over block Y minY..maxY of a cell of the given height. */
        abstract void eval(DensityBounds at, int minY, int maxY, int height);

        final void set(double lo, double hi) {
            // NaN (an uncomputed level) proves nothing.
            this.lo = Double.isNaN(lo) ? Double.NEGATIVE_INFINITY : lo;
            this.hi = Double.isNaN(hi) ? Double.POSITIVE_INFINITY : hi;
        }
    }

    private static final class Fixed extends Node {
        Fixed(double lo, double hi) {
            set(lo, hi);
        }

        @Override
        void eval(DensityBounds at, int minY, int maxY, int height) { }
    }

    private static final class Interpolated extends Node {
        final NoiseInterpolatorAccessor access;
        final Node inner;

        Interpolated(NoiseInterpolatorAccessor access, Node inner) {
            this.access = access;
            this.inner = inner;
        }

        @Override
        void eval(DensityBounds at, int minY, int maxY, int height) {
            if (at.corners) {
                // Both slices are indexed [z][y]. The cell's eight corners are both slices at z
                // offsets 0..1 and y offsets 0..1.
                double[][] slice0 = access.pregen$getSlice0(), slice1 = access.pregen$getSlice1();
                double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
                boolean all = true;
                // The outer loop also tests all, so one NaN corner ends the whole scan. The inner
                // break only leaves the Y loop.
                for (int dz = 0; dz <= 1 && all; dz++)
                    for (int dy = 0; dy <= 1; dy++) {
                        double a = slice0[at.cellZ + dz][at.cellY + dy], b = slice1[at.cellZ + dz][at.cellY + dy];
                        // A NaN corner means the slices are not filled for this cell. The corner
                        // bound is dropped and the fallback below is used.
                        if (Double.isNaN(a) || Double.isNaN(b)) { all = false; break; }
                        lo = Math.min(lo, Math.min(a, b));
                        hi = Math.max(hi, Math.max(a, b));
                    }
                // Example: corners ranging from -0.3 to 0.4 give [-0.3, 0.4], so the cell is
                // neither all non-positive nor all positive.
                if (all) { set(lo, hi); return; }
            }
            // The corners lie at the bottom of this cell and of the next one up.
            inner.eval(at, minY, minY + height, height);
            set(inner.lo, inner.hi);
        }
    }

    private static final class Two extends Node {
        final Op type;
        final Node a, b;

        Two(Op type, Node a, Node b) {
            this.type = type;
            this.a = a;
            this.b = b;
        }

        @Override
        void eval(DensityBounds at, int minY, int maxY, int height) {
            a.eval(at, minY, maxY, height);
            b.eval(at, minY, maxY, height);
            switch (type) {
                // Interval arithmetic. A sum adds the lows and adds the highs. Minimum and maximum
                // rise in each argument, so applying them to the matching ends gives their bounds.
                case ADD -> set(a.lo + b.lo, a.hi + b.hi);
                case MIN -> set(Math.min(a.lo, b.lo), Math.min(a.hi, b.hi));
                case MAX -> set(Math.max(a.lo, b.lo), Math.max(a.hi, b.hi));
                case MUL -> {
                    // A product's extremes lie at the corners of the two intervals. For example,
                    // [-2, 3] × [1, 4] has corner products -2, -8, 3 and 12, giving [-8, 12].
                    double p = times(a.lo, b.lo), q = times(a.lo, b.hi), r = times(a.hi, b.lo), s = times(a.hi, b.hi);
                    set(Math.min(Math.min(p, q), Math.min(r, s)), Math.max(Math.max(p, q), Math.max(r, s)));
                }
            }
        }

        /** 0 × infinity counts as 0: a factor that is exactly 0 everywhere zeroes any finite value. */
        private static double times(double x, double y) {
            return x == 0 || y == 0 ? 0 : x * y;
        }
    }

    private static final class Mapped extends Node {
        final Shape type;
        final Node input;

        Mapped(Shape type, Node input) {
            this.type = type;
            this.input = input;
        }

        @Override
        void eval(DensityBounds at, int minY, int maxY, int height) {
            input.eval(at, minY, maxY, height);
            double lo = input.lo, hi = input.hi;
            switch (type) {
                // When the input straddles 0, the absolute value reaches 0. For example, [-3, 2]
                // gives [0, 3].
                case ABS -> set(lo > 0 ? lo : hi < 0 ? -hi : 0, Math.max(Math.abs(lo), Math.abs(hi)));
                // Same pattern as the absolute value. For example, [-3, 2] gives [0, 9].
                case SQUARE -> set(lo > 0 ? lo * lo : hi < 0 ? hi * hi : 0, Math.max(lo * lo, hi * hi));
                // Cubing is increasing, so each end maps to the matching end.
                case CUBE -> set(lo * lo * lo, hi * hi * hi);
                // Halving only negative values keeps the map increasing, so each end maps on its
                // own. For example, [-4, 2] gives [-2, 2].
                case HALF_NEGATIVE -> set(lo > 0 ? lo : lo * 0.5, hi > 0 ? hi : hi * 0.5);
                case QUARTER_NEGATIVE -> set(lo > 0 ? lo : lo * 0.25, hi > 0 ? hi : hi * 0.25);
                // squeeze is increasing, so mapping each end bounds the result. An infinite end is
                // clamped to ±1 first and gives ±11/24.
                case SQUEEZE -> set(squeeze(lo), squeeze(hi));
            }
        }

        /** Rises monotonically: clamped to [-1, 1], then x/2 - x³/24. */
        private static double squeeze(double x) {
            double c = Math.max(-1, Math.min(1, x));
            return c / 2 - c * c * c / 24;
        }
    }

    private static final class Clamp extends Node {
        final Node input;
        final double low, high;

        Clamp(Node input, double low, double high) {
            this.input = input;
            this.low = low;
            this.high = high;
        }

        @Override
        void eval(DensityBounds at, int minY, int maxY, int height) {
            // Clamping both ends to the same limits keeps their order. For example, input [-5,
            // 0.3] with limits [-1, 1] gives [-1, 0.3].
            input.eval(at, minY, maxY, height);
            set(Math.max(low, Math.min(high, input.lo)), Math.max(low, Math.min(high, input.hi)));
        }
    }

    private static final class Choice extends Node {
        final Node input, inRange, outOfRange;
        final double minInclusive, maxExclusive;

        Choice(Node input, double minInclusive, double maxExclusive, Node inRange, Node outOfRange) {
            this.input = input;
            this.minInclusive = minInclusive;
            this.maxExclusive = maxExclusive;
            this.inRange = inRange;
            this.outOfRange = outOfRange;
        }

        @Override
        void eval(DensityBounds at, int minY, int maxY, int height) {
            input.eval(at, minY, maxY, height);
            // allIn means the whole input interval lies in [minInclusive, maxExclusive). allOut
            // means it lies wholly below minInclusive or at or above maxExclusive. When neither
            // holds, both branches are evaluated and their bounds joined.
            boolean allIn = input.lo >= minInclusive && input.hi < maxExclusive;
            boolean allOut = input.hi < minInclusive || input.lo >= maxExclusive;
            double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
            // Example: for the range [0, 1) and an input of [0.5, 2], neither test holds, so the
            // result spans both branches.
            if (!allOut) {
                inRange.eval(at, minY, maxY, height);
                lo = inRange.lo;
                hi = inRange.hi;
            }
            if (!allIn) {
                outOfRange.eval(at, minY, maxY, height);
                lo = Math.min(lo, outOfRange.lo);
                hi = Math.max(hi, outOfRange.hi);
            }
            set(lo, hi);
        }
    }

    private static final class Gradient extends Node {
        final int fromY, toY;
        final double fromValue, toValue;

        Gradient(int fromY, int toY, double fromValue, double toValue) {
            this.fromY = fromY;
            this.toY = toY;
            this.fromValue = fromValue;
            this.toValue = toValue;
        }

        @Override
        void eval(DensityBounds at, int minY, int maxY, int height) {
            // Clamped linear in Y, so the ends of the Y range bound it.
            double a = value(minY), b = value(maxY);
            set(Math.min(a, b), Math.max(a, b));
        }

        /**
         * Holds the end values outside [fromY, toY] and is linear between them.
         */
        private double value(int y) {
            if (y <= fromY) return fromValue;
            if (y >= toY) return toValue;
            // Example: fromY 0, toY 100, fromValue 1 and toValue -1 give 1 + (-2) × 50 / 100 = 0
            // at y = 50.
            return fromValue + (toValue - fromValue) * (y - fromY) / (double) (toY - fromY);
        }
    }
}
