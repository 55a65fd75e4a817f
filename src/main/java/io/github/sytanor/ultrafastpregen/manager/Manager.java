package io.github.sytanor.ultrafastpregen.manager;

import io.github.sytanor.ultrafastpregen.api.PregenWorlds;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Ultra Fast Pregen Manager: an optional web page beside a running pregen, set up
 * by {@code ufpmanager.conf} and reached through the {@code /ufpmanager} command.
 */
public final class Manager {
    public static final String MOD_ID = "ufpmanager";
    public static final String NAME = "Ultra Fast Pregen Manager";

    /**
     * web and routes are set and cleared together, under the class lock.
     */
    private static WebServer web;
    private static Api routes;

    private Manager() {}

    /** Where the layer reads config and where the game directory is, whether it
     *  runs as a mod or as a plugin. */
    public record Layout(Path gameDirectory, Path configDirectory, Path ufpConfig,
                         Consumer<String> log) {
        public static Layout mod() {
            // As a mod, the game directory is the process's working directory.
            Path game = Path.of("").toAbsolutePath();
            return new Layout(game, game.resolve("config"),
                    game.resolve("config/ultrafastpregen.conf"),
                    message -> System.out.println("[UFP Manager] " + message));
        }

        public static Layout plugin(Path dataFolder, Consumer<String> log) {
            // The plugin's own folder sits in the plugins folder, whose parent is the
            // game directory; the engine's config is in its plugin folder beside it.
            Path plugins = dataFolder.toAbsolutePath().getParent();
            return new Layout(plugins.getParent(), dataFolder.toAbsolutePath(),
                    plugins.resolve("UltraFastPregen/ultrafastpregen.conf"), log);
        }
    }

    /** Reads the config and puts the page up when it is enabled. Safe to call when
     *  it is not running yet and when it already is. */
    public static synchronized void start(Layout layout) {
        // A second start is a no-op and does not reread the config.
        if (web != null) {
            return;
        }
        try {
            ManagerConfig config = ManagerConfig.load(layout.configDirectory());
            if (!config.enabled) {
                layout.log().accept("The web page is off (enabled=false in " + ManagerConfig.FILE_NAME + ").");
                return;
            }
            Api api = new Api(layout, config);
            WebServer server = new WebServer(config, api, api.codes(), layout.log());
            try {
                server.start();
            } catch (IOException | RuntimeException failure) {
                api.close();
                throw failure;
            }
            // These are set only after server.start() succeeds. A failed start closes the Api and
            // leaves running() false so a later start can try again.
            web = server;
            routes = api;
            layout.log().accept("Web page: http://" + config.shownAddress() + ":" + config.port
                    + "/ (/ufpmanager gives a login link; the token is in "
                    + layout.configDirectory().resolve(ManagerConfig.FILE_NAME) + ")");
            if (!config.loopbackOnly()) {
                layout.log().accept("The page is open to the network (bind=" + config.bind
                        + ") without encryption: keep it on a LAN or a VPN, and the token private.");
            }
        } catch (IOException | RuntimeException failure) {
            layout.log().accept("The web page did not start: " + failure);
        }
    }

    /** Whether the page is up. */
    public static synchronized boolean running() {
        return web != null;
    }

    /** Runs a {@code /ufpmanager} command through the page's routes. */
    public static boolean command(String arguments, PregenWorlds.CommandReply source) {
        Api api;
        synchronized (Manager.class) {
            // Only the read is locked. The command runs outside the lock, so it does not hold up
            // start or stop.
            api = routes;
        }
        if (api == null) {
            source.fail("[UFP Manager] The web page is not running.");
            return false;
        }
        return api.command(arguments, source);
    }

    public static synchronized void stop() {
        if (web != null) {
            web.stop();
        }
        if (routes != null) {
            routes.close();
        }
        // Both are cleared so start can bring the page up again.
        web = null;
        routes = null;
    }
}
