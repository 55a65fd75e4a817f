/*
 * Detects the running Minecraft version once, when the class is first used, by checking for a
 * nested DensityFunction class. That flag then picks which spelling of the chunk post-processing
 * method to bind. The handle is looked up a single time and reused for every call.
 */
package com.example.pregen;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Tells the Minecraft versions apart at run time and calls the members whose
 * names differ between them through method handles.
 */
public final class MinecraftVersion {
    private static final String RECURSIVE_VISITOR =
            "net.minecraft.world.level.levelgen.DensityFunction$1RecursiveVisitor";

    /**
     * Must stay declared above MARK_POS_FOR_POST_PROCESSING, because static fields initialize in
     * text order and the lookup reads this flag.
     */
    public static final boolean MINECRAFT_26_2 = present(RECURSIVE_VISITOR);

    // markPosForPostProcessing(BlockPos) on the newer version, markPosForPostprocessing on the older one,
    // looked up once by the spelling the running version has.
    private static final java.lang.invoke.MethodHandle MARK_POS_FOR_POST_PROCESSING = markPosForPostProcessing();

    private MinecraftVersion() {
    }

    public static void markPosForPostProcessing(net.minecraft.world.level.chunk.ChunkAccess chunk, net.minecraft.core.BlockPos pos) {
        try {
            // invokeExact needs the call's static types to match the handle's exact type,
            // (ChunkAccess, BlockPos) returning void, so the parameter types must not be widened.
            MARK_POS_FOR_POST_PROCESSING.invokeExact(chunk, pos);
        } catch (RuntimeException | Error failure) {
            // Unchecked failures are rethrown unchanged; only checked Throwables are wrapped
            // below.
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException(failure);
        }
    }

    static Class<?> recursiveVisitor() throws ClassNotFoundException {
        // Passing false loads the class without running its static initializers.
        return Class.forName(RECURSIVE_VISITOR, false, DensityFunction.class.getClassLoader());
    }

    private static boolean present(String className) {
        try {
            Class.forName(className, false, DensityFunction.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException older) {
            return false;
        }
    }

    private static java.lang.invoke.MethodHandle markPosForPostProcessing() {
        var type = java.lang.invoke.MethodType.methodType(void.class, net.minecraft.core.BlockPos.class);
        try {
            return java.lang.invoke.MethodHandles.publicLookup().findVirtual(
                    net.minecraft.world.level.chunk.ChunkAccess.class,
                    MINECRAFT_26_2 ? "markPosForPostProcessing" : "markPosForPostprocessing",
                    type);
        } catch (ReflectiveOperationException failure) {
            // Thrown during static initialization, this surfaces as ExceptionInInitializerError,
            // and the class stays unusable afterwards.
            throw new IllegalStateException("ChunkAccess has no markPosForPostProcessing(BlockPos)", failure);
        }
    }
}
