/*
 * Routes the control panel's HTTP traffic. asset serves a fixed set of page files from the
 * classpath. handle sends each API path to the region map, terrain preview, settings, health check
 * or one of the two bridges, and wraps the result as JSON or raw bytes. The constructor builds
 * these parts from the layout, so the health check and the region map share one pregen bridge.
 * Action endpoints go through posted, which answers anything but POST with 405 before running the
 * action. Both entry points return null for a path they do not know.
 */
package io.github.sytanor.ultrafastpregen.manager;

import io.github.sytanor.ultrafastpregen.api.PregenWorlds;
import io.github.sytanor.ultrafastpregen.api.UltraFastPregenApi;
import io.github.sytanor.ultrafastpregen.link.tool.Json;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * The web control panel's side of it: the small JSON API behind the pages, server-rendered
 * tiles, this server's health, and the one-time-code login link.
 *
 * If a bridge is null, the calls that need it are skipped or answered with an error, and
 * everything else runs unchanged.
 */
final class Api implements WebServer.Routes {

    /** The static page assets: GET path -> file name on the classpath. */
    private static final Map<String, String> ASSETS = Map.of(
            "/", "index.html",
            "/index.html", "index.html",
            "/app.js", "app.js",
            "/app.css", "app.css");

    private static final String WEB = "ultrafastpregen-web/";
    /**
     * Set once when the class is initialised, so the uptime that poll reports counts from class
     * load, not from the creation of a particular Api.
     */
    private static final long START = System.currentTimeMillis();

    private final Manager.Layout layout;
    private final RegionMap map;
    private final TerrainPreview terrain;
    private final UfpSettings settings;
    private final PregenBridge pregen;
    private final LinkBridge link;
    private final HealthCheck health;
    private final ManagerConfig config;
    /**
     * loginLink mints codes into this book, and codes() hands the same instance to callers.
     */
    private final LoginCodes codes = new LoginCodes();

    Api(Manager.Layout layout, ManagerConfig config) {
        this.config = config;
        this.layout = layout;
        // The region map is built first because the terrain preview and the health check both take
        // it. map.use(pregen) runs last, once the bridge exists, so the map gets the same bridge
        // as the health check.
        this.map = new RegionMap(layout.gameDirectory());
        this.terrain = new TerrainPreview(map);
        this.settings = new UfpSettings(layout.ufpConfig());
        // loginLink is passed as a method reference, so every call the bridge makes mints a new
        // one-time code rather than reusing a stored link.
        this.pregen = new PregenBridge(layout.log(), this::loginLink);
        this.link = new LinkBridge();
        this.health = new HealthCheck(map, settings, pregen, link, layout.gameDirectory());
        this.map.use(pregen);
    }

    /** Hands an in-game command on to the pregen bridge. */
    boolean command(String arguments, PregenWorlds.CommandReply reply) {
        return pregen.command(arguments, reply);
    }

    /** Mints a fresh one-time code and builds the link a user opens to log in. */
    private String loginLink() {
        String link = "Open http://" + config.shownAddress() + ":" + config.port
                + "/#code=" + codes.next() + " (it works once, for 10 minutes).";

        // Bound to loopback only, the panel is reachable from another machine only through
        // an SSH tunnel, so the link says how to set one up.
        if (!config.loopbackOnly()) return link;

        return link + " From another machine: ssh -L " + config.port
                + ":127.0.0.1:" + config.port + " you@this-server, then the same link there.";
    }

    /** The login-code book. */
    LoginCodes codes() {
        return codes;
    }

    /**
     * Closes the pregen bridge, then the health check, then the terrain preview; the link bridge
     * and region map are not closed here.
     */
    void close() {
        if (pregen != null) pregen.close();
        health.close();
        terrain.close();
    }

    @Override
    public WebServer.Response asset(String path) throws IOException {
        // Only the four mapped paths reach the classpath lookup. Any other path returns null, so a
        // request cannot choose which resource is read.
        String file = ASSETS.get(path);
        if (file == null) return null;

        // try-with-resources closes the stream. A null stream means the file is not packaged, and
        // that is answered the same way as an unknown path.
        try (InputStream in = Api.class.getClassLoader().getResourceAsStream(WEB + file)) {
            if (in == null) return null;
            // The content type comes from the extension: app.js is text/javascript, app.css is
            // text/css, and both HTML names are text/html.
            String type = file.endsWith(".js") ? "text/javascript"
                    : file.endsWith(".css") ? "text/css" : "text/html";
            return new WebServer.Response(200, type + "; charset=utf-8", in.readAllBytes());
        }
    }

    @Override
    public WebServer.Response handle(WebServer.Request request) throws IOException {
        // Routes that only read never check this flag, so they answer GET and POST alike.
        boolean post = request.method().equals("POST");

        return switch (request.path()) {
            case "/api/info" -> WebServer.Response.json(info());

            case "/api/poll" -> WebServer.Response.json(poll(request));

            case "/api/health" -> WebServer.Response.json(health.report(request));

            case "/api/dimensions" -> WebServer.Response.json(
                    Json.object("dimensions", map.dimensions()));

            case "/api/map/regions" -> WebServer.Response.json(
                    Json.object("regions", map.regions(dimension(request))));

            // Region chunk data goes back as raw octet-stream bytes, not JSON. The dimension is
            // checked before x and z are read.
            case "/api/map/region" -> new WebServer.Response(200, "application/octet-stream",
                    map.chunks(dimension(request), request.number("x"), request.number("z")));

            // The literal is on the left, so a missing size field gives false, and a full-size
            // picture, instead of a NullPointerException.
            case "/api/map/terrain" -> terrain.picture(
                    dimension(request), request.number("x"), request.number("z"),
                    "small".equals(request.field("size")));

            case "/api/settings" -> {
                // On POST the fields are saved first, so the values returned are the ones read
                // after the save.
                if (post) settings.save(request.fields());
                yield WebServer.Response.json(settings.values());
            }

            // posted checks the method before the lambda runs, so needPregen is only reached, and
            // can only throw, on a POST.
            case "/api/pregen/start" -> posted(post, () -> needPregen().start(request));
            case "/api/pregen/stop" -> posted(post, () -> needPregen().stop());
            case "/api/pregen/resume" -> posted(post, () -> needPregen().resume(request));

            case "/api/link/plan" -> posted(post, () -> needLink().plan(request));
            case "/api/link/start" -> posted(post, () -> needLink().start(request));
            case "/api/link/stop" -> posted(post, () -> needLink().stop());
            case "/api/link/invite" -> posted(post, () -> needLink().invite(request));
            case "/api/link/join" -> posted(post, () -> needLink().join(request));
            case "/api/link/leave" -> posted(post, () -> needLink().leave());
            case "/api/link/local" -> posted(post, () -> needLink().startLocal(request));
            case "/api/link/resume" -> posted(post, () -> needLink().resumeLocal());

            default -> null;
        };
    }

    // ----------------------------------------------------------------- helpers

    @FunctionalInterface
    private interface Action {
        Object run() throws IOException;
    }

    /**
     * Wraps whatever the action returns as JSON. An IOException from the action passes through to
     * the caller.
     */
    private static WebServer.Response posted(boolean post, Action action) throws IOException {
        if (!post) return WebServer.Response.error(405, "use POST");
        return WebServer.Response.json(action.run());
    }

    /**
     * Throws BadRequest instead of returning null, so a missing bridge ends the request with an
     * error message rather than a NullPointerException.
     */
    private PregenBridge needPregen() {
        if (pregen == null) {
            throw new WebServer.BadRequest("Ultra Fast Pregen is not installed.");
        }
        return pregen;
    }

    private LinkBridge needLink() {
        if (link == null) {
            throw new WebServer.BadRequest("Ultra Fast Pregen Link is not installed.");
        }
        return link;
    }

    /**
     * A missing id and an id that RegionMap rejects are both refused before any map call sees
     * them.
     */
    private static String dimension(WebServer.Request request) {
        String id = request.field("dimension");
        if (id == null || !RegionMap.validDimension(id)) throw new WebServer.BadRequest("bad dimension");
        return id;
    }

    private Map<String, Object> info() {
        Runtime runtime = Runtime.getRuntime();

        // A bridge that is absent shows up as a null field. The shift by 20 turns bytes into MiB;
        // for example, 4294967296 >> 20 = 4096.
        return Json.object(
                "manager", version(),
                "ufp", pregen != null ? pregen.info() : null,
                "link", link != null ? link.info() : null,
                "cpus", runtime.availableProcessors(),
                "heapMaxMb", runtime.maxMemory() >> 20,
                "system", System.getProperty("os.name", "?") + " " + System.getProperty("os.arch", ""),
                "java", System.getProperty("java.version", "?"),
                "world", map.worldName());
    }

    /** Everything the page refreshes continuously, in one round trip. */
    private Object poll(WebServer.Request request) {
        Runtime runtime = Runtime.getRuntime();

        // Used heap is total minus free memory, in MiB by the same shift.
        return Json.object(
                "heapUsedMb", (runtime.totalMemory() - runtime.freeMemory()) >> 20,
                "uptimeMs", System.currentTimeMillis() - START,
                "health", health.level(),
                "ufp", pregen != null
                        ? pregen.poll(request.field("since") == null
                                ? -1L : request.number("since")) : null,
                "link", link != null ? link.poll() : null);
    }

    /**
     * The mod API throws IllegalStateException until it is available, and that case is reported as
     * "?".
     */
    private static String version() {
        try {
            return UltraFastPregenApi.get().modVersion();
        } catch (IllegalStateException notYet) {
            return "?";
        }
    }
}
