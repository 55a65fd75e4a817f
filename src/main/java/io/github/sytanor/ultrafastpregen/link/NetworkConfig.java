/*
 * Holds the link settings and keeps ufplink-network.conf in step with them. load reads the file as
 * Java properties. It fills each missing or unreadable value with a default or clamps it into
 * range, and replaces a short or non-hex secret with a random one. It rewrites the whole file when
 * any key was missing or the secret was replaced. Instances never change: localClient, asHost,
 * asClient and asNone build copies that are stored only when save writes them, and every copy
 * keeps the same secret array as its source.
 */
package io.github.sytanor.ultrafastpregen.link;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Properties;

/** The settings of the distributed pregen, kept in <i>ufplink-network.conf</i>. */
public final class NetworkConfig {
    /**
     * NONE is also what load uses when the role key is missing or holds any other word.
     */
    public enum Role { NONE, HOST, CLIENT }

    public static final String FILE_NAME = "ufplink-network.conf";

    public final Role role;
    public final int port;
    /** One address or several separated by commas; the client uses the first that answers. */
    public final String host;
    /**
     * Raw key bytes; after load they are the file's hex decoded (at least 16 bytes) or 32 random
     * bytes.
     */
    public final byte[] secret;
    public final String name;
    /**
     * After load, clamped to 16 through 256.
     */
    public final int tileChunks;
    public final boolean localWorker;

    private NetworkConfig(Role role, int port, String host, byte[] secret, String name, int tileChunks,
                          boolean localWorker) {
        this.role = role;
        this.port = port;
        this.host = host;
        this.secret = secret;
        this.name = name;
        this.tileChunks = tileChunks;
        this.localWorker = localWorker;
    }

    /**
     * A client copy pointed at the loopback address with the name "local", keeping this port,
     * secret and tile size, with localWorker turned off.
     */
    NetworkConfig localClient() {
        return new NetworkConfig(Role.CLIENT, port, "127.0.0.1", secret, "local", tileChunks, false);
    }

    /** This config as a host listening on the given port. */
    NetworkConfig asHost(int listenOn) {
        return new NetworkConfig(Role.HOST, listenOn, host, secret, name, tileChunks, localWorker);
    }

    /** This config with an invite's connection settings applied. */
    NetworkConfig asClient(Invite invite) {
        return new NetworkConfig(Role.CLIENT, invite.port(), invite.address(), invite.secret(), name, tileChunks,
                localWorker);
    }

    NetworkConfig asNone() {
        return new NetworkConfig(Role.NONE, port, host, secret, name, tileChunks, localWorker);
    }

    /**
     * Rewrites the whole file from this config, so hand-written comments and any keys not in the
     * template are replaced; the secret goes out as lowercase hex.
     */
    void save(Path configFolder) throws IOException {
        write(configFolder.resolve(FILE_NAME), HexFormat.of().formatHex(secret));
    }

    public static NetworkConfig load(Path configFolder) throws IOException {
        Path file = configFolder.resolve(FILE_NAME);
        Properties values = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                values.load(reader);
            }
        }
        // If any of the seven keys is missing, the file is rewritten at the end with every key set
        // to the value in use, so an absent file is created with defaults.
        boolean complete = values.containsKey("role") && values.containsKey("port") && values.containsKey("host")
                && values.containsKey("secret") && values.containsKey("name")
                && values.containsKey("tile_chunks") && values.containsKey("local_worker");
        String secret = values.getProperty("secret", "").trim();
        // A secret under 32 hex characters (16 bytes), or one that is not hex (an odd length or
        // another character), is replaced by 32 random bytes, written as 64 hex characters;
        // clearing complete makes sure the new secret is saved so it can be copied to the other
        // servers.
        if (secret.length() < 32 || secret.length() % 2 != 0 || !secret.chars().allMatch(HexFormat::isHexDigit)) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            secret = HexFormat.of().formatHex(random);
            complete = false;
        }
        Role role;
        try {
            // Trimmed and upper-cased with the root locale, so "Host " becomes HOST; an unknown
            // word is logged and becomes NONE, while a missing key already reads as "none".
            role = Role.valueOf(values.getProperty("role", "none").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException wrong) {
            UfpLink.LOGGER.warn("[UFP Link] {}: role must be host, client or none; using none", FILE_NAME);
            role = Role.NONE;
        }
        // parse clamps rather than rejects: port=70000 gives 65535, port=0 gives 1, and port=abc
        // or no port gives 25599.
        int port = parse(values.getProperty("port"), 25599, 1, 65535);
        String host = values.getProperty("host", "127.0.0.1").trim();
        String name = values.getProperty("name", defaultName()).trim();
        // tile_chunks=8 becomes 16 and 300 becomes 256; an unreadable or missing value gives 64.
        int tileChunks = parse(values.getProperty("tile_chunks"), 64, 16, 256);
        // Only "true" in any letter case turns this on; any other text, including "yes", is false.
        boolean localWorker = Boolean.parseBoolean(values.getProperty("local_worker", "false").trim());
        NetworkConfig config = new NetworkConfig(role, port, host, HexFormat.of().parseHex(secret), name, tileChunks,
                localWorker);
        // The file is written only here, so a complete file with a valid secret is left as the
        // user wrote it, even when a value in it was clamped or defaulted.
        if (!complete) {
            config.write(file, secret);
        }
        return config;
    }

    private void write(Path file, String secretHex) throws IOException {
        String text =
                "# Ultra Fast Pregen Link: a distributed pregen.\n"
                        + "# role=host: the server players play on; it hands out tiles and merges the chunks clients send back.\n"
                        + "# role=client: a server that generates tiles for a host (it needs the same seed, mods and datapacks).\n"
                        + "# role=none: neither. /ufplink set host, set client and set none change this file; restart the server after editing it by hand.\n"
                        + "role=" + role.name().toLowerCase(Locale.ROOT) + "\n"
                        + "# host: the port it listens on; client: the host's port.\n"
                        + "port=" + port + "\n"
                        + "# client: the host's address; with several, separated by commas, the first that answers.\n"
                        + "host=" + host + "\n"
                        + "# The same secret on the host and every client; keep it private. Anyone with it can send chunks to the host.\n"
                        + "secret=" + secretHex + "\n"
                        + "# client: its name in the host's /ufplink host status.\n"
                        + "name=" + name + "\n"
                        + "# host: the side of a tile in chunks (16 to 256); each tile is generated by one client.\n"
                        + "tile_chunks=" + tileChunks + "\n"
                        + "# host: true to generate tiles on this server too, as one more client (also works with no other machine).\n"
                        + "local_worker=" + localWorker + "\n";
        // Creates the config folder first, so writing works when it does not exist yet.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    /**
     * A missing key arrives as null and fails in trim with a NullPointerException, which is caught
     * with the parse failure to give the fallback.
     */
    private static int parse(String value, int fallback, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(value.trim())));
        } catch (NullPointerException | NumberFormatException wrong) {
            return fallback;
        }
    }

    /**
     * Falls back to "client" when the local host name cannot be resolved, since
     * UnknownHostException is an IOException.
     */
    private static String defaultName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException failure) {
            return "client";
        }
    }
}
