/*
 * Immutable description of one pregeneration job: dimension, center, radius in blocks, shape,
 * batch size and whether existing chunks are kept. Jobs start from square or circle, and
 * withBatchSize and keepingExistingChunks each return a new copy instead of changing this one.
 * Every path to an instance therefore passes through the private constructor and its radius check.
 */
package io.github.sytanor.ultrafastpregen.api;

import java.util.Objects;

public final class PregenRequest {

    /**
     * Radius limit in blocks; the constructor accepts 1 through this value, so a radius of 0 or
     * 50001 throws IllegalArgumentException.
     */
    public static final int MAX_RADIUS = 50_000;

    public enum Shape {
        SQUARE,
        CIRCLE
    }

    private final String dimension;
    private final int centerX;
    private final int centerZ;
    private final int radius;
    private final Shape shape;
    private final int batchSize;
    private final boolean keepExisting;

    private PregenRequest(String dimension, int centerX, int centerZ, int radius,
                          Shape shape, int batchSize, boolean keepExisting) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        if (radius < 1 || radius > MAX_RADIUS) {
            throw new IllegalArgumentException(
                "radius must be 1.." + MAX_RADIUS + " blocks, was " + radius);
        }
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.shape = shape;
        this.batchSize = batchSize;
        this.keepExisting = keepExisting;
    }

    public static PregenRequest square(String dimension, int centerX, int centerZ, int radius) {
        // batchSize starts at 0, a value withBatchSize can never produce, so 0 remains only when
        // no batch size was set.
        return new PregenRequest(dimension, centerX, centerZ, radius, Shape.SQUARE, 0, false);
    }

    public static PregenRequest circle(String dimension, int centerX, int centerZ, int radius) {
        return new PregenRequest(dimension, centerX, centerZ, radius, Shape.CIRCLE, 0, false);
    }

    public PregenRequest withBatchSize(int blocks) {
        if (blocks < 1) {
            throw new IllegalArgumentException("batch size must be positive, was " + blocks);
        }
        return new PregenRequest(dimension, centerX, centerZ, radius, shape, blocks, keepExisting);
    }

    /**
     * Nothing clears the flag again; once set, it carries over to later copies made by
     * withBatchSize.
     */
    public PregenRequest keepingExistingChunks() {
        return new PregenRequest(dimension, centerX, centerZ, radius, shape, batchSize, true);
    }

    public String dimension() {
        return dimension;
    }

    public int centerX() {
        return centerX;
    }

    public int centerZ() {
        return centerZ;
    }

    public int radius() {
        return radius;
    }

    public Shape shape() {
        return shape;
    }

    public int batchSize() {
        return batchSize;
    }

    public boolean keepsExistingChunks() {
        return keepExisting;
    }

    @Override
    public String toString() {
        // Any shape but CIRCLE prints as square; circle("d", 10, -20, 500) gives "circle of radius
        // 500 around [10, -20] in d".
        return String.format("%s of radius %d around [%d, %d] in %s",
            shape == Shape.CIRCLE ? "circle" : "square",
            radius, centerX, centerZ, dimension);
    }
}
