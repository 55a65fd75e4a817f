package com.example.pregen;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.world.level.chunk.storage.RegionFileVersion;

/** An outgoing chunk record: four length bytes and a compression-type byte around the payload. */
final class FramedChunkBuffer extends ByteArrayOutputStream {
    static final int HEADER_BYTES = 5;

    /**
     * Deflate level for chunk payloads, read from {@code -Dfastpregen.compressionLevel=} and
     * clamped to 0..9. At 0 the payload goes through vanilla's deflate stream instead.
     */
    static final int LEVEL = Math.max(0, Math.min(9,
            Integer.getInteger("fastpregen.compressionLevel", 0)));

    /**
     * Like {@link RegionFileVersion#VERSION_DEFLATE} wraps, with the configured level: closing
     * the Deflater's own stream never ends the Deflater, so it is ended with the stream.
     */
    static OutputStream zlib(OutputStream frame) throws IOException {
        if (LEVEL == 0) return RegionFileVersion.VERSION_DEFLATE.wrap(frame);
        // Each wrapped stream owns a Deflater of its own, ended only when the stream is closed.
        Deflater deflater = new Deflater(LEVEL);
        return new BufferedOutputStream(
                new DeflaterOutputStream(frame, deflater) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            // Runs even if flushing or closing the underlying stream throws.
                            deflater.end();
                        }
                    }
                });
    }

    FramedChunkBuffer(int compressionId) {
        super(16 * 1024);
        // Four placeholder length bytes, filled in by frame().
        write(0);
        write(0);
        write(0);
        write(0);
        write(compressionId);
    }

    ByteBuffer frame() {
        // Wraps the internal array without copying, so it is valid only until more is written.
        ByteBuffer buffer = ByteBuffer.wrap(buf, 0, count);
        // The length covers the compression byte and the payload: a 100-byte payload makes count
        // 105 and length 101. Written big-endian, ByteBuffer's default.
        buffer.putInt(0, count - HEADER_BYTES + 1);
        return buffer;
    }
}
