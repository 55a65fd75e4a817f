/*
 * Wraps a data stream in AES-GCM records, one direction per wrapper. Output buffers written bytes
 * and seals a record when 64 KiB fill up or on flush. It sends the sealed length as an int,
 * followed by the ciphertext and its 16-byte tag. Input reads and opens one record at a time and
 * serves reads from its plain bytes. Each side counts its records from zero and uses the count as
 * the nonce, so reader and writer stay in step only while records are read in the order written; a
 * lost, repeated, reordered or altered record fails its tag check.
 */
package io.github.sytanor.ultrafastpregen.link;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encrypted message channel. Streams are cut into 64 KiB records; every record is sealed with AES-GCM under the
 * given key, with the record number, zero-padded, as the nonce. A changed record fails to open.
 */
final class Sealed {
    /** A record's payload before sealing; each record carries at most this many payload bytes. */
    static final int RECORD = 64 * 1024;
    /**
     * GCM tag length in bytes, matching the 128-bit tag set in start.
     */
    private static final int TAG_BYTES = 16;

    private Sealed() {
    }

    /**
     * The key must be a valid AES length of 16, 24 or 32 bytes; any other length fails in
     * Cipher.init when the first record is opened and comes out as an IOException.
     */
    static DataInputStream input(DataInputStream raw, byte[] key) throws IOException {
        return new DataInputStream(new Input(raw, key));
    }

    static DataOutputStream output(DataOutputStream raw, byte[] key) throws IOException {
        return new DataOutputStream(new Output(raw, key));
    }

    private static Cipher cipher() throws IOException {
        try {
            return Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException failure) {
            throw new IOException("this Java has no AES-GCM", failure);
        }
    }

    private static void start(Cipher cipher, int mode, SecretKeySpec key, long record)
            throws GeneralSecurityException {
        // The 12-byte nonce is four zero bytes followed by the record number as a big-endian long,
        // so each record gets a new nonce and the cipher is initialised afresh for every record.
        cipher.init(mode, key, new GCMParameterSpec(128, ByteBuffer.allocate(12).putLong(4, record).array()));
    }

    private static final class Output extends OutputStream {
        private final DataOutputStream raw;
        private final SecretKeySpec key;
        private final Cipher cipher;
        /**
         * Holds the unsealed bytes of the current record; used counts them.
         */
        private final byte[] plain = new byte[RECORD];
        private final byte[] sealed = new byte[RECORD + TAG_BYTES];
        private int used;
        /**
         * Next record number, advanced once per sealed record.
         */
        private long record;

        Output(DataOutputStream raw, byte[] key) throws IOException {
            this.raw = raw;
            this.key = new SecretKeySpec(key, "AES");
            this.cipher = Sealed.cipher();
        }

        @Override
        public void write(int value) throws IOException {
            // A full buffer is sealed at once, so used never stays at RECORD between calls.
            plain[used++] = (byte) value;
            if (used == RECORD) {
                seal();
            }
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            while (length > 0) {
                // Copies as much as fits in the current record; writing 100 000 bytes into an
                // empty buffer seals one 65 536-byte record and keeps 34 464 bytes until the next
                // fill or flush.
                int part = Math.min(length, RECORD - used);
                System.arraycopy(bytes, offset, plain, used, part);
                used += part;
                offset += part;
                length -= part;
                if (used == RECORD) {
                    seal();
                }
            }
        }

        @Override
        public void flush() throws IOException {
            // Nothing is sealed when the buffer is empty, so flushing never sends an empty record,
            // which Input would reject because its length would be only the tag.
            if (used > 0) {
                seal();
            }
            raw.flush();
        }

        private void seal() throws IOException {
            try {
                start(cipher, Cipher.ENCRYPT_MODE, key, record++);
                // The sealed length is the plain length plus 16 tag bytes, at most 65 552.
                int length = cipher.doFinal(plain, 0, used, sealed, 0);
                raw.writeInt(length);
                raw.write(sealed, 0, length);
                used = 0;
            } catch (GeneralSecurityException failure) {
                throw new IOException("could not encrypt a message", failure);
            }
        }
    }

    private static final class Input extends InputStream {
        private final DataInputStream raw;
        private final SecretKeySpec key;
        private final Cipher cipher;
        private final byte[] plain = new byte[RECORD];
        private final byte[] sealed = new byte[RECORD + TAG_BYTES];
        private int position;
        private int limit;
        private long record;

        Input(DataInputStream raw, byte[] key) throws IOException {
            this.raw = raw;
            this.key = new SecretKeySpec(key, "AES");
            this.cipher = Sealed.cipher();
        }

        @Override
        public int read() throws IOException {
            // Reads never return -1: at the end of the raw stream, readInt throws EOFException.
            if (position == limit) {
                open();
            }
            return plain[position++] & 0xFF;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            if (position == limit) {
                open();
            }
            // Returns only what is left in the current record, so one call never spans two
            // records; DataInputStream's readFully loops over this.
            int part = Math.min(length, limit - position);
            System.arraycopy(plain, position, bytes, offset, part);
            position += part;
            return part;
        }

        private void open() throws IOException {
            int length = raw.readInt();
            // A length of 16 or less would carry no payload, and one above 65 552 would overrun
            // the buffer; either ends the read before any bytes are consumed.
            if (length <= TAG_BYTES || length > RECORD + TAG_BYTES) {
                throw new IOException("bad record length " + length);
            }
            raw.readFully(sealed, 0, length);
            try {
                // This record++ must match the writer's record++ in seal; both counters start at
                // zero for each stream.
                start(cipher, Cipher.DECRYPT_MODE, key, record++);
                // limit becomes the plain length, 16 less than the sealed length.
                limit = cipher.doFinal(sealed, 0, length, plain, 0);
                position = 0;
            } catch (AEADBadTagException changed) {
                throw new IOException("the connection was changed on the way");
            } catch (GeneralSecurityException failure) {
                throw new IOException("could not decrypt a message", failure);
            }
        }
    }
}
