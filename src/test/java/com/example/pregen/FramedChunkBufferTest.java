package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.sytanor.ultrafastpregen.link.tool.Nbt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Random;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import org.junit.jupiter.api.Test;

class FramedChunkBufferTest {
    @Test
    void frameHoldsLengthTypeAndAPayloadThatInflatesToTheWrittenBytes() throws Exception {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", -7);
        tag.putString("Status", "minecraft:full");
        // Random bytes barely compress, so the frame outgrows the buffer's first 16 KiB.
        byte[] noise = new byte[40_000];
        new Random(1).nextBytes(noise);
        tag.putByteArray("noise", noise);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        NbtIo.write(tag, new DataOutputStream(plain));

        FramedChunkBuffer framed = new FramedChunkBuffer(RegionFileVersion.VERSION_DEFLATE.getId());
        try (var stream = new DataOutputStream(FramedChunkBuffer.zlib(framed))) {
            NbtIo.write(tag, stream);
        }
        ByteBuffer frame = framed.frame();

        assertEquals(0, frame.position());
        assertEquals(framed.size(), frame.limit());
        // The length counts the type byte and the payload, not its own four bytes.
        assertEquals(frame.limit() - 4, frame.getInt(0));
        // Type 2 is zlib in region files.
        assertEquals(2, frame.get(4));
        byte[] payload = new byte[frame.limit() - 5];
        frame.get(5, payload);
        try (var in = new InflaterInputStream(new ByteArrayInputStream(payload))) {
            assertArrayEquals(plain.toByteArray(), in.readAllBytes());
        }

        Map<String, Object> read = Nbt.peekFrame(frame, null);
        assertEquals(-7, read.get("xPos"));
        assertEquals("minecraft:full", read.get("Status"));
        assertArrayEquals(noise, (byte[]) read.get("noise"));
    }
}
