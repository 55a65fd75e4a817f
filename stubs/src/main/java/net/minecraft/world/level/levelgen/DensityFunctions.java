// Stand-in for Minecraft's DensityFunctions (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen;

import com.example.pregen.mixin.BlendDensityAccessor;
import com.example.pregen.mixin.ClampAccessor;
import com.example.pregen.mixin.MappedAccessor;
import com.example.pregen.mixin.MarkerAccessor;
import com.example.pregen.mixin.RangeChoiceAccessor;
import com.example.pregen.mixin.ShiftedNoiseAccessor;
import com.example.pregen.mixin.TwoArgumentSimpleFunctionAccessor;
import com.example.pregen.mixin.YClampedGradientAccessor;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class DensityFunctions {
    private DensityFunctions() {}

    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    public static DensityFunction zero() {
        return constant(0.0);
    }

    public static DensityFunction add(DensityFunction a, DensityFunction b) {
        return new TwoArgumentSimpleFunction(TwoArgumentSimpleFunction.Type.ADD, a, b);
    }

    public static DensityFunction mul(DensityFunction a, DensityFunction b) {
        return new TwoArgumentSimpleFunction(TwoArgumentSimpleFunction.Type.MUL, a, b);
    }

    public static DensityFunction min(DensityFunction a, DensityFunction b) {
        return new TwoArgumentSimpleFunction(TwoArgumentSimpleFunction.Type.MIN, a, b);
    }

    public static DensityFunction max(DensityFunction a, DensityFunction b) {
        return new TwoArgumentSimpleFunction(TwoArgumentSimpleFunction.Type.MAX, a, b);
    }

    public static DensityFunction cacheOnce(DensityFunction f) {
        return new Marker(Marker.Type.CacheOnce, f);
    }

    public static DensityFunction cacheAllInCell(DensityFunction f) {
        return new Marker(Marker.Type.CacheAllInCell, f);
    }

    public static DensityFunction shiftedNoise2d(DensityFunction shiftX, DensityFunction shiftZ, double xzScale,
                                                 Holder<NormalNoise.NoiseParameters> noise) {
        return new ShiftedNoise(shiftX, zero(), shiftZ, xzScale, 0.0, noise);
    }

    public static DensityFunction yClampedGradient(int fromY, int toY, double fromValue, double toValue) {
        return new YClampedGradient(fromY, toY, fromValue, toValue);
    }

    record Constant(double value) implements DensityFunction {
        public double compute(FunctionContext context) { return value; }
        public double minValue() { return value; }
        public double maxValue() { return value; }
    }

    /** Two-argument functions: add, mul, min and max. */
    record TwoArgumentSimpleFunction(Type type, DensityFunction argument1, DensityFunction argument2)
            implements DensityFunction, TwoArgumentSimpleFunctionAccessor {
        public enum Type { ADD, MUL, MIN, MAX }

        /**
         * Both arguments are always computed. Minecraft's MIN and MAX skip argument2 when
         * argument1 already lies beyond argument2's range, which gives the same value.
         */
        public double compute(FunctionContext context) {
            return apply(argument1.compute(context), argument2.compute(context));
        }

        private double apply(double a, double b) {
            return switch (type) {
                case ADD -> a + b;
                case MUL -> a * b;
                case MIN -> Math.min(a, b);
                case MAX -> Math.max(a, b);
            };
        }

        public DensityFunction mapChildren(Visitor visitor) {
            return new TwoArgumentSimpleFunction(type, visitor.apply(argument1), visitor.apply(argument2));
        }

        public double minValue() {
            if (type != Type.MUL) return apply(argument1.minValue(), argument2.minValue());
            return Math.min(Math.min(argument1.minValue() * argument2.minValue(), argument1.minValue() * argument2.maxValue()),
                    Math.min(argument1.maxValue() * argument2.minValue(), argument1.maxValue() * argument2.maxValue()));
        }

        public double maxValue() {
            if (type != Type.MUL) return apply(argument1.maxValue(), argument2.maxValue());
            return Math.max(Math.max(argument1.minValue() * argument2.minValue(), argument1.minValue() * argument2.maxValue()),
                    Math.max(argument1.maxValue() * argument2.minValue(), argument1.maxValue() * argument2.maxValue()));
        }

        public DensityFunction pregen$getArgument1() { return argument1; }
        public DensityFunction pregen$getArgument2() { return argument2; }
    }

    record Mapped(Type type, DensityFunction input) implements DensityFunction, MappedAccessor {
        public enum Type { ABS, SQUARE, CUBE, HALF_NEGATIVE, QUARTER_NEGATIVE, SQUEEZE }

        public double compute(FunctionContext context) { return transform(input.compute(context)); }

        private double transform(double x) {
            return switch (type) {
                case ABS -> Math.abs(x);
                case SQUARE -> x * x;
                case CUBE -> x * x * x;
                case HALF_NEGATIVE -> x > 0 ? x : x * 0.5;
                case QUARTER_NEGATIVE -> x > 0 ? x : x * 0.25;
                case SQUEEZE -> {
                    double c = Math.max(-1, Math.min(1, x));
                    yield c / 2 - c * c * c / 24;
                }
            };
        }

        public DensityFunction mapChildren(Visitor visitor) { return new Mapped(type, visitor.apply(input)); }

        /** Every type rises with x, except ABS and SQUARE, which fall to 0 and rise again. */
        public double minValue() {
            boolean even = type == Type.ABS || type == Type.SQUARE;
            if (even && input.minValue() <= 0 && input.maxValue() >= 0) return 0;
            return Math.min(transform(input.minValue()), transform(input.maxValue()));
        }

        public double maxValue() { return Math.max(transform(input.minValue()), transform(input.maxValue())); }
        public DensityFunction pregen$getInput() { return input; }
    }

    record Clamp(DensityFunction input, double minValue, double maxValue) implements DensityFunction, ClampAccessor {
        public double compute(FunctionContext context) { return Math.max(minValue, Math.min(maxValue, input.compute(context))); }
        public DensityFunction mapChildren(Visitor visitor) { return new Clamp(visitor.apply(input), minValue, maxValue); }
        public DensityFunction pregen$getInput() { return input; }
    }

    record RangeChoice(DensityFunction input, double minInclusive, double maxExclusive, DensityFunction whenInRange,
                       DensityFunction whenOutOfRange) implements DensityFunction, RangeChoiceAccessor {
        public double compute(FunctionContext context) {
            double value = input.compute(context);
            return value >= minInclusive && value < maxExclusive ? whenInRange.compute(context) : whenOutOfRange.compute(context);
        }
        public DensityFunction mapChildren(Visitor visitor) {
            return new RangeChoice(visitor.apply(input), minInclusive, maxExclusive, visitor.apply(whenInRange),
                    visitor.apply(whenOutOfRange));
        }
        public double minValue() { return Math.min(whenInRange.minValue(), whenOutOfRange.minValue()); }
        public double maxValue() { return Math.max(whenInRange.maxValue(), whenOutOfRange.maxValue()); }
        public DensityFunction pregen$getInput() { return input; }
        public double pregen$getMinInclusive() { return minInclusive; }
        public double pregen$getMaxExclusive() { return maxExclusive; }
        public DensityFunction pregen$getWhenInRange() { return whenInRange; }
        public DensityFunction pregen$getWhenOutOfRange() { return whenOutOfRange; }
    }

    /** fromValue at and below fromY, toValue at and above toY, linear between. */
    record YClampedGradient(int fromY, int toY, double fromValue, double toValue)
            implements DensityFunction, YClampedGradientAccessor {
        public double compute(FunctionContext context) {
            int y = context.blockY();
            if (y <= fromY) return fromValue;
            if (y >= toY) return toValue;
            return fromValue + (toValue - fromValue) * (y - fromY) / (toY - fromY);
        }
        public double minValue() { return Math.min(fromValue, toValue); }
        public double maxValue() { return Math.max(fromValue, toValue); }
        public int pregen$getFromY() { return fromY; }
        public int pregen$getToY() { return toY; }
        public double pregen$getFromValue() { return fromValue; }
        public double pregen$getToValue() { return toValue; }
    }

    /** Blends with old chunks; the plain stand-in has none, so it passes its input through. */
    record BlendDensity(DensityFunction input) implements DensityFunction, BlendDensityAccessor {
        public double compute(FunctionContext context) { return input.compute(context); }
        public DensityFunction mapChildren(Visitor visitor) { return new BlendDensity(visitor.apply(input)); }
        public double minValue() { return input.minValue(); }
        public double maxValue() { return input.maxValue(); }
        public DensityFunction pregen$getInput() { return input; }
    }

    /** Marks where a NoiseChunk puts a cache or an interpolator; on its own it computes the wrapped function. */
    record Marker(Type type, DensityFunction wrapped) implements DensityFunction, MarkerAccessor {
        public enum Type { Interpolated, FlatCache, Cache2D, CacheOnce, CacheAllInCell }

        public double compute(FunctionContext context) { return wrapped.compute(context); }
        public DensityFunction mapChildren(Visitor visitor) { return new Marker(type, visitor.apply(wrapped)); }
        public double minValue() { return wrapped.minValue(); }
        public double maxValue() { return wrapped.maxValue(); }
        public DensityFunction pregen$getWrapped() { return wrapped; }
    }

    /** The Beardifier, or this marker where a NoiseChunk puts its Beardifier. */
    public interface BeardifierOrMarker extends DensityFunction {
    }

    enum BeardifierMarker implements BeardifierOrMarker {
        INSTANCE;

        public double compute(FunctionContext context) { return 0.0; }
        public double minValue() { return 0.0; }
        public double maxValue() { return 0.0; }
    }

    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        public double compute(FunctionContext context) { return function.value().compute(context); }
        public DensityFunction mapChildren(Visitor visitor) {
            return new HolderHolder(Holder.direct(visitor.apply(function.value())));
        }
        public double minValue() { return function.value().minValue(); }
        public double maxValue() { return function.value().maxValue(); }
    }

    /** A noise read at shifted coordinates. No noise is bound to the parameters here, so it reads 0. */
    record ShiftedNoise(DensityFunction shiftX, DensityFunction shiftY, DensityFunction shiftZ, double xzScale,
                               double yScale, Holder<NormalNoise.NoiseParameters> noise)
            implements DensityFunction, ShiftedNoiseAccessor {
        /**
         * Always 0, whatever the context. Minecraft instead samples the noise at the block
         * position, scaled by xzScale and yScale and offset by the three shift functions.
         */
        public double compute(FunctionContext context) { return 0.0; }
        public DensityFunction mapChildren(Visitor visitor) {
            // The noise holder is passed on unchanged. Minecraft also hands it to the visitor's
            // visitNoise.
            return new ShiftedNoise(visitor.apply(shiftX), visitor.apply(shiftY), visitor.apply(shiftZ), xzScale, yScale,
                    noise);
        }
        /**
         * Both bounds are fixed at 0. Minecraft reports minus and plus the noise's maximum value.
         */
        public double minValue() { return 0.0; }
        public double maxValue() { return 0.0; }
        public DensityFunction pregen$getShiftX() { return shiftX; }
        public DensityFunction pregen$getShiftY() { return shiftY; }
        public DensityFunction pregen$getShiftZ() { return shiftZ; }
        public double pregen$getYScale() { return yScale; }
    }

    /** A spline over one coordinate; the plain spline is the identity. */
    public record Spline(Coordinate coordinate) implements DensityFunction {
        /**
         * Returns the coordinate's value. Minecraft evaluates a cubic spline through points at
         * that value.
         */
        public double compute(FunctionContext context) { return coordinate.function().value().compute(context); }
        public DensityFunction mapChildren(Visitor visitor) {
            return new Spline(new Coordinate(Holder.direct(visitor.apply(coordinate.function().value()))));
        }
        public double minValue() { return coordinate.function().value().minValue(); }
        public double maxValue() { return coordinate.function().value().maxValue(); }

        public record Coordinate(Holder<DensityFunction> function) {
            public Coordinate mapAll(Visitor visitor) {
                return new Coordinate(Holder.direct(function.value().mapAll(visitor)));
            }
        }
    }
}
