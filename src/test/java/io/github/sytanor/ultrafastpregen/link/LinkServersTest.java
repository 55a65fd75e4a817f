/*
 * Runs three example servers, a, b and c, on loopback. Each has its own game folder and class
 * loader and is driven only through commands. a throws out its malformed secret and becomes host.
 * It lists no client for an invite with the wrong secret, accepts b, and runs a host pregen that
 * fills region 0,0. Meanwhile c runs a pregen of its own, whose separate world is merged and
 * deleted. Last, a stores one terrain-only chunk, then checks and imports c's world, which must
 * add chunks and leave that chunk as it was. await polls a command until its reply contains a
 * text.
 */
package io.github.sytanor.ultrafastpregen.link;

import io.github.sytanor.ultrafastpregen.api.PregenWorlds;
import io.github.sytanor.ultrafastpregen.link.region.RegionReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class LinkServersTest {

    @TempDir
    Path dir;

    @Test
    void serversOnLoopback() throws Exception {
        // try-with-resources closes c, b and then a, stopping each server even when an assertion
        // fails.
        try (Server a = new Server(dir.resolve("a")); Server b = new Server(dir.resolve("b"));
             Server c = new Server(dir.resolve("c"))) {
            // a's hand-edited secret is long enough but not hex
            Files.writeString(dir.resolve("a/config").resolve(NetworkConfig.FILE_NAME),
                    "secret=" + "not hex ".repeat(5) + "\n", StandardOpenOption.APPEND);
            a.run("pregen ufplink on");
            b.run("pregen ufplink on");
            c.run("pregen ufplink on");
            // c generates a world of its own meanwhile, for the check and the import below
            c.run("ufplink pregen 1");
            String invited = a.run("ufplink set host 127.0.0.1");
            // a new secret replaced a's, so a hosts
            assertTrue(invited.contains("set client ufp1-"), invited);
            // The greedy (?s).* matches the last "set client" in the reply, and the whole reply is
            // replaced by the non-space run after it, which is the code.
            String code = invited.replaceAll("(?s).*set client (\\S+).*", "$1");

            // with no client, cancel ends the job at once
            a.run("ufplink host pregen 1");
            // a game master below operator level 4 may not cancel it
            assertTrue(a.runAsGamemaster("cancel").contains("That needs operator level 4."));
            assertFalse(a.run("ufplink host status").contains("No distributed pregen is running."));
            a.run("ufplink cancel");
            assertTrue(a.run("ufplink host status").contains("No distributed pregen is running."));

            Invite invite = Invite.read(code);
            // This invite has a's port but not a's secret, so b keeps waiting and a lists no
            // client.
            b.run("ufplink set client " + new Invite("127.0.0.1", invite.port(), new byte[32]).code());
            b.await("ufplink client status", "waiting for the host");
            assertTrue(a.run("ufplink host status").contains("Clients (0)"));

            b.run("ufplink set client " + code);
            a.await("ufplink host status", "Clients (1)");
            a.run("ufplink host pregen 1 512 512");
            a.await("ufplink host status", "No distributed pregen is running.");
            Path region = dir.resolve("a/world/region");
            // A region file holds 32 by 32 chunks, so 1024 means region 0,0 was filled completely.
            try (RegionReader reader = RegionReader.open(region.resolve("r.0.0.mca"))) {
                assertEquals(1024, reader.chunks().size());
            }

            c.await("ufplink status", "Nothing is running.");
            assertTrue(c.log.toString().contains("the separate world was merged and deleted"));
            assertFalse(Files.exists(dir.resolve("c/world/dimensions/ufplink/pregen_minecraft_overworld")));

            Path third = dir.resolve("c/world");
            // a stores chunk [-33, 0] as terrain; c has it part-generated too, as its ring
            Path config = dir.resolve("a/config/ultrafastpregen.conf");
            // The replace only takes effect when the file already holds depth=full at the start of
            // a line after the first.
            Files.writeString(config, Files.readString(config).replace("\ndepth=full", "\ndepth=terrain"));
            // Block -520,8 lies in chunk -33,0 (-520 >> 4 = -33), which lands in region r.-2.0
            // (-33 >> 5 = -2), and the run covers just that 1 chunk.
            a.run("pregen start 16 square -520 8");
            a.await("pregen", "completed, 100.0% (1 of 1 chunks");
            // The stored frame is kept to compare with the frame found after the import.
            ByteBuffer part = frame(region.resolve("r.-2.0.mca"), -33, 0);
            // check must write nothing: chunk -20,-20 stays absent from r.-1.-1, and r.-2.-2 is
            // not even created.
            a.run("ufplink check \"" + third + "\"");
            a.await("ufplink status", "Nothing is running.");
            assertNull(frame(region.resolve("r.-1.-1.mca"), -20, -20));
            assertFalse(Files.exists(region.resolve("r.-2.-2.mca")));
            a.run("ufplink import \"" + third + "\"");
            a.await("ufplink status", "Nothing is running.");
            assertNotNull(frame(region.resolve("r.-1.-1.mca"), -20, -20));
            // Both numbers are compared as printed, with their commas, each taken from the first
            // match in a's log.
            assertEquals(count(a.log, "Would import ([\\d,]+) chunks"), count(a.log, "Imported ([\\d,]+) chunks"));
            assertEquals(part, frame(region.resolve("r.-2.0.mca"), -33, 0));
        }
    }

    /**
     * Gives the stored frame of chunk x,z, or null when the region lacks it, as the assertions
     * above expect.
     */
    private static ByteBuffer frame(Path file, int x, int z) throws Exception {
        try (RegionReader region = RegionReader.open(file)) {
            return region.frame(x, z);
        }
    }

    /**
     * Returns group 1 of the first match of pattern in the log, and fails the test when nothing
     * matches.
     */
    private static String count(CharSequence log, String pattern) {
        Matcher found = Pattern.compile(pattern).matcher(log);
        assertTrue(found.find(), pattern);
        return found.group(1);
    }

    /**
     * The host example's server in a game folder, loaded by a class loader of its own so that the
     * mod's static state (the API, the running server, the link's roles and jobs) is its own, as
     * in a process of its own. Its link listens on a free port.
     */
    private static final class Server implements AutoCloseable {
        /**
         * Holds every reply of run and runAsGamemaster, so await can print the whole exchange when
         * it gives up.
         */
        final StringBuilder log = new StringBuilder();
        private final URLClassLoader loader;
        private final Object host;

        Server(Path folder) throws Exception {
            int port;
            // Binding port 0 on loopback yields a free port, which is released at once so the
            // server's link can listen on it.
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = free.getLocalPort();
            }
            Files.createDirectories(folder.resolve("config"));
            // name is the folder's name; a's malformed secret line is later appended to this same
            // file.
            Files.writeString(folder.resolve("config").resolve(NetworkConfig.FILE_NAME),
                    "port=" + port + "\nname=" + folder.getFileName() + "\n");
            String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
            URL[] urls = new URL[path.length];
            for (int i = 0; i < path.length; i++) urls[i] = Path.of(path[i]).toUri().toURL();
            // The platform loader as parent means game and mod classes come from this loader, not
            // the test's, so each server has its own copies.
            loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
            // The class is this loader's own copy, so start is reached by reflection and not
            // through the test's DedicatedServerExample type.
            host = loader.loadClass("net.minecraft.server.dedicated.DedicatedServerExample")
                    .getMethod("start", Path.class).invoke(null, folder);
        }

        /** Runs a console command; gives its replies and those that came since the last command. */
        String run(String command) throws Exception {
            List<?> replies = (List<?>) host.getClass().getMethod("command", String.class).invoke(host, command);
            String text = String.join("\n", replies.stream().map(String::valueOf).toList());
            log.append(text).append('\n');
            return text;
        }

        /** Runs a /ufplink command as a game master below operator level 4; gives its replies. */
        String runAsGamemaster(String arguments) throws Exception {
            // CommandReply is taken from the server's loader, so the proxy implements the same
            // interface its UfpLink expects.
            Class<?> reply = loader.loadClass(PregenWorlds.CommandReply.class.getName());
            List<String> replies = new ArrayList<>();
            // tell and fail add their text to the replies
            Object source = Proxy.newProxyInstance(loader, new Class<?>[] {reply}, (proxy, method, args) ->
                    switch (method.getName()) {
                        // Only levels up to 2 are granted, so any check for level 4 fails.
                        case "hasPermission" -> (int) args[0] <= 2;
                        case "name" -> "Gamemaster";
                        default -> replies.add((String) args[0]);
                    });
            // command is static, so it is invoked on null with the arguments and the proxy as the
            // reply.
            loader.loadClass(UfpLink.class.getName()).getMethod("command", String.class, reply)
                    .invoke(null, arguments, source);
            String text = String.join("\n", replies);
            log.append(text).append('\n');
            return text;
        }

        void await(String command, String expected) throws Exception {
            // 600 tries, 500 ms apart, give each wait about five minutes before the test fails.
            for (int i = 0; i < 600; i++) {
                if (run(command).contains(expected)) return;
                Thread.sleep(500);
            }
            fail(command + " never answered " + expected + ":\n" + log);
        }

        @Override
        public void close() throws Exception {
            // Stops the server before closing the loader its classes came from.
            host.getClass().getMethod("stop").invoke(host);
            loader.close();
        }
    }
}
