// Stand-in for Minecraft's DensityFunction (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen;

import net.minecraft.util.KeyDispatchDataCodec;

public interface DensityFunction {
    double compute(FunctionContext context);

    /** Fills the array one index at a time, through the provider's positions. */
    default void fillArray(double[] densities, ContextProvider provider) {
        provider.fillAllDirectly(densities, this);
    }

    /** Maps the children first, then this node. */
    default DensityFunction mapAll(Visitor visitor) {
        class RecursiveVisitor implements Visitor {
            @Override
            public DensityFunction apply(DensityFunction input) {
                return visitor.apply(input.mapChildren(this));
            }
        }
        return new RecursiveVisitor().apply(this);
    }

    /** A copy with each child mapped by the visitor; a function without children is its own copy. */
    default DensityFunction mapChildren(Visitor visitor) {
        return this;
    }

    double minValue();

    double maxValue();

    default DensityFunction abs() { return new DensityFunctions.Mapped(DensityFunctions.Mapped.Type.ABS, this); }
    default DensityFunction square() { return new DensityFunctions.Mapped(DensityFunctions.Mapped.Type.SQUARE, this); }
    default DensityFunction cube() { return new DensityFunctions.Mapped(DensityFunctions.Mapped.Type.CUBE, this); }
    default DensityFunction halfNegative() { return new DensityFunctions.Mapped(DensityFunctions.Mapped.Type.HALF_NEGATIVE, this); }
    default DensityFunction quarterNegative() { return new DensityFunctions.Mapped(DensityFunctions.Mapped.Type.QUARTER_NEGATIVE, this); }
    default DensityFunction squeeze() { return new DensityFunctions.Mapped(DensityFunctions.Mapped.Type.SQUEEZE, this); }

    /** No codecs here: the stand-ins are never serialised. */
    default KeyDispatchDataCodec<? extends DensityFunction> codec() {
        // Every Minecraft density function returns a codec; here none does.
        throw new UnsupportedOperationException("stand-in density functions have no codec");
    }

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    interface ContextProvider {
        FunctionContext forIndex(int index);

        void fillAllDirectly(double[] values, DensityFunction function);
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);
    }
}
