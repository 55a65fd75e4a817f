package io.github.sytanor.ultrafastpregen.link;

import io.github.sytanor.ultrafastpregen.api.PregenApi;
import io.github.sytanor.ultrafastpregen.api.PregenRequest;
import io.github.sytanor.ultrafastpregen.api.PregenStatus;
import io.github.sytanor.ultrafastpregen.api.PregenWorlds;
import io.github.sytanor.ultrafastpregen.api.StartResult;
import io.github.sytanor.ultrafastpregen.link.api.LinkClientStatus;
import io.github.sytanor.ultrafastpregen.link.region.RegionReader;
import io.github.sytanor.ultrafastpregen.link.tool.RegionWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A client's side of Link: dial the host, authenticate, then loop: ask for a tile,
 * fill it in a separate world, send back only the chunks that changed, wait for the
 * host to merge them, and ask again. All of it on one thread of one socket.
 */
final class LinkClient {

    /**
     * Set by start() and cleared by stop(); at most one client is reachable through it.
     */
    private static volatile LinkClient running;

    private final NetworkConfig config;
    private volatile boolean stopped;
    /**
     * Holds the socket being connected as well as the open one, so stop() can close either.
     */
    private volatile Socket socket;
    /** Whether this client's own generator is running a tile, for stop() to halt. */
    private volatile boolean generating;

    /** A chunk of the host's around the tile: its framed bytes and the hash sent with it. */
    private record Context(ByteBuffer frame, byte[] hash) {
    }

    /**
     * Written by the client thread and read by status commands on other threads, hence volatile.
     */
    private volatile String state = "starting";
    private volatile long tilesDone;
    private volatile long chunksSent;
    /** Why the last attempt failed, for the answer to a status command. */
    private volatile String problem;
    /** True from the moment the host answers to the moment the connection drops. */
    private volatile boolean connected;
    private volatile String address;

    private LinkClient(NetworkConfig config) {
        this.config = config;
        // The first of the invite's addresses to answer becomes the one named in the
        // status.
        this.address = config.host;
    }

    static LinkClient running() {
        return running;
    }

    static void start(NetworkConfig config) {
        LinkClient client = new LinkClient(config);
        running = client;
        Thread thread = new Thread(client::run, "UFP-Link-Client");
        thread.setDaemon(true);
        thread.start();
    }

    static void stop() {
        LinkClient client = running;
        // Cleared before the flags so running() stops returning this client at once.
        running = null;
        if (client == null) {
            return;
        }
        client.stopped = true;
        // Only a tile's own run is stopped, so a pregen the client did not start is left alone.
        if (client.generating) {
            UfpLink.pregen().stop();
        }
        Socket socket = client.socket;
        if (socket != null) {
            try {
                // Closing the socket breaks any blocking read or connect; run() then sees stopped
                // and returns.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---------------- status ----------------

    /** What the client is doing, as one line, for /ufplink status. */
    String describe() {
        // Locale.ROOT fixes "%,d" to comma grouping, e.g. 12,345 chunks sent.
        return String.format(Locale.ROOT, "Client %s of %s, port %d: %s | %d tiles, %,d chunks sent",
                config.name, address, config.port, state, tilesDone, chunksSent);
    }

    LinkClientStatus status() {
        return new LinkClientStatus(config.name, address, config.port, state, tilesDone, chunksSent);
    }

    boolean connected() {
        return connected;
    }

    String problem() {
        return problem;
    }

    // ---------------- connection ----------------

    /**
     * Words a failure for the player to act on rather than as Java's message.
     * {@code connected} tells a connection that was lost from one never made.
     */
    private String explain(Exception e, boolean connected) {
        // Several addresses are listed with a space after each comma.
        String where = config.host.replace(",", ", ") + ", port " + config.port;
        if (e instanceof EOFException) {
            return "the host closed the connection";
        }
        // Checked before SocketException below, of which ConnectException is a subclass.
        if (e instanceof ConnectException) {
            return "nothing answers at " + where + ": is the host running, and is this its address?";
        }
        if (e instanceof SocketTimeoutException) {
            return "no answer from " + where + ": allow that port through the host's firewall";
        }
        if (e instanceof UnknownHostException) {
            return "there is no machine named " + config.host;
        }
        // Any other SocketException before the host answered falls through to Java's own message.
        if (connected && e instanceof SocketException) {
            return "the connection to the host was lost";
        }
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Try each of the comma-separated addresses in order: ten seconds to connect
     * when there is one, three each when there are several. The first that answers
     * becomes {@link #address}.
     */
    private Socket connect() throws IOException {
        String[] hosts = config.host.split(",");
        IOException last = null;
        for (String host : hosts) {
            Socket candidate = new Socket();
            // Published before connect() so stop() can abort a connect that is still pending.
            socket = candidate;
            try {
                // With six addresses, a host that answers on none takes up to 6 × 3 = 18 s per
                // attempt.
                candidate.connect(new InetSocketAddress(host.trim(), config.port),
                        hosts.length > 1 ? 3000 : 10000);
                address = host.trim();
                return candidate;
            } catch (IOException e) {
                // A failed candidate is closed here; only the one returned is closed by the
                // caller's try-with-resources.
                candidate.close();
                last = e;
            }
        }
        throw last;
    }

    private void run() {
        String reported = null;
        // The loop also ends when the server shuts down.
        while (!stopped && UfpLink.worlds().serverRunning()) {
            // Local flag: the TCP connection was made, for explain(). The field this.connected is
            // set only after the handshake.
            boolean connected = false;
            state = "connecting";
            try (Socket s = connect()) {
                connected = true;
                s.setTcpNoDelay(true);
                DataInputStream inRaw = Messages.input(s.getInputStream());
                DataOutputStream outRaw = Messages.output(s.getOutputStream());
                // Authentication runs on the raw streams; everything after it is sealed, with a
                // separate key per direction.
                Messages.Keys keys = authenticate(inRaw, outRaw);
                DataInputStream in = Sealed.input(inRaw, keys.toClient());
                DataOutputStream out = Sealed.output(outRaw, keys.toHost());

                handshake(in, out);
                reported = null;
                problem = null;
                this.connected = true;
                work(in, out);
            } catch (IOException | RuntimeException e) {
                this.connected = false;
                // A failure caused by stop() closing the socket ends the thread without logging.
                if (stopped) {
                    return;
                }
                // Log a problem once, then keep retrying in silence until it changes.
                String why = explain(e, connected);
                if (!why.equals(reported)) {
                    UfpLink.LOGGER.warn("[UFP Link] Client: {}; trying again every 10 s", why);
                }
                reported = why;
                problem = why;
                state = "waiting for the host (" + why + ")";
                sleep(10_000);
            }
        }
    }

    /** Both sides prove they know the secret; the session keys come from it and both nonces. */
    private Messages.Keys authenticate(DataInputStream in, DataOutputStream out)
            throws IOException {
        Messages.Message challenge = Messages.readHandshake(in);
        if (challenge.type() != Messages.CHALLENGE) {
            throw new IOException("the host did not start the handshake");
        }
        // Both sides must speak the same PROTOCOL; any other version ends the attempt with a message
        // naming both.
        int version = challenge.body().readInt();
        if (version != Messages.PROTOCOL) {
            throw new IOException("the host speaks protocol " + version
                    + ", this client " + Messages.PROTOCOL
                    + ": use the same version of Link on both");
        }
        byte[] hostNonce = new byte[32];
        challenge.body().readFully(hostNonce);
        byte[] nonce = Messages.nonce();
        Messages.Writer reply = new Messages.Writer(Messages.AUTH);
        reply.out.write(nonce);
        // The proof labels differ by side, so one side's proof never matches the other's.
        reply.out.write(Messages.proof(config.secret, "client", hostNonce, nonce));
        reply.send(out);

        Messages.Message answer = Messages.readHandshake(in);
        if (answer.type() != Messages.AUTH_OK) {
            throw new IOException("the host refused the secret");
        }
        // The host must prove the secret too.
        byte[] theirProof = new byte[32];
        answer.body().readFully(theirProof);
        // Without this check a host could accept any proof and pass as the real one.
        if (!Messages.sameProof(theirProof,
                Messages.proof(config.secret, "host", hostNonce, nonce))) {
            throw new IOException("the host does not know the secret");
        }
        // Keys depend on both nonces, so each connection gets fresh ones.
        return Messages.keys(config.secret, hostNonce, nonce);
    }

    /** Tell the host who this client is and wait for it to accept. */
    private void handshake(DataInputStream in, DataOutputStream out) throws IOException {
        // Field order here must match what the host reads from HELLO.
        Messages.Writer ready = new Messages.Writer(Messages.HELLO);
        ready.out.writeInt(Messages.PROTOCOL);
        ready.out.writeUTF(config.name);
        ready.out.writeUTF(UfpLink.version());
        ready.out.writeInt(Runtime.getRuntime().availableProcessors());
        ready.out.writeLong(Runtime.getRuntime().maxMemory());
        ready.out.writeUTF(System.getProperty("os.name", "?")
                + " " + System.getProperty("os.arch", ""));
        Messages.writeBytes(ready.out,
                Fingerprint.compute().toJsonString().getBytes(StandardCharsets.UTF_8));
        ready.send(out);

        Messages.Message welcome = Messages.read(in);
        // REJECT is a refusal with a reason, ACCEPT the welcome; anything else ends the connection.
        if (welcome.type() == Messages.REJECT) {
            throw new IOException("the host refused this client: " + welcome.body().readUTF());
        }
        if (welcome.type() != Messages.ACCEPT) {
            throw new IOException("unexpected answer " + welcome.type());
        }
        UfpLink.LOGGER.info("[UFP Link] Client {}: connected to the host {}:{}",
                config.name, address, config.port);
        state = "connected";
    }

    // ---------------- working ----------------

    private void work(DataInputStream in, DataOutputStream out) throws IOException {
        while (!stopped) {
            // Each round asks for work; the answer is either IDLE or TILE.
            new Messages.Writer(Messages.REQUEST).send(out);
            Messages.Message reply = Messages.read(in);
            if (reply.type() == Messages.IDLE) {
                int seconds = reply.body().readInt();
                state = "idle: " + reply.body().readUTF();
                // The seconds are widened to long before multiplying, so a large wait cannot
                // overflow int.
                sleep(seconds * 1000L);
                continue;
            }
            if (reply.type() != Messages.TILE) {
                throw new IOException("unexpected message " + reply.type());
            }
            DataInputStream tile = reply.body();
            long tileId = tile.readLong();
            String dimension = tile.readUTF();
            int minCx = tile.readInt();
            int minCz = tile.readInt();
            int tileChunks = tile.readInt();
            int contextChunks = tile.readInt();
            Map<ChunkPos, Context> context = new HashMap<>();
            // The tile message gives the count of CONTEXT frames that follow it, each a host
            // chunk with its hash.
            for (int i = 0; i < contextChunks; i++) {
                Messages.Message frame = Messages.read(in);
                if (frame.type() != Messages.CONTEXT) {
                    throw new IOException("expected the tile's context");
                }
                ChunkPos pos = new ChunkPos(frame.body().readInt(), frame.body().readInt());
                byte[] chunkHash = new byte[32];
                frame.body().readFully(chunkHash);
                context.put(pos, new Context(ByteBuffer.wrap(Messages.readBytes(frame.body())), chunkHash));
            }
            generate(tileId, dimension, minCx, minCz, tileChunks, context, in, out);
        }
    }

    private void generate(long tileId, String dimension, int minCx, int minCz, int tileChunks,
            Map<ChunkPos, Context> context, DataInputStream in, DataOutputStream out)
            throws IOException {
        String name = "tile at chunk [" + minCx + ", " + minCz + "]";
        PregenWorlds worlds = UfpLink.worlds();
        if (!worlds.dimensions().contains(dimension)) {
            // The host is told this tile failed and the loop asks for the next one.
            fail(out, tileId, "this client has no " + dimension);
            return;
        }
        String id = SeparateWorld.idFor(dimension);
        Path folder = worlds.separateWorldFolder(dimension, id);
        state = "generating " + name
                + " (" + context.size() + " chunks of the host around it)";

        String separate = null;
        String problem;
        try {
            // Clear whatever an earlier tile left in the folder.
            SeparateWorld.delete(folder);
            // The host's chunks go in before the world opens.
            writeContext(folder, context);
            separate = worlds.openSeparateWorld(dimension, id);
            problem = run(separate, minCx, minCz, tileChunks);
        } finally {
            // Cleared on every exit, including an exception from the run, so stop() never halts an
            // unrelated pregen.
            generating = false;
            if (separate != null) {
                try {
                    worlds.closeSeparateWorld(separate);
                } catch (IOException | RuntimeException e) {
                    UfpLink.LOGGER.warn("[UFP Link] Closing the separate world failed", e);
                }
            }
        }
        if (problem != null) {
            fail(out, tileId, "the run stopped: " + problem);
            SeparateWorld.delete(folder);
            return;
        }

        state = "sending " + name;
        int margin = worlds.neighborChunks();
        int sent = 0;
        int unchanged = 0;
        for (Path file : regionFiles(folder.resolve("region"))) {
            try (RegionReader reader = RegionReader.open(file)) {
                for (int[] c : reader.chunks()) {
                    ChunkPos pos = new ChunkPos(c[0], c[1]);
                    // Only the tile and its neighbour margin go back.
                    if (pos.x < minCx - margin || pos.x >= minCx + tileChunks + margin
                            || pos.z < minCz - margin || pos.z >= minCz + tileChunks + margin) {
                        continue;
                    }
                    ByteBuffer frame = reader.frame(pos.x, pos.z);
                    // A chunk of the host's that came back unchanged is not sent again.
                    Context sentBefore = context.get(pos);
                    // ByteBuffer.equals compares the remaining bytes without moving either
                    // position, so the frame can still be read below.
                    if (sentBefore != null && sentBefore.frame().equals(frame)) {
                        unchanged++;
                        continue;
                    }
                    Messages.Writer message = new Messages.Writer(Messages.RESULT);
                    message.out.writeLong(tileId);
                    message.out.writeInt(pos.x);
                    message.out.writeInt(pos.z);
                    // A chunk the host supplied goes back with the hash the host sent for it.
                    message.out.writeBoolean(sentBefore != null);
                    if (sentBefore != null) {
                        message.out.write(sentBefore.hash());
                    }
                    byte[] bytes = new byte[frame.remaining()];
                    frame.get(bytes);
                    Messages.writeBytes(message.out, bytes);
                    message.send(out);
                    sent++;
                }
            }
        }
        // DONE ends the tile, and the host answers MERGED once it has merged the chunks.
        Messages.Writer end = new Messages.Writer(Messages.DONE);
        end.out.writeLong(tileId);
        end.send(out);

        state = "waiting for the host to merge " + name;
        Messages.Message merged = Messages.read(in);
        if (merged.type() != Messages.MERGED) {
            throw new IOException("expected MERGED");
        }
        // Counters change only after the host confirms the merge.
        tilesDone++;
        chunksSent += sent;
        UfpLink.LOGGER.info("[UFP Link] Client {}: {} done, {} chunks sent ({} of the host's were unchanged).",
                config.name, name, sent, unchanged);
        // The folder is removed only after the merge; a failed run removes it above.
        SeparateWorld.delete(folder);
        state = "connected";
    }

    /** Write the host's chunks into the separate world's region files, one file per region. */
    private static void writeContext(Path folder, Map<ChunkPos, Context> context)
            throws IOException {
        // Grouped so each region file is opened and committed once.
        Map<Long, List<ChunkPos>> byRegion = new LinkedHashMap<>();
        for (ChunkPos pos : context.keySet()) {
            byRegion.computeIfAbsent(
                    ChunkPos.asLong(pos.getRegionX(), pos.getRegionZ()),
                    k -> new ArrayList<>()).add(pos);
        }
        for (var e : byRegion.entrySet()) {
            // Region coordinates name the file, e.g. chunk (-1, 40) is in region (-1, 1),
            // "r.-1.1.mca".
            String fileName = "r." + ChunkPos.getX(e.getKey()) + "." + ChunkPos.getZ(e.getKey()) + ".mca";
            try (RegionWriter writer = RegionWriter.open(folder.resolve("region").resolve(fileName))) {
                for (ChunkPos pos : e.getValue()) {
                    writer.write(pos.x, pos.z, context.get(pos).frame());
                }
                // Committed before close for each region file.
                writer.commit();
            }
        }
    }

    /**
     * Generate the tile in the separate world and wait for it. Returns the reason
     * the run stopped, or null when it completed.
     */
    private String run(String dimension, int minCx, int minCz, int tileChunks) {
        // For minCx 32 and 16 tile chunks: side 256 blocks, centre x 512 + 128 = 640, radius 128,
        // covering blocks 512 to 767, chunks 32 to 47.
        int side = tileChunks * 16;
        int centerX = minCx * 16 + side / 2;
        int centerZ = minCz * 16 + side / 2;
        PregenApi pregen = UfpLink.pregen();
        StartResult started = pregen.start(PregenRequest.square(dimension, centerX,
                centerZ, side / 2)
                .withBatchSize(side)
                .keepingExistingChunks());
        if (!started.started()) {
            return started.message();
        }
        // Set only once the run has started, so a failed start leaves stop() nothing to halt.
        generating = true;
        // Polls every half second until the run ends.
        while (pregen.isRunning()) {
            sleep(500);
        }
        PregenStatus status = pregen.status().orElse(null);
        // Only COMPLETED counts as success; otherwise the stage is the reason, or "no status"
        // without one.
        return status != null && status.state() == PregenStatus.State.COMPLETED
                ? null : status != null ? status.stage() : "no status";
    }

    private static void fail(DataOutputStream out, long tileId, String reason)
            throws IOException {
        UfpLink.LOGGER.warn("[UFP Link] Client: {}", reason);
        Messages.Writer message = new Messages.Writer(Messages.FAILED);
        message.out.writeLong(tileId);
        message.out.writeUTF(reason);
        message.send(out);
    }

    private static List<Path> regionFiles(Path region) throws IOException {
        // No region folder means nothing to send; only the end message goes.
        if (!Files.isDirectory(region)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(region)) {
            // Sorted so chunks are always sent in the same file order.
            return files.filter(file -> RegionReader.regionOf(file) != null)
                    .sorted()
                    .toList();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, but the caller goes on without an exception.
            Thread.currentThread().interrupt();
        }
    }
}
