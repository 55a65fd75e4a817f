/*
 * Serves one connected client on its own thread. It proves both sides know the shared secret, then
 * switches both streams to sealed ones keyed from that exchange. It checks the client's HELLO
 * against this host's fingerprint, and then answers each REQUEST with either a tile or an IDLE
 * message. A tile's lifecycle runs through handOut and generate: assign, read context, send,
 * collect RESULTs, then merge or release. The status fields are volatile because the session
 * thread writes them while describe and machine read them from other threads, and the finally
 * block reports the session's end to the job and the host.
 */
package io.github.sytanor.ultrafastpregen.link;

import io.github.sytanor.ultrafastpregen.link.api.LinkMachine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class HostSession implements Runnable {
    private final LinkHost host;
    private final Socket socket;
    /**
     * Written only by the session thread, read by describe and machine from other threads, hence
     * volatile.
     */
    private volatile String name = "?";
    private volatile String state = "connecting";
    private volatile long tilesDone;
    private volatile long chunksReceived;
    private volatile long bytesReceived;
    private volatile String version = "?";
    private volatile int threads;
    private volatile long maxHeap;
    private volatile String system = "?";
    /**
     * Set only for the duration of generate and cleared in its finally, so null means no tile is
     * in progress and machine reports coordinates 0, 0 with false.
     */
    private volatile HostJob.Tile tile;
    private volatile double chunksPerSecond;
    private final long connectedAt = System.currentTimeMillis();
    /**
     * Set by close before the socket is closed, so the exception that close causes in run is not
     * logged as the client leaving.
     */
    private volatile boolean closing;

    HostSession(LinkHost host, Socket socket) {
        this.host = host;
        this.socket = socket;
    }

    String describe() {
        return String.format(Locale.ROOT, "%s (%s): %s, %d tiles, %,d chunks",
            name, socket.getRemoteSocketAddress(), state, tilesDone, chunksReceived);
    }

    String name() {
        return name;
    }

    LinkMachine machine() {
        // Reads the volatile tile once so the coordinates and the in-progress flag come from the
        // same value even if generate clears it meanwhile.
        var current = tile;
        return new LinkMachine(name, String.valueOf(socket.getRemoteSocketAddress()), version, threads,
            maxHeap, system, state, current != null ? current.tileX : 0, current != null ? current.tileZ : 0,
            current != null, tilesDone, chunksReceived, bytesReceived, chunksPerSecond,
            System.currentTimeMillis() - connectedAt);
    }

    void close() {
        // Closing the socket makes a blocked read in run throw; the flag is set first so that
        // throw is not logged.
        closing = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        // Try-with-resources on the existing socket closes it on every path out of run, including
        // a refused authentication or handshake.
        try (socket) {
            // Short 15-second read timeout while the client has not yet proved it knows the
            // secret.
            socket.setSoTimeout(15_000);
            var in = Messages.input(socket.getInputStream());
            var out = Messages.output(socket.getOutputStream());

            var keys = authenticate(in, out);
            if (keys == null) {
                return;
            }
            // Raised to 120 seconds once authenticated; generate lifts it entirely while a client
            // works on a tile.
            socket.setSoTimeout(120_000);
            in = Sealed.input(in, keys.toHost());
            out = Sealed.output(out, keys.toClient());

            if (handshake(in, out)) {
                host.joined(this);
                // Ends when close shuts the socket; otherwise a failed read throws out to the
                // catch below.
                while (!socket.isClosed()) {
                    var message = Messages.read(in);
                    // REQUEST: the client asks for work
                    if (message.type() != Messages.REQUEST) {
                        throw new IOException("unexpected message " + message.type());
                    }
                    var job = HostJob.current();
                    // An IDLE reply is sent both when no job runs and when handOut finds no tile
                    // to give, with the job's own reason in the second case.
                    if (job == null || !handOut(job, in, out)) {
                        state = "idle";
                        var wait = new Messages.Writer(Messages.IDLE);
                        wait.out.writeInt(5);
                        wait.out.writeUTF(job == null
                            ? "no distributed pregen is running" : job.idleReason());
                        wait.send(out);
                        if (job != null) {
                            job.endIfStopped();
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException failure) {
            if (!closing) {
                // A state starting with generating or merging means a tile was in progress when
                // the session broke; generate's catch has already released it.
                var during = state.startsWith("generating") || state.startsWith("merging")
                    ? " while " + state + "; that tile goes back to the queue" : "";
                // End of stream and socket errors read as the client hanging up; any other failure
                // is logged with its own text.
                var why = failure instanceof EOFException || failure instanceof SocketException
                    ? "it closed the connection" : failure.toString();
                UfpLink.LOGGER.info("[UFP Link] Client {} left{}: {}", name, during, why);
            }
        } finally {
            // Runs on every exit, so the current job can drop anything held for this session and
            // the host can remove it.
            var job = HostJob.current();
            if (job != null) {
                job.release(this);
            }
            host.left(this);
        }
    }

    /**
     * Challenge and response. The host sends a fresh nonce (CHALLENGE). The client answers (AUTH)
     * with its own 32-byte nonce and a 32-byte proof over both nonces under the label "client".
     * The host replies (AUTH_OK) with its own proof under "host". The two labels keep one side's
     * proof from passing as the other's. Returns the session keys, or null after recording the
     * refusal.
     */
    private Messages.Keys authenticate(DataInputStream in, DataOutputStream out) throws IOException {
        var challenge = Messages.nonce();
        var challengeMessage = new Messages.Writer(Messages.CHALLENGE);
        challengeMessage.out.writeInt(Messages.PROTOCOL);
        challengeMessage.out.write(challenge);
        challengeMessage.send(out);

        var auth = Messages.readHandshake(in);
        if (auth.type() != Messages.AUTH) {
            throw new IOException("expected AUTH");
        }
        // The AUTH body is the 32-byte client nonce followed by the 32-byte proof; readFully
        // throws if either is short.
        var client = new byte[32];
        auth.body().readFully(client);
        var proof = new byte[32];
        auth.body().readFully(proof);

        var secret = host.config().secret;
        // The expected proof is computed here from the secret, the label client, the host's
        // challenge and the client's nonce.
        if (!Messages.sameProof(proof, Messages.proof(secret, "client", challenge, client))) {
            UfpLink.LOGGER.warn("[UFP Link] A connection from {} did not know the secret",
                socket.getRemoteSocketAddress());
            host.refused("?", String.valueOf(socket.getRemoteSocketAddress()),
                "It does not have this host's secret.");
            // Null makes run return at once, and its try-with-resources closes the socket.
            return null;
        }
        var ok = new Messages.Writer(Messages.AUTH_OK);
        ok.out.write(Messages.proof(secret, "host", challenge, client));
        ok.send(out);
        // The session keys depend on the secret and both nonces, so a different challenge or
        // client nonce yields different keys.
        return Messages.keys(secret, challenge, client);
    }

    /**
     * Reads HELLO fields in a fixed order: protocol, name, version, threads, max heap, system,
     * then fingerprint JSON. This order must match the client's writer. The client gets a REJECT
     * with the reason on refusal, or an ACCEPT on acceptance.
     */
    private boolean handshake(DataInputStream in, DataOutputStream out) throws IOException {
        var helloMessage = Messages.read(in);
        if (helloMessage.type() != Messages.HELLO) {
            throw new IOException("expected HELLO");
        }
        // Each read must follow the client's write order exactly; a mismatch misreads every later
        // field or throws.
        var protocol = helloMessage.body().readInt();
        name = helloMessage.body().readUTF();
        version = helloMessage.body().readUTF();
        threads = helloMessage.body().readInt();
        maxHeap = helloMessage.body().readLong();
        system = helloMessage.body().readUTF();
        // The fingerprint arrives as a byte block decoded as UTF-8 JSON.
        var theirs = Fingerprint.fromJson(
            new String(Messages.readBytes(helloMessage.body()), StandardCharsets.UTF_8));

        var problems = new ArrayList<String>();
        if (protocol != Messages.PROTOCOL) {
            problems.add("protocol " + protocol + ", the host speaks " + Messages.PROTOCOL);
        }
        var comparison = Fingerprint.compare(theirs, Fingerprint.compute());
        problems.addAll(comparison.blocking());
        // Differences are added only when nothing blocks, so a client with blocking problems is
        // told just those.
        if (comparison.blocking().isEmpty()) {
            problems.addAll(comparison.differences());
        }
        if (!problems.isEmpty()) {
            // The problems are worded from the host's side; forClient rewrites them to read
            // correctly on the client.
            var reason = forClient(String.join(" ", problems));
            var reject = new Messages.Writer(Messages.REJECT);
            reject.out.writeUTF(reason);
            reject.send(out);
            UfpLink.LOGGER.warn("[UFP Link] Client {} ({}) refused: {}", name, version, reason);
            host.refused(name, String.valueOf(socket.getRemoteSocketAddress()), reason);
            return false;
        }
        var accept = new Messages.Writer(Messages.ACCEPT);
        accept.out.writeUTF("Accepted by Ultra Fast Pregen Link " + UfpLink.version());
        accept.send(out);
        UfpLink.LOGGER.info("[UFP Link] Client {} ({}, {}) joined", name,
            socket.getRemoteSocketAddress(), version);
        // Leaves connecting for idle only after ACCEPT has been sent.
        state = "idle";
        return true;
    }

    /**
     * Returns true once one tile has been sent, whether it merged or failed; returns false when
     * assign has nothing left for this client. Tiles found already generated are skipped and the
     * loop asks for the next one within the same request.
     */
    private boolean handOut(HostJob job, DataInputStream in, DataOutputStream out) throws IOException {
        while (true) {
            HostJob.Tile tile = job.assign(this);
            if (tile == null) {
                return false;
            }
            List<HostJob.Context> context;
            try {
                state = "reading the host's chunks for tile [" + tile.tileX + ", " + tile.tileZ + "]";
                context = job.context(tile);
            } catch (IOException | RuntimeException failure) {
                // The tile is released before rethrowing so it is not left assigned to a session
                // that is about to end.
                job.release(tile);
                throw failure;
            }
            if (job.alreadyGenerated(tile, context)) {
                // Skipped tiles are never sent; the loop continues with another assignment.
                job.skip(tile);
                continue;
            }
            generate(job, tile, context, in, out);
            return true;
        }
    }

    /**
     * Sends a TILE header, then one CONTEXT per context chunk. It then reads RESULT messages
     * until a DONE (merge) or a FAILED (client gave up). Any other message or failure releases
     * the tile and rethrows, which ends the session.
     */
    private void generate(HostJob job, HostJob.Tile tile, List<HostJob.Context> context,
                          DataInputStream in, DataOutputStream out) throws IOException {
        state = "generating tile [" + tile.tileX + ", " + tile.tileZ + "]";
        // Published for machine; the finally below clears it on every exit.
        this.tile = tile;
        // Timing starts before the context is sent, so chunksPerSecond includes transfer time.
        var started = System.nanoTime();
        try {
            var header = new Messages.Writer(Messages.TILE);
            header.out.writeLong(tile.unit);
            header.out.writeUTF(job.dimension);
            header.out.writeInt(tile.minChunkX);
            header.out.writeInt(tile.minChunkZ);
            header.out.writeInt(job.tileChunks);
            header.out.writeInt(context.size());
            header.send(out);
            for (var piece : context) {
                var part = new Messages.Writer(Messages.CONTEXT);
                part.out.writeInt(piece.pos().x);
                part.out.writeInt(piece.pos().z);
                part.out.write(piece.hash());
                // Copies the remaining bytes through a duplicate, so the shared buffer's own
                // position is left untouched for other readers.
                var frame = new byte[piece.frame().remaining()];
                piece.frame().duplicate().get(frame);
                Messages.writeBytes(part.out, frame);
                part.send(out);
            }

            // A timeout of zero means reads wait without limit, since generating a tile can take
            // longer than 120 seconds.
            socket.setSoTimeout(0);
            var results = new ArrayList<HostJob.Replacement>();
            Messages.Message message;
            // RESULT: one generated chunk; anything else ends the tile
            while ((message = Messages.read(in)).type() == Messages.RESULT) {
                var body = message.body();
                // Each RESULT must carry this tile's unit; a stray unit fails the session and
                // releases the tile.
                if (body.readLong() != tile.unit) {
                    throw new IOException("a result for another tile");
                }
                var pos = new ChunkPos(body.readInt(), body.readInt());
                byte[] base = null;
                // A boolean flag says whether a 32-byte base hash follows.
                if (body.readBoolean()) {
                    base = new byte[32];
                    body.readFully(base);
                }
                var frame = Messages.readBytes(body);
                results.add(new HostJob.Replacement(pos, ByteBuffer.wrap(frame), base));
                // The counters grow per RESULT, before any merge, so chunks from a tile that later
                // fails still count.
                chunksReceived++;
                bytesReceived += frame.length;
            }
            if (message.type() == Messages.DONE) {
                if (message.body().readLong() != tile.unit) {
                    throw new IOException("DONE for another tile");
                }
                // The no-limit timeout is only for waiting on the client; merging runs under the
                // normal 120 seconds.
                socket.setSoTimeout(120_000);
                state = "merging tile [" + tile.tileX + ", " + tile.tileZ + "]";
                job.merge(tile, results);
                tilesDone++;
                // Uses the full tile area, not the number of results: with tileChunks 32 and 8
                // seconds elapsed, 32 * 32 / 8 gives 128 chunks per second.
                chunksPerSecond = job.tileChunks * job.tileChunks
                    / ((System.nanoTime() - started) / 1e9);
                var merged = new Messages.Writer(Messages.MERGED);
                merged.out.writeLong(tile.unit);
                merged.out.writeInt(results.size());
                merged.send(out);
                UfpLink.LOGGER.info("[UFP Link] Tile [{}, {}] from {} merged ({} chunks). {}",
                    tile.tileX, tile.tileZ, name, results.size(), job.describe());
                state = "idle";
            } else if (message.type() == Messages.FAILED) {
                // The unit in FAILED is read but not compared with the tile.
                message.body().readLong();
                var why = message.body().readUTF();
                UfpLink.LOGGER.warn("[UFP Link] Client {} could not generate tile [{}, {}]: {}",
                    name, tile.tileX, tile.tileZ, why);
                // A FAILED tile is handed back and the session stays open for the next REQUEST.
                job.release(tile);
                state = "idle";
            } else {
                throw new IOException("unexpected message " + message.type());
            }
        } catch (IOException | RuntimeException failure) {
            // Any failure in sending, reading or merging hands the tile back before the session
            // ends.
            job.release(tile);
            throw failure;
        } finally {
            this.tile = null;
        }
    }

    /**
     * Plain substring replacements applied in order; the leading space in " here" keeps words like
     * where from matching, so "missing here" becomes "missing on the host".
     */
    private static String forClient(String problems) {
        return problems.replace("the source world", "this client")
            .replace("the source has", "this client has")
            .replace("only in the source", "only on this client")
            .replace("in the source", "on this client")
            .replace("this world", "the host")
            .replace("this server", "the host")
            .replace(" here", " on the host");
    }
}
