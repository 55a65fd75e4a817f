package com.example.pregen;

import io.github.sytanor.ultrafastpregen.api.PregenWorlds;
import io.github.sytanor.ultrafastpregen.link.UfpLink;
import io.github.sytanor.ultrafastpregen.manager.Manager;

import java.io.IOException;

/**
 * The three parts of Ultra Fast Pregen and the on/off switch that decides which
 * of them runs here, read from config/ultrafastpregen.conf and changed live with
 * /pregen.
 *
 *     ufp         this mod: the /pregen commands and the task.
 *     ufplink     pregen on other servers, /ufplink.
 *     ufpmanager  /ufpmanager, a web page to run pregens.
 *
 * A part can be switched on while Ultra Fast Pregen is off; it then waits for
 * Ultra Fast Pregen to be turned on.
 */
public final class Parts {
    private Parts() {
    }

    /** One part's switch and command word, which also names it in the config. */
    public enum Part {
        UFP("ufp", "Ultra Fast Pregen", null),
        LINK("ufplink", "Ultra Fast Pregen Link", "ufplink"),
        MANAGER("ufpmanager", "Ultra Fast Pregen Manager", "ufpmanager");

        public final String key;
        public final String title;
        /** The id of the older standalone mod with the same function: when it is
         *  installed, the built-in part stands aside rather than run twice. */
        final String oldModId;

        Part(String key, String title, String oldModId) {
            this.key = key;
            this.title = title;
            this.oldModId = oldModId;
        }
    }

    /**
     * UFP is on until start() reads the config, while LINK and MANAGER are off. The switches are
     * volatile so readers need no lock. Writes happen only inside the synchronized start and set.
     */
    private static volatile boolean ufp = true;
    private static volatile boolean link;
    private static volatile boolean manager;
    private static volatile boolean started;

    public static boolean ufpOn() {
        return ufp;
    }

    public static boolean on(Part part) {
        return switch (part) {
            case UFP -> ufp;
            case LINK -> link;
            case MANAGER -> manager;
        };
    }

    /** Register the part commands and start the enabled parts, once. */
    static synchronized void start() {
        if (started) {
            return;
        }
        // This is set before the config loads, so even if loading throws, start never runs twice.
        started = true;
        PreGenConfig config = PreGenConfig.load();
        ufp = config.ufpOn;
        link = config.linkOn;
        manager = config.managerOn;
        // Both commands are registered even when their parts are off, so they can answer with the
        // reason from off().
        PregenWorldsImpl.INSTANCE.addCommand(Part.LINK.key, Parts::linkCommand);
        PregenWorldsImpl.INSTANCE.addCommand(Part.MANAGER.key, Parts::managerCommand);
        if (!ufp) {
            PreGenMod.LOGGER.info("[PreGen] {} is off (ufp=off in config/{}). Turn it on with /pregen ufp on.",
                    Part.UFP.title, PreGenConfig.FILE_NAME);
        }
        // Only LINK and MANAGER can have an older mod. UFP's oldModId is null.
        for (Part part : new Part[]{Part.LINK, Part.MANAGER}) {
            String old = oldMod(part);
            if (old != null) {
                PreGenMod.LOGGER.info("[PreGen] {} is built into {} now, but the older mod \"{}\" ({}) is installed too: the built-in one stays off. Remove that jar to use the built-in one.",
                        part.title, Part.UFP.title, part.oldModId, old);
            } else if (!on(part)) {
                PreGenMod.LOGGER.info("[PreGen] {} is off. Turn it on with /pregen {} on ({}).",
                        part.title, part.key, about(part));
            } else if (!ufp) {
                PreGenMod.LOGGER.info("[PreGen] {} is on, and starts when {} is turned on.", part.title, Part.UFP.title);
            }
        }
        apply();
    }

    private static String about(Part part) {
        return part == Part.LINK ? "pregen on other servers, /ufplink" : "a web page to run pregens, /ufpmanager";
    }

    /** The installed older mod of this part's function, or null. */
    private static String oldMod(Part part) {
        return part.oldModId == null ? null : PreGenMod.mods.get(part.oldModId);
    }

    /** Bring the parts' servers into line with the switches. A part whose older
     *  standalone mod is installed never starts here. */
    private static void apply() {
        // Each part also needs UFP on, so turning UFP off stops a running link or manager.
        boolean wantLink = ufp && link && oldMod(Part.LINK) == null;
        boolean wantManager = ufp && manager && oldMod(Part.MANAGER) == null;
        // The link and the manager have separate try blocks, so a failure in one still lets the
        // other be brought into line. A stop failure is logged with the same "did not start"
        // message.
        try {
            if (wantLink && !UfpLink.running()) {
                UfpLink.start(PreGenMod.configDirectory, PregenWorldsImpl.INSTANCE.serverRunning());
            } else if (!wantLink && UfpLink.running()) {
                UfpLink.stop();
            }
        } catch (RuntimeException | LinkageError failure) {
            PreGenMod.LOGGER.warn("[PreGen] {} did not start", Part.LINK.title, failure);
        }
        try {
            if (wantManager && !Manager.running()) {
                java.nio.file.Path config = PreGenMod.configDirectory.toAbsolutePath();
                Manager.start(new Manager.Layout(
                        java.nio.file.Path.of("").toAbsolutePath(),
                        config,
                        config.resolve(PreGenConfig.FILE_NAME),
                        message -> PreGenMod.LOGGER.info("[UFP Manager] {}", message)));
            } else if (!wantManager && Manager.running()) {
                Manager.stop();
            }
        } catch (RuntimeException | LinkageError failure) {
            PreGenMod.LOGGER.warn("[PreGen] {} did not start", Part.MANAGER.title, failure);
        }
    }

    /** The outcome of a switch change, for the command's reply. */
    public record Outcome(boolean done, String message) {
    }

    /** Turn a part on or off: written to the config and applied live. */
    public static synchronized Outcome set(Part part, boolean on) {
        String old = oldMod(part);
        // Turning a part off is still allowed while its older mod is installed.
        if (on && old != null) {
            return new Outcome(false, "The older mod \"" + part.oldModId + "\" (" + old
                    + ") is installed: remove that jar to use the " + part.title
                    + " built into " + Part.UFP.title + ".");
        }
        // The earlier value is read before the switch changes, so the reply can say "already" or
        // "now". For example, turning on a part that is already on gives "… is already on."
        boolean before = on(part);
        try {
            // The config is written before the in-memory switch changes. If the write fails,
            // neither changes.
            PreGenConfig.set(PreGenMod.configDirectory, part.key, on ? "on" : "off");
        } catch (IOException failure) {
            return new Outcome(false, "Could not write config/ultrafastpregen.conf: " + failure.getMessage());
        }
        switch (part) {
            case UFP -> ufp = on;
            case LINK -> link = on;
            case MANAGER -> manager = on;
        }
        String note = "";
        // The note appears only when PregenRuns.stop() reports true.
        if (part == Part.UFP && !on && PregenRuns.stop()) {
            note = " The running task stops after its current batch.";
        }
        apply();
        // This runs after apply(), so the running checks see the result of this change. None of
        // these branches can overwrite the stop note, since they all need on to be true.
        if (part != Part.UFP && on && !ufp) {
            note = " It starts when " + Part.UFP.title + " is turned on (/pregen ufp on).";
        } else if ((part == Part.LINK && on && !UfpLink.running())
                || (part == Part.MANAGER && on && !Manager.running())) {
            note = " It did not start: see the server log.";
        } else if (part == Part.MANAGER && on) {
            note = " /ufpmanager gives a login link.";
        } else if (part == Part.LINK && on) {
            note = " /ufplink shows its commands.";
        }
        String state = on ? "on" : "off";
        PreGenMod.LOGGER.info("[PreGen] {} is {} ({}={} in config/{}).", part.title, state, part.key, state, PreGenConfig.FILE_NAME);
        return new Outcome(true, part.title + (before == on ? " is already " : " is now ") + state + "." + note);
    }

    /** One line describing every part's state. */
    public static String describe() {
        StringBuilder text = new StringBuilder();
        for (Part part : Part.values()) {
            if (!text.isEmpty()) {
                text.append(" | ");
            }
            text.append(part.title).append(": ").append(on(part) ? "on" : "off");
            // UFP never gets a status note. For other parts the reasons are checked in order:
            // older mod, then UFP off, then failed start.
            if (part != Part.UFP && on(part)) {
                boolean runs = part == Part.LINK ? UfpLink.running() : Manager.running();
                if (!runs) {
                    text.append(oldMod(part) != null ? " (an older mod of it is installed)" : !ufp ? " (waits for Ultra Fast Pregen)" : " (not running)");
                }
            }
        }
        return text.append(". Change with /pregen ufp|ufplink|ufpmanager on|off.").toString();
    }

    /** Passes a /ufplink command on to the link, or says why it cannot. */
    private static boolean linkCommand(String arguments, PregenWorlds.CommandReply source) {
        if (UfpLink.running()) {
            return UfpLink.command(arguments, source);
        }
        source.fail("[UFP Link] " + off(Part.LINK));
        return false;
    }

    private static boolean managerCommand(String arguments, PregenWorlds.CommandReply source) {
        if (Manager.running()) {
            return Manager.command(arguments, source);
        }
        source.fail("[UFP Manager] " + off(Part.MANAGER));
        return false;
    }

    private static String off(Part part) {
        String old = oldMod(part);
        if (old != null) {
            return "The older mod \"" + part.oldModId + "\" is installed and did not take this command: remove one of the two.";
        }
        if (!on(part)) {
            return part.title + " is off. Turn it on with /pregen " + part.key + " on.";
        }
        if (!ufp) {
            return Part.UFP.title + " is off. Turn it on with /pregen ufp on.";
        }
        return part.title + " did not start: see the server log.";
    }

    /** "on"/"true" and "off"/"false", in any case; anything else is null. */
    static Boolean parse(String value) {
        // A null value throws. Surrounding spaces and case are ignored: " ON " gives true, while
        // "yes" gives null.
        String text = value.trim().toLowerCase(java.util.Locale.ROOT);
        if (text.equals("on") || text.equals("true")) {
            return true;
        }
        if (text.equals("off") || text.equals("false")) {
            return false;
        }
        return null;
    }
}
