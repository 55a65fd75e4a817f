package io.github.sytanor.ultrafastpregen.link;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A client joins with one copied line: {@code /ufplink join ufp1-...}. The code is
 * one word and carries the host's address, port, and secret, nothing else.
 */
record Invite(String address, int port, byte[] secret) {

    /**
     * Version tag of the code format; read() rejects any text without it.
     */
    private static final String PREFIX = "ufp1-";

    /** Command prefixes stripped before the code, with or without the leading slash. */
    private static final String[] COMMANDS = {
            "/ufplink set client ", "/ufplink client ", "/ufplink join "};

    /** How many addresses one invite names at most. */
    private static final int MAX_ADDRESSES = 6;

    /**
     * Returns null for anything that is not a well-formed invite; it never throws on bad input.
     */
    static Invite read(String code) {
        String text = code.trim();
        // Every prefix is tried in turn, so "/ufplink set client " is tested before the shorter
        // "/ufplink client " it contains.
        for (String command : COMMANDS) {
            if (text.startsWith(command)) {
                text = text.substring(command.length()).trim();
            } else if (text.startsWith(command.substring(1))) {
                text = text.substring(command.length() - 1).trim();
            }
        }
        if (!text.startsWith(PREFIX)) {
            return null;
        }
        try {
            // The URL alphabet keeps the code one word. A bad character throws
            // IllegalArgumentException; a code cut short underflows below.
            byte[] raw = Base64.getUrlDecoder().decode(text.substring(PREFIX.length()));
            ByteBuffer buf = ByteBuffer.wrap(raw);
            // Masked back to 0..65535, since code() stored the port as a signed short.
            int port = buf.getShort() & 0xFFFF;
            // The length is one unsigned byte, so 0 to 255.
            byte[] secret = new byte[buf.get() & 0xFF];
            buf.get(secret);
            // Whatever follows the secret is the address field, possibly several comma-separated
            // addresses.
            byte[] addressBytes = new byte[buf.remaining()];
            buf.get(addressBytes);
            String address = new String(addressBytes, StandardCharsets.UTF_8);
            // A port of 0, a secret under 16 bytes or an empty address gives no invite.
            if (port <= 0 || secret.length < 16 || address.length() == 0) {
                return null;
            }
            return new Invite(address, port, secret);
        } catch (IllegalArgumentException | BufferUnderflowException e) {
            return null;
        }
    }

    String code() {
        byte[] addressBytes = address.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(2 + 1 + secret.length + addressBytes.length);
        buf.putShort((short) port).put((byte) secret.length).put(secret).put(addressBytes);
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(buf.array());
    }

    /**
     * Every usable IPv4 address of this host, in the order a client should try
     * them, as one value for the invite's address field, comma-separated.
     *
     * The address the operating system would use for an outside route comes first:
     * connecting a UDP socket asks the routing table without sending anything.
     * Docker's and virtualisation bridges are skipped.
     */
    static String localAddresses() {
        // Insertion order keeps the routed address first; the set drops it when an interface lists
        // it again.
        Set<String> found = new LinkedHashSet<>();
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(InetAddress.getByName("192.0.2.1"), 9);
            InetAddress primary = probe.getLocalAddress();
            if (usable(primary)) {
                found.add(primary.getHostAddress());
            }
        } catch (IOException | RuntimeException e) {
            // Offline, or no route: the interfaces below may still know an address.
        }
        try {
            for (NetworkInterface networkInterface
                    : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = networkInterface.getName().toLowerCase(Locale.ROOT);
                if (!networkInterface.isUp() || networkInterface.isVirtual()
                        || name.startsWith("docker") || name.startsWith("veth")
                        || name.startsWith("br-") || name.startsWith("virbr")) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (usable(address)) {
                        found.add(address.getHostAddress());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // An address we cannot read is no reason to stop hosting.
        }
        // The loopback fallback still gives an invite that a client on this same machine can use.
        return found.isEmpty() ? "127.0.0.1"
                : found.stream().limit(MAX_ADDRESSES).collect(Collectors.joining(","));
    }

    /**
     * IPv4 only, and not the wildcard, loopback or link-local addresses.
     */
    private static boolean usable(InetAddress address) {
        return address instanceof Inet4Address && !address.isAnyLocalAddress()
                && !address.isLoopbackAddress() && !address.isLinkLocalAddress();
    }
}
