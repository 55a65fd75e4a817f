package io.github.sytanor.ultrafastpregen.manager;

import java.io.IOException;
import java.io.Reader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;

/**
 * The layer's config, in its own file. A file missing a key or a usable token is
 * written back with what it had and defaults for the rest.
 */
final class ManagerConfig {
    static final String FILE_NAME = "ufpmanager.conf";

    final boolean enabled;
    /** Where the page listens: loopback only unless the operator widens it. */
    final String bind;
    final int port;
    /** The secret that grants access to the page. */
    final String token;

    private ManagerConfig(boolean enabled, String bind, int port, String token) {
        this.enabled = enabled;
        this.bind = bind;
        this.port = port;
        this.token = token;
    }

    static ManagerConfig load(Path directory) throws IOException {
        Path file = directory.resolve(FILE_NAME);
        Properties values = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                values.load(reader);
            }
        }
        // A missing key, or a missing file where nothing is read, makes complete false, and the
        // file is then written back.
        boolean complete = values.containsKey("enabled") && values.containsKey("bind")
                && values.containsKey("port");
        String token = values.getProperty("token", "").trim();
        // Anything under 16 characters is regenerated. 24 random bytes become 48 hex characters.
        if (token.length() < 16) {
            // An empty or short token is replaced, never read as the lock being off.
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            token = HexFormat.of().formatHex(random);
            complete = false;
        }
        // Only "false", in any case, turns the page off. Any other value leaves it on.
        boolean enabled = !"false".equalsIgnoreCase(values.getProperty("enabled", "true").trim());
        String bind = values.getProperty("bind", "127.0.0.1").trim();
        int port;
        try {
            // The port is clamped to 1..65535, so 70000 becomes 65535 and 0 becomes 1. A
            // non-number falls back to 25580.
            port = Math.max(1, Math.min(65535,
                    Integer.parseInt(values.getProperty("port", "25580").trim())));
        } catch (NumberFormatException wrong) {
            port = 25580;
        }
        ManagerConfig config = new ManagerConfig(enabled, bind, port, token);
        if (!complete) {
            // The rewrite keeps the values just read but drops any other keys or comments in the
            // file.
            config.write(file);
        }
        return config;
    }

    private void write(Path file) throws IOException {
        String text = ""
                + "# Ultra Fast Pregen Manager: the web page of this server. Restart the server after changing this file.\n"
                + "# enabled: false turns the page off.\n"
                + "enabled=" + enabled + "\n"
                + "# bind: the address the page listens on. 127.0.0.1 is this machine only. 0.0.0.0 is every network of this\n"
                + "#   machine: nothing is encrypted, so keep it on a LAN or a VPN, or reach 127.0.0.1 through an SSH tunnel.\n"
                + "bind=" + bind + "\n"
                + "# port: the page's port.\n"
                + "port=" + port + "\n"
                + "# token: whoever has it can start and stop pregens. Keep it private; delete the line for a new one.\n"
                + "token=" + token + "\n";
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    boolean loopbackOnly() {
        try {
            return InetAddress.getByName(bind).isLoopbackAddress();
        } catch (UnknownHostException unknown) {
            // A bind that does not resolve counts as open to the network, so the warning is still
            // logged.
            return false;
        }
    }

    /** The address to show people, which {@code 0.0.0.0} is not. The routing trick
     *  sends no packet, it only asks which source address the OS would choose. */
    String shownAddress() {
        if (!"0.0.0.0".equals(bind)) {
            return bind;
        }
        try (DatagramSocket probe = new DatagramSocket()) {
            // Connecting a UDP socket only picks a route and sends nothing, so getLocalAddress
            // shows the source address.
            probe.connect(InetAddress.getByName("192.0.2.1"), 9);
            InetAddress address = probe.getLocalAddress();
            if (!address.isAnyLocalAddress() && !address.isLoopbackAddress()) {
                return address.getHostAddress();
            }
        } catch (IOException | RuntimeException ignored) {
            // Offline or blocked: fall back to the placeholder.
        }
        return "<this machine's address>";
    }
}
