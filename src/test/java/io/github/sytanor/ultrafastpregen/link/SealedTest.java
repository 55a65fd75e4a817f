/*
 * Checks that a record written through Sealed.output with KEY opens through Sealed.input with KEY
 * again, and that one flipped bit in the written bytes makes reading throw IOException.
 */
package io.github.sytanor.ultrafastpregen.link;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SealedTest {

    private static final byte[] KEY = new byte[32];

    @Test
    void recordOpensAndTamperedRecordIsRefused() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        DataOutputStream out = Sealed.output(new DataOutputStream(wire), KEY);
        out.writeUTF("tile 7 done");
        // The bytes are taken after flush, so everything the sealing stream holds has reached
        // wire.
        out.flush();
        byte[] record = wire.toByteArray();

        assertEquals("tile 7 done", open(record).readUTF());
        // writeUTF alone wrote 13 bytes, so byte 6 lies inside the record.
        record[6] ^= 1;
        assertThrows(IOException.class, () -> open(record).readUTF());
    }

    private static DataInputStream open(byte[] record) throws IOException {
        return Sealed.input(new DataInputStream(new ByteArrayInputStream(record)), KEY);
    }
}
