/*
 * Splits the text after /ufplink into words and dispatches on the first word to handlers. Handlers
 * check operator level 4 and then start or inspect local pregens, imports, checks and distributed
 * pregens, or change this server's network role through UfpLink. Every answer goes through
 * CommandReply, either as a reply or as a failure, and each carries the "[UFP Link]" prefix. Slow
 * work runs on daemon threads that reply later, so the command itself returns at once: reading
 * server facts, writing a fingerprint and waiting for a connect. Each handler returns false when
 * it refused or found nothing to act on.
 */
package io.github.sytanor.ultrafastpregen.link;

import io.github.sytanor.ultrafastpregen.api.PregenWorlds;
import io.github.sytanor.ultrafastpregen.api.PregenWorlds.CommandReply;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The /ufplink command tree. {@code /ufplink set} chooses this server's role in the network.
 */
final class LinkCommand {
    /**
     * Dimension used when a pregen names none; area prepends "minecraft:" to a given name that has
     * no colon.
     */
    private static final String WORLD = "minecraft:overworld";

    private LinkCommand() {
    }

    /**
     * Splits only on single spaces. A double quote toggles a mode in which spaces are kept, and
     * the quotes themselves are dropped. "any" stops runs of spaces from producing empty words,
     * yet "" still yields one empty word. Example: import "my world" force becomes [import, my
     * world, force]. An unclosed quote takes the rest of the line into one word.
     */
    private static List<String> words(String arguments) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false, any = false;
        for (char c : arguments.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (c == ' ' && !quoted) {
                if (any) words.add(word.toString());
                word.setLength(0);
                any = false;
            } else {
                word.append(c);
                any = true;
            }
        }
        if (any) words.add(word.toString());
        return words;
    }

    /**
     * With no words, head is "" and help is shown. "host" followed by a word other than pregen or
     * status passes that word to invite as the address. A bare "host" passes null.
     */
    static boolean run(String arguments, CommandReply source) {
        List<String> args = words(arguments);
        String head = args.isEmpty() ? "" : args.get(0);
        return switch (head) {
            case "set" -> set(source, args);
            case "host" -> args.size() >= 2 && args.get(1).equals("pregen")
                    ? area(source, args, 2, true)
                    : args.size() >= 2 && args.get(1).equals("status")
                    ? hostStatus(source)
                    : invite(source, args.size() >= 2 ? args.get(1) : null);
            // A second word other than "status" is taken as the invite code; "client" alone or
            // "client status" shows the client state.
            case "client" -> args.size() >= 2 && !args.get(1).equals("status")
                    ? join(source, args.get(1))
                    : clientStatus(source);
            case "invite" -> invite(source, args.size() >= 2 ? args.get(1) : null);
            case "join" -> args.size() >= 2 ? join(source, args.get(1)) : help(source);
            case "leave" -> leave(source);
            case "fingerprint" -> fingerprint(source);
            // check compares without adding and never forces; import forces only when the third
            // word is exactly "force".
            case "check" -> args.size() >= 2 ? start(source, args.get(1), true, false) : help(source);
            case "import" -> args.size() >= 2
                    ? start(source, args.get(1), false, args.size() >= 3 && args.get(2).equals("force"))
                    : help(source);
            // Anything after pregen other than "resume" is parsed as an area starting at the size
            // word, index 1.
            case "pregen" -> args.size() >= 2 && args.get(1).equals("resume")
                    ? resume(source)
                    : area(source, args, 1, false);
            case "status" -> status(source);
            case "cancel" -> cancel(source);
            case "" -> help(source);
            default -> help(source);
        };
    }

    // restart-proof role commands

    private static boolean set(CommandReply source, List<String> args) {
        // A missing role becomes "", which falls through to help.
        String role = args.size() >= 2 ? args.get(1) : "";
        return switch (role) {
            case "host" -> invite(source, args.size() >= 3 ? args.get(2) : null);
            case "client" -> {
                if (args.size() >= 3) yield join(source, args.get(2));
                fail(source, "Give the line the host showed: /ufplink set client <invite>.");
                yield false;
            }
            case "none" -> leave(source);
            default -> help(source);
        };
    }

    private static boolean help(CommandReply source) {
        reply(source, "Ultra Fast Pregen Link " + UfpLink.version()
                + "\n/ufplink pregen <size in thousands of blocks> [<x> <z> [<dimension>]]: "
                + "generates the area in a separate world, then adds the chunks this world "
                + "does not have (never replaces any)"
                + "\n/ufplink pregen resume: continues a pregen a stop cut short"
                + "\n/ufplink import \"<world folder>\" [force]: adds the chunks another "
                + "server generated"
                + "\n/ufplink check \"<world folder>\": compares that world with this one and "
                + "counts the chunks it would add"
                + "\n/ufplink set host [address]: makes this server a host and shows the line "
                + "other servers join it with"
                + "\n/ufplink set client <invite>: this server generates tiles for that host"
                + "\n/ufplink set none: back to no network"
                + "\n/ufplink host pregen <size in thousands of blocks> [<x> <z> [<dimension>]]: "
                + "the clients generate the area"
                + "\n/ufplink host status, /ufplink client status"
                + "\n/ufplink fingerprint, /ufplink status, /ufplink cancel");
        return true;
    }

    // explicit network commands

    private static boolean invite(CommandReply source, String address) {
        if (!level4(source)) return false;
        Invite invite;
        try {
            // A null address is passed on as is; an IllegalStateException from UfpLink.invite
            // becomes the failure text.
            invite = UfpLink.invite(address);
        } catch (IllegalStateException problem) {
            fail(source, problem.getMessage());
            return false;
        }
        // Each comma in the address gains a following space for reading.
        reply(source, "This server is a host, at "
                + invite.address().replace(",", ", ") + ", port " + invite.port() + "."
                + " On each other server:\n/ufplink set client " + invite.code());
        // The server facts are read off the command thread.
        Thread thread = new Thread(() -> {
            // This second reply can arrive after the command has returned, since facts are fetched
            // on this daemon thread.
            PregenWorlds.ServerFacts facts = UfpLink.worlds().facts();
            reply(source, "They need Minecraft " + facts.minecraft()
                    + ", seed " + facts.seed()
                    + ", and the same mods and datapacks."
                    + " Allow port " + invite.port()
                    + " through this machine's firewall, and keep the line private:"
                    + " anyone with it can send chunks here.");
        }, "UFP-Link-Invite");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private static boolean join(CommandReply source, String code) {
        if (!level4(source)) return false;
        // UfpLink.join returns null on success, or a message saying why it refused.
        String problem = UfpLink.join(code);
        if (problem != null) {
            fail(source, problem);
            return false;
        }
        reply(source, "Connecting to the host; this server stays a client after a restart."
                + " /ufplink set none ends that.");
        Thread thread = new Thread(() -> joinResult(source), "UFP-Link-Join");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /** The connect runs in the background; wait briefly and say what actually happened. */
    private static void joinResult(CommandReply source) {
        // Polls 60 times at 500 ms, so it waits up to 30 s. It ends silently when interrupted,
        // when the client stops running, or when after 30 s the client is neither connected nor
        // reporting a problem.
        for (int i = 0; i < 60; i++) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException interrupted) {
                return;
            }
            LinkClient client = LinkClient.running();
            if (client == null) return;
            if (client.connected()) {
                reply(source, "Connected. The host's /ufplink host pregen gives this server tiles.");
                return;
            }
            if (client.problem() != null) {
                // Strips one trailing period so the problem can be followed by the retry sentence.
                fail(source, "Not connected: " + client.problem().replaceAll("\\.$", "")
                        + ". It keeps trying every 10 s.");
                return;
            }
        }
    }

    private static boolean leave(CommandReply source) {
        if (!level4(source)) return false;
        String problem = UfpLink.leave();
        if (problem != null) {
            fail(source, problem);
            return false;
        }
        reply(source, "This server has left the network.");
        return true;
    }

    /**
     * Reports the refusal itself, so callers just return false.
     */
    private static boolean level4(CommandReply source) {
        if (source.hasPermission(4)) return true;
        fail(source, "That needs operator level 4.");
        return false;
    }

    /** Reads {@code <k> [x z [dimension]]} from {@code at} on, then starts a local or a distributed pregen. */
    private static boolean area(CommandReply source, List<String> args,
                                int at, boolean host) {
        // "at" is the index of the size word: 1 for pregen and 2 for host pregen. x and z are read
        // only when both are given, so "pregen 10 100" ignores 100 and uses 0, 0. A dimension is
        // read only after both coordinates.
        if (!level4(source)) return false;
        int x = 0, z = 0, worldK;
        try {
            // help returns true, so a missing size is not counted as a failure.
            if (args.size() <= at) return help(source);
            worldK = Integer.parseInt(args.get(at));
            if (args.size() > at + 2) {
                x = Integer.parseInt(args.get(at + 1));
                z = Integer.parseInt(args.get(at + 2));
            }
        } catch (NumberFormatException wrong) {
            fail(source, "The size and the position are whole numbers.");
            return false;
        }
        if (worldK < 1 || worldK > 100) {
            fail(source, "The size is 1 to 100 thousand blocks.");
            return false;
        }
        String given = args.size() > at + 3 ? args.get(at + 3) : WORLD;
        // Example: "the_nether" becomes "minecraft:the_nether".
        String dimension = given.contains(":") ? given : "minecraft:" + given;
        if (!UfpLink.worlds().dimensions().contains(dimension)) {
            fail(source, "This server has no world " + dimension + ".");
            return false;
        }
        return host ? hostPregen(source, worldK, x, z, dimension)
                : pregen(source, worldK, x, z, dimension);
    }

    private static boolean pregen(CommandReply source, int worldK, int x, int z,
                                  String dimension) {
        // Nothing is replied on success here; PregenJob receives the source and reports progress
        // itself.
        String problem = PregenJob.start(dimension, worldK, x, z, source);
        if (problem != null) {
            fail(source, problem);
            return false;
        }
        return true;
    }

    private static boolean resume(CommandReply source) {
        if (!level4(source)) return false;
        String problem = PregenJob.resume(source);
        if (problem != null) {
            fail(source, problem);
            return false;
        }
        return true;
    }

    /**
     * No level check here. The fingerprint is computed and written off the command thread, and an
     * IOException or RuntimeException is both logged and reported.
     */
    private static boolean fingerprint(CommandReply source) {
        Thread thread = new Thread(() -> {
            try {
                reply(source, "Fingerprint written to "
                        + Fingerprint.compute().write(UfpLink.worlds().worldFolder()));
            } catch (IOException | RuntimeException failure) {
                UfpLink.LOGGER.warn("[UFP Link] Could not write the fingerprint", failure);
                fail(source, "Could not write the fingerprint: " + failure);
            }
        }, "UFP-Link-Fingerprint");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /** Starts an import, or with the check-only flag, a comparison that counts the chunks it would add. */
    private static boolean start(CommandReply source, String folder, boolean checkOnly,
                                 boolean force) {
        // A check-only comparison needs no operator level; an import needs level 4.
        if (!checkOnly && !level4(source)) return false;

        PregenWorlds worlds = UfpLink.worlds();
        // The folder is resolved against the server folder; an absolute path stays absolute, and
        // normalize removes "." and ".." parts.
        Path world = worlds.serverFolder().resolve(folder)
                .toAbsolutePath().normalize();
        // The checks run in order and the first one that fails gives the message: folder exists,
        // has level.dat, is not this world, no local pregen running, no distributed pregen
        // running.
        String problem =
                !Files.isDirectory(world)
                        ? world + " is not a folder."
                        : !Files.isRegularFile(world.resolve("level.dat"))
                        ? world + " has no level.dat: give the folder of a world."
                        : sameFile(world, worlds.worldFolder())
                        ? "That is this server's own world."
                        : PregenJob.current() != null
                        ? "A pregen is running: /ufplink status, /ufplink cancel."
                        : HostJob.current() != null
                        ? "A distributed pregen is running: /ufplink host status, /ufplink cancel."
                        : null;
        if (problem != null) {
            fail(source, problem);
            return false;
        }

        // A null from ImportTask.start is reported the same way as an import already running.
        if (ImportTask.current() != null || ImportTask.start(world, checkOnly, force, source) == null) {
            fail(source, "Another import is running: /ufplink status, /ufplink cancel.");
            return false;
        }
        return true;
    }

    /**
     * isSameFile also matches two paths that lead to the same folder by different routes. If it
     * throws IOException, plain path equality decides.
     */
    private static boolean sameFile(Path a, Path b) {
        try {
            return Files.isSameFile(a, b);
        } catch (IOException failure) {
            return a.equals(b);
        }
    }

    /** {@code /ufplink host pregen <k> [x z] [dimension]}: distribute the area to the clients. */
    private static boolean hostPregen(CommandReply source, int worldK, int x, int z,
                                      String dimension) {
        if (LinkHost.running() == null) {
            fail(source, "This server is not a host: /ufplink set host makes it one.");
            return false;
        }
        // A pregen's separate world cannot be the target of a distributed pregen.
        if (SeparateWorld.isOne(dimension)) {
            fail(source, "That is a pregen's separate world.");
            return false;
        }
        // The tile size comes from the network configuration.
        String problem = HostJob.start(dimension, worldK, x, z,
                UfpLink.network().tileChunks);
        if (problem != null) {
            fail(source, problem);
            return false;
        }
        reply(source, "Distributed pregen started: " + HostJob.current().describe()
                + ". Clients: " + LinkHost.running().sessions().size()
                + "; /ufplink host status shows them.");
        return true;
    }

    private static boolean hostStatus(CommandReply source) {
        LinkHost host = LinkHost.running();
        if (host == null) {
            reply(source, "This server is not a host: /ufplink set host makes it one.");
            return false;
        }
        HostJob job = HostJob.current();
        StringBuilder text = new StringBuilder(job != null
                ? job.describe()
                : "No distributed pregen is running.");
        text.append("\nClients (").append(host.sessions().size()).append("):");
        for (HostSession session : host.sessions()) {
            text.append("\n  ").append(session.describe());
        }
        reply(source, text.toString());
        return true;
    }

    private static boolean clientStatus(CommandReply source) {
        LinkClient client = LinkClient.running();
        reply(source, client != null ? client.describe()
                : "This server is not a client: /ufplink set client <invite> makes it one.");
        // Returns false when not a client, even though an explanation was replied.
        return client != null;
    }

    private static boolean status(CommandReply source) {
        PregenJob job = PregenJob.current();
        ImportTask task = ImportTask.current();
        HostJob distributed = HostJob.current();
        // Only one job is described: a local pregen before an import before a distributed pregen.
        reply(source, job != null
                ? job.describe()
                : task != null
                ? task.describe()
                : distributed != null
                ? distributed.describe()
                : "Nothing is running.");
        return true;
    }

    private static boolean cancel(CommandReply source) {
        // Stopping a job needs the same level as starting one.
        if (!level4(source)) return false;
        PregenJob job = PregenJob.current();
        ImportTask task = ImportTask.current();
        HostJob distributed = HostJob.current();
        if (job == null && task == null && distributed == null) {
            reply(source, "Nothing is running.");
            return false;
        }
        String reason = "cancelled by " + source.name();
        // A distributed pregen is cancelled alongside any local job. A local pregen takes
        // precedence over an import, so when both exist only the pregen is cancelled.
        if (distributed != null) distributed.cancel(reason);
        if (job != null) job.cancel(reason);
        else if (task != null) task.cancel(reason);
        reply(source, "It stops after the batch or region file it is on;"
                + " /ufplink pregen resume (or the same import) continues it.");
        return true;
    }

    private static void reply(CommandReply source, String message) {
        source.tell("[UFP Link] " + message, false);
    }

    private static void fail(CommandReply source, String message) {
        source.fail("[UFP Link] " + message);
    }
}
