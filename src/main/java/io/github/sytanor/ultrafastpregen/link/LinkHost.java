/*
 * Runs the host's TCP listener. listen binds the configured port, publishes the instance in the
 * static running field, and starts a daemon thread whose accept loop gives each client socket to a
 * HostSession on its own daemon thread. joined and left add and remove sessions in a copy-on-write
 * list that status commands can iterate while it changes. stop clears running, closes the listener
 * so the loop ends, and closes every session.
 */
package io.github.sytanor.ultrafastpregen.link;

import io.github.sytanor.ultrafastpregen.link.api.LinkRefusal;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This server as a host: it listens for clients, runs a session for each, and remembers the
 * latest refusals.
 */
final class LinkHost {
    /**
     * volatile so command threads see the value set by listen or cleared by stop; null when not
     * hosting.
     */
    private static volatile LinkHost running;

    private final NetworkConfig config;
    private final ServerSocket socket;
    private final List<HostSession> sessions = new CopyOnWriteArrayList<>();
    private final Deque<LinkRefusal> refusals = new ArrayDeque<>();

    private LinkHost(NetworkConfig config, ServerSocket socket) {
        this.config = config;
        this.socket = socket;
    }

    static LinkHost running() {
        return running;
    }

    /** Starts listening; a failure to bind is only logged. */
    static void start(NetworkConfig config) {
        try {
            listen(config);
        } catch (IOException failure) {
            UfpLink.LOGGER.error("[UFP Link] Host: could not listen on port {}",
                    config.port, failure);
        }
    }

    /** Binds the port and starts accepting clients; a bind failure goes to the caller. */
    static void listen(NetworkConfig config) throws IOException {
        ServerSocket listener = new ServerSocket();
        try {
            // Set before bind so a restart can reuse a port whose old connections are still
            // closing.
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(config.port));
        } catch (IOException failure) {
            // Closes the unbound socket before rethrowing so it is not leaked.
            listener.close();
            throw failure;
        }
        LinkHost host = new LinkHost(config, listener);
        // Set before the accept thread starts; an earlier host is not stopped here.
        running = host;
        Thread thread = new Thread(host::accept, "UFP-Link-Host");
        thread.setDaemon(true);
        thread.start();
        UfpLink.LOGGER.info("[UFP Link] Host: listening for clients on port {}", config.port);
    }

    static void stop() {
        LinkHost host = LinkHost.running;
        LinkHost.running = null;
        if (host == null) return;
        try {
            // Closing the socket makes the blocked accept throw, and the loop then exits because
            // isClosed is true.
            host.socket.close();
        } catch (IOException ignored) {
        }
        host.sessions.forEach(HostSession::close);
    }

    private void accept() {
        // A failure while the socket is still open is logged and the loop keeps accepting.
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                // Sends small protocol messages without waiting to batch them.
                client.setTcpNoDelay(true);
                Thread thread = new Thread(new HostSession(this, client),
                        "UFP-Link-Host-Session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException failure) {
                if (!socket.isClosed()) {
                    UfpLink.LOGGER.warn("[UFP Link] Host: accepting a client failed: {}",
                            failure.toString());
                }
            }
        }
    }

    NetworkConfig config() {
        return config;
    }

    void joined(HostSession session) {
        sessions.add(session);
    }

    void left(HostSession session) {
        sessions.remove(session);
    }

    List<HostSession> sessions() {
        return sessions;
    }

    /** Remembers why a client was refused; the 20 newest are kept. */
    void refused(String name, String address, String reason) {
        // Sessions call this from their own threads and ArrayDeque has no locking of its own.
        // addFirst with removeLast keeps the newest first, and refusals() returns an unmodifiable
        // snapshot.
        synchronized (refusals) {
            refusals.addFirst(new LinkRefusal(
                    name, address, reason, System.currentTimeMillis()));
            while (refusals.size() > 20) refusals.removeLast();
        }
    }

    List<LinkRefusal> refusals() {
        synchronized (refusals) {
            return List.copyOf(refusals);
        }
    }
}
