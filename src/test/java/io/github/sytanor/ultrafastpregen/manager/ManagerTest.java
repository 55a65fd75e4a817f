/*
 * Starts one example server for all tests, with a manager config on a free loopback port, and
 * turns the manager on by console command. It logs in with the code printed by the ufpmanager
 * command and keeps the bearer token in static fields that every test reads. Tests speak to the
 * routes through send and json. The runs they start go to completion, and the health check's stall
 * rule is driven directly by reflection with a clock the test sets. The manager is turned off and
 * the server stopped after all tests.
 */
package io.github.sytanor.ultrafastpregen.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sytanor.ultrafastpregen.link.tool.Json;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.server.dedicated.DedicatedServerExample;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The page's routes over HTTP, on a server the host example starts with the manager turned on by command. */
class ManagerTest {
    /**
     * Static, so one game folder serves the server shared by every test in the class.
     */
    @TempDir
    static Path game;
    static DedicatedServerExample host;
    static final HttpClient http = HttpClient.newHttpClient();
    static String base;
    static String token;

    @BeforeAll
    static void startServer() throws Exception {
        int port;
        // Port 0 yields a free port, released at once so the manager can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/ufpmanager.conf"), "enabled=true\nbind=127.0.0.1\nport=" + port + "\n");
        base = "http://127.0.0.1:" + port;
        host = DedicatedServerExample.start(game);
        assertTrue(host.command("pregen ufpmanager on").get(0).contains("is now on"));
        // The login form sends the code that was printed; the token from its reply authorizes
        // every later call.
        HttpResponse<String> login = send("POST", "/api/login", "code=" + code(), null);
        assertEquals(200, login.statusCode());
        token = (String) json(login).get("token");
    }

    @AfterAll
    static void stopServer() throws Exception {
        host.command("pregen ufpmanager off");
        host.stop();
    }

    @Test
    void wrongCodeAndTokenAreRefused() throws Exception {
        // A fresh code, since each one is asked for by console command.
        String code = code();
        assertEquals(401, send("POST", "/api/login", "code=AAAAAAAA", null).statusCode());
        // The code is accepted in lower case, and login gives back the same token as at startup.
        assertEquals(token, json(send("POST", "/api/login", "code=" + code.toLowerCase(), null)).get("token"));
        // The same code, once used, is refused.
        assertEquals(401, send("POST", "/api/login", "code=" + code, null).statusCode());
        assertEquals(401, send("GET", "/api/info", null, "0123456789abcdef0123").statusCode());
        assertEquals(200, send("GET", "/api/info", null, token).statusCode());
    }

    @Test
    void startedRunIsPolledAndMapped() throws Exception {
        // The sequence before the run starts; the later poll with since asks only for batches
        // after it.
        long since = ((Number) ((Map<?, ?>) json(send("GET", "/api/poll", null, token)).get("ufp")).get("sequence")).longValue();
        Map<String, Object> started = json(send("POST", "/api/pregen/start",
                "dimension=minecraft:overworld&x=8&z=8&radius=40&shape=square", token));
        assertEquals(true, started.get("started"), String.valueOf(started.get("message")));
        Map<?, ?> ufp;
        // The wait stops after two minutes of polling every 100 ms, even if the run is still
        // running.
        long deadline = System.currentTimeMillis() + 120_000;
        // finished may already hold other runs (the link's tiles), newest first
        do {
            Thread.sleep(100);
            ufp = (Map<?, ?>) json(send("GET", "/api/poll", null, token)).get("ufp");
        } while (Boolean.TRUE.equals(ufp.get("running")) && System.currentTimeMillis() < deadline);
        // The first finished entry is this run, and it must have completed.
        assertEquals("COMPLETED", ((Map<?, ?>) ((List<?>) ufp.get("finished")).get(0)).get("state"));

        Set<List<Long>> chunks = new HashSet<>();
        for (Object batch : (List<?>) ((Map<?, ?>) json(send("GET", "/api/poll?since=" + since, null, token)).get("ufp")).get("batches")) {
            assertEquals("minecraft:overworld", ((Map<?, ?>) batch).get("dimension"));
            List<?> pairs = (List<?>) ((Map<?, ?>) batch).get("chunks");
            // Each batch lists chunks as flat x, z pairs, and the set drops chunks repeated across
            // batches.
            for (int i = 0; i < pairs.size(); i += 2) chunks.add(List.of((Long) pairs.get(i), (Long) pairs.get(i + 1)));
        }
        // The distinct chunks reported must equal the run's total.
        assertEquals(((Number) ((Map<?, ?>) ufp.get("status")).get("total")).intValue(), chunks.size());
        assertTrue(chunks.contains(List.of(0L, 0L)) && chunks.contains(List.of(-1L, -1L)));

        Map<List<Long>, Long> perRegion = new HashMap<>();
        // floorDiv gives the region of each chunk: chunk -1 falls in region -1, where plain
        // division would give 0.
        for (List<Long> c : chunks) perRegion.merge(List.of(Math.floorDiv(c.get(0), 32), Math.floorDiv(c.get(1), 32)), 1L, Long::sum);
        // the run also stores the ring around its area, part-generated, and the map counts those
        Map<List<Long>, Long> mapped = new HashMap<>();
        for (Object region : (List<?>) json(send("GET", "/api/map/regions?dimension=minecraft:overworld", null, token)).get("regions")) {
            List<?> r = (List<?>) region;
            // Each region entry is a list of x, z and a chunk count.
            mapped.put(List.of((Long) r.get(0), (Long) r.get(1)), (Long) r.get(2));
        }
        assertEquals(perRegion.keySet(), mapped.keySet());
        perRegion.forEach((region, count) -> assertTrue(mapped.get(region) >= count, region.toString()));

        HttpRequest terrain = HttpRequest.newBuilder(URI.create(base + "/api/map/terrain?dimension=minecraft:overworld&x=0&z=0&size=small"))
                .header("Authorization", "Bearer " + token).build();
        HttpResponse<byte[]> picture = http.send(terrain, HttpResponse.BodyHandlers.ofByteArray());
        // 202: still drawing, ask again
        for (int tries = 0; picture.statusCode() == 202 && tries < 5; tries++) picture = http.send(terrain, HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, picture.statusCode());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture.body()));
        assertEquals(128, image.getWidth());
        // chunk (0,0) is drawn, region blocks past the run are not
        assertTrue((image.getRGB(0, 0) >>> 24) > 0);
        assertEquals(0, image.getRGB(127, 127) >>> 24);
    }

    @Test
    void settingIsSavedAndBadValueRefused() throws Exception {
        Path config = game.resolve("config/ultrafastpregen.conf");
        // The reply echoes the stored value as a string.
        assertEquals("2000", json(send("POST", "/api/settings", "batch_size=2000", token)).get("batch_size"));
        String saved = Files.readString(config);
        assertTrue(saved.contains("\nbatch_size=2000\n"));
        HttpResponse<String> bad = send("POST", "/api/settings", "threads=lots", token);
        assertEquals(400, bad.statusCode());
        // A bad value gives 400 with its error text, and the config file stays exactly as saved.
        assertEquals("threads cannot be lots", json(bad).get("error"));
        assertEquals(saved, Files.readString(config));
    }

    @Test
    void linkRunIsPlannedAndStartedForAJoinedClient() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // the host's local worker is the client that joins it, over loopback
        Files.writeString(game.resolve("config/ufplink-network.conf"), "port=" + port + "\nlocal_worker=true\n");
        host.command("pregen ufplink on");
        assertTrue(((String) json(send("POST", "/api/link/invite", "address=127.0.0.1", token)).get("invite"))
                .startsWith("/ufplink set client ufp1-"));
        long deadline = System.currentTimeMillis() + 120_000;
        while (((List<?>) link().get("machines")).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100);
        String area = "dimension=minecraft:the_end&x=512&z=512&sizeK=1";
        Map<String, Object> plan = json(send("POST", "/api/link/plan", area, token));
        assertEquals(List.of("local"), plan.get("names"));
        assertEquals(List.of(List.of(0L, 0L, 0L, 0L, -1L)), plan.get("tiles"));
        Map<String, Object> started = json(send("POST", "/api/link/start", area + "&name=local&assign=0,0,0", token));
        assertEquals(true, started.get("started"), String.valueOf(started.get("message")));
        Map<?, ?> run;
        do {
            Thread.sleep(200);
            run = (Map<?, ?>) link().get("run");
        } while (Boolean.TRUE.equals(run.get("running")) && System.currentTimeMillis() < deadline);
        // A run that ended with no stopReason.
        assertEquals(null, run.get("stopReason"));
        for (Object tile : (List<?>) run.get("tiles")) assertEquals(List.of(2L, 0L), ((List<?>) tile).subList(3, 5));
        assertTrue((Long) run.get("written") > 0);
    }

    @Test
    void pageAssetsAreServed() throws Exception {
        for (String[] asset : new String[][]{{"/", "text/html"}, {"/app.js", "text/javascript"}, {"/app.css", "text/css"}}) {
            HttpResponse<String> answer = send("GET", asset[0], null, null);
            assertEquals(200, answer.statusCode(), asset[0]);
            assertTrue(answer.headers().firstValue("Content-Type").orElse("").startsWith(asset[1]), asset[0]);
        }
        assertTrue(send("GET", "/", null, null).body().contains("/app.js"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void stallPastFifteenMinutesFails() throws Exception {
        // no pregen bridge: the check's own loop fails its looks and leaves the samples to this test
        HealthCheck health = new HealthCheck(new RegionMap(game), null, null, null, game);
        // run(List, Map, long) is private, so it is called by reflection with a time the test
        // chooses.
        Method run = HealthCheck.class.getDeclaredMethod("run", List.class, Map.class, long.class);
        run.setAccessible(true);
        Map<String, Object> status = Map.of("state", "RUNNING", "dimension", "minecraft:overworld", "x", 0, "z", 0,
                "radius", 500, "shape", "square", "done", 1200L, "total", 4000L, "progress", 0.3, "stage", "features");
        List<Map<String, Object>> checks = List.of();
        try {
            // one sample every five seconds, as the loop takes them, and the run stands still for 16 minutes
            for (long now = 1_000_000; now <= 1_000_000 + 16 * 60_000; now += 5_000) {
                // A fresh list each time, so after the loop checks holds only the last sample's
                // results.
                checks = new ArrayList<>();
                run.invoke(health, checks, status, now);
            }
        } finally {
            health.close();
        }
        // orElseThrow fails the test when no check has id stall.
        Map<String, Object> stall = checks.stream().filter(check -> "stall".equals(check.get("id"))).findFirst().orElseThrow();
        assertEquals("fail", stall.get("level"));
        // The first and last samples are 960,000 ms apart, which is 16 minutes.
        assertEquals("No progress for 16 minutes", stall.get("title"));
    }

    private static Map<?, ?> link() throws Exception {
        return (Map<?, ?>) json(send("GET", "/api/poll", null, token)).get("link");
    }

    /** A fresh login code from the /ufpmanager console command. */
    private static String code() {
        // Joins the command's replies and takes the first word that follows #code=.
        Matcher code = Pattern.compile("#code=(\\w+)").matcher(String.join("\n", host.command("ufpmanager")));
        assertTrue(code.find());
        return code.group(1);
    }

    private static HttpResponse<String> send(String method, String path, String form, String bearer) throws Exception {
        // Requests with no form send no body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).method(method,
                form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        // The form content type is set only when there is a form.
        if (form != null) request.header("Content-Type", "application/x-www-form-urlencoded");
        if (bearer != null) request.header("Authorization", "Bearer " + bearer);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(HttpResponse<String> answer) throws Exception {
        // Every reply these tests read is a JSON object, so the parsed value is cast to a map.
        return (Map<String, Object>) Json.parse(answer.body());
    }
}
