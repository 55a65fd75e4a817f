package io.github.sytanor.ultrafastpregen.link;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The protocol: framing, key derivation, and the challenge proofs.
 *
 * <p>Every message is a 4-byte big-endian length (counting the 1-byte type) followed by that many
 * bytes. Lengths are bounded before allocation, so a hostile length can waste a comparison, not
 * memory.
 *
 * <p>Keys are not the secret itself: {@code connection = HMAC(secret, "keys" || host-nonce ||
 * client-nonce)}, with one key per direction derived from it.
 */
public final class Messages {
    /**
     * The protocol number.
     */
    public static final int PROTOCOL = 3;

    /**
     * The largest message accepted from anyone.
     */
    static final int MAX_MESSAGE = 64 * 1024 * 1024;
    /**
     * The largest pre-handshake message, so that an unauthenticated peer cannot force one large
     * allocation.
     */
    private static final int MAX_HANDSHAKE = 256;

    // Message types. These type numbers are sent on the wire. Changing one breaks peers that
    // speak the same PROTOCOL.
    public static final byte CHALLENGE = 1;
    public static final byte AUTH = 2;
    public static final byte AUTH_OK = 3;
    public static final byte HELLO = 4;
    public static final byte ACCEPT = 5;
    public static final byte REJECT = 6;
    public static final byte REQUEST = 7;
    public static final byte IDLE = 8;
    public static final byte TILE = 9;
    public static final byte CONTEXT = 10;
    public static final byte RESULT = 11;
    public static final byte DONE = 12;
    public static final byte MERGED = 13;
    public static final byte FAILED = 14;

    private Messages() {
    }

    /**
     * A received message and a stream over its fields.
     */
    public record Message(byte type, DataInputStream body) {
    }

    public static Message read(DataInputStream in) throws IOException {
        return read(in, MAX_MESSAGE);
    }

    /** Reads one bounded pre-handshake message without accepting post-handshake data sizes. */
    static Message readHandshake(DataInputStream in) throws IOException {
        // Before authentication a message is at most 256 bytes.
        return read(in, MAX_HANDSHAKE);
    }

    private static Message read(DataInputStream in, int largest) throws IOException {
        int length = in.readInt();
        // The length counts the type byte, so below 1 is malformed. It is checked before the
        // payload is allocated.
        if (length < 1 || length > largest) {
            throw new IOException("bad message length " + length);
        }
        byte type = in.readByte();
        // The payload is the length minus the type byte, so a length of 1 gives an empty body.
        byte[] payload = new byte[length - 1];
        in.readFully(payload);
        return new Message(type, new DataInputStream(new ByteArrayInputStream(payload)));
    }

    /**
     * Builds one message in memory; {@link #send} frames it and writes it under the stream's lock.
     */
    public static final class Writer {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        public final DataOutputStream out = new DataOutputStream(bytes);
        private final byte type;

        public Writer(byte type) {
            this.type = type;
        }

        public void send(DataOutputStream to) throws IOException {
            byte[] payload = bytes.toByteArray();
            synchronized (to) { // a session's senders share one stream
                // The written length includes the type byte, matching read(). Writing and flushing
                // under the lock keeps frames from interleaving.
                to.writeInt(payload.length + 1);
                to.writeByte(type);
                to.write(payload);
                to.flush();
            }
        }
    }

    /**
     * A length-prefixed byte field.
     */
    public static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    public static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Bounded before allocating. A length past the remaining body then fails in readFully with
        // an EOFException.
        if (length < 0 || length > MAX_MESSAGE) throw new IOException("bad length " + length);
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    public static byte[] nonce() {
        byte[] nonce = new byte[32];
        // A fresh 32-byte random nonce from each side makes every connection's keys differ.
        new SecureRandom().nextBytes(nonce);
        return nonce;
    }

    /**
     * The keys of one connection: first to the host, second to the client.
     */
    record Keys(byte[] toHost, byte[] toClient) {
    }

    static Keys keys(byte[] secret, byte[] hostNonce, byte[] clientNonce) {
        // The distinct labels give the two directions different keys, derived from a connection
        // key tied to both nonces.
        byte[] connection = hmac(secret, "keys", hostNonce, clientNonce);
        return new Keys(
                hmac(connection, "to host"),
                hmac(connection, "to client"));
    }

    /**
     * The challenge proof of one side, labelled with its {@code role}.
     */
    public static byte[] proof(byte[] secret, String role, byte[] hostNonce, byte[] clientNonce) {
        // The role label makes each side's proof differ, so one side's proof cannot be echoed back
        // as the other's.
        return hmac(secret, role, hostNonce, clientNonce);
    }

    private static byte[] hmac(byte[] key, String label, byte[]... data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // The label and data are hashed back to back with no separator or lengths.
            mac.update(label.getBytes(StandardCharsets.UTF_8));
            for (byte[] part : data) mac.update(part);
            return mac.doFinal();
        } catch (GeneralSecurityException impossible) {
            // Every Java platform must provide HmacSHA256, so this is not expected to happen.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Constant-time comparison; a proof is 32 bytes.
     */
    public static boolean sameProof(byte[] a, byte[] b) {
        // Arrays of different lengths compare unequal.
        return MessageDigest.isEqual(a, b);
    }

    /**
     * Buffered data streams both ways.
     */
    static DataInputStream input(InputStream stream) {
        // Output is buffered too, so every write must be flushed, as Writer.send does.
        return new DataInputStream(new BufferedInputStream(stream, 65536));
    }

    static DataOutputStream output(OutputStream stream) {
        return new DataOutputStream(new BufferedOutputStream(stream, 65536));
    }
}
