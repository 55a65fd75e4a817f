package io.github.sytanor.ultrafastpregen.manager;

import io.github.sytanor.ultrafastpregen.link.api.LinkApi;
import io.github.sytanor.ultrafastpregen.link.api.LinkMachine;
import io.github.sytanor.ultrafastpregen.link.api.LinkPlan;
import io.github.sytanor.ultrafastpregen.link.api.LinkRefusal;
import io.github.sytanor.ultrafastpregen.link.api.LinkRun;
import io.github.sytanor.ultrafastpregen.link.api.LinkTile;
import io.github.sytanor.ultrafastpregen.link.api.UfpLinkApi;
import io.github.sytanor.ultrafastpregen.link.tool.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The page's view of a clustered pregen: every call into the link runs here. */
final class LinkBridge {
    /** The link, turned on with {@code /pregen ufplink on}. */
    private static LinkApi api() {
        // A link that is not on yet turns into a bad request whose message tells the operator how
        // to turn it on.
        try {
            return UfpLinkApi.get();
        } catch (IllegalStateException notYet) {
            throw new WebServer.BadRequest(
                    "Ultra Fast Pregen Link is off: /pregen ufplink on turns it on.");
        }
    }

    /** The link's version and api version, or "off" when it is not running. */
    Map<String, Object> info() {
        try {
            LinkApi api = UfpLinkApi.get();
            return Json.object("version", api.modVersion(), "api", api.apiVersion());
        } catch (IllegalStateException notYet) {
            return Json.object("version", "off", "api", 0);
        }
    }

    /** One answer for the panel: this server's cluster role, every machine and its
     *  state, any refusals, the client state and the run. */
    Map<String, Object> poll() {
        // Unlike api(), this answers even with the link off, so the panel can keep polling and
        // show that state.
        LinkApi api;
        try {
            api = UfpLinkApi.get();
        } catch (IllegalStateException notYet) {
            // With the link off the answer says so instead of failing.
            return Json.object("role", "none", "off", true, "machines", new ArrayList<>(),
                    "refusals", new ArrayList<>(), "client", null, "run", null);
        }
        // Locale.ROOT keeps the role name the same whatever the server's locale is.
        Map<String, Object> answer = Json.object(
                "role", api.role().name().toLowerCase(Locale.ROOT),
                "tileChunks", api.tileChunks(),
                "port", api.port(),
                "activity", api.activity().orElse(null));
        List<Object> machines = new ArrayList<>();
        for (LinkMachine machine : api.machines()) {
            machines.add(shown(machine));
        }
        answer.put("machines", machines);
        List<Object> refusals = new ArrayList<>();
        for (LinkRefusal refusal : api.refusals()) {
            refusals.add(Json.object("name", refusal.name(), "address", refusal.address(),
                    "reason", refusal.reason(), "when", refusal.whenMillis()));
        }
        answer.put("refusals", refusals);
        answer.put("client", api.client().map(client -> Json.object(
                "name", client.name(), "host", client.host(), "port", client.port(),
                "state", client.state(), "tilesDone", client.tilesDone(),
                "chunksSent", client.chunksSent())).orElse(null));
        // With no run the field is null rather than missing, so the page can test one key.
        answer.put("run", api.run().map(LinkBridge::shown).orElse(null));
        return answer;
    }

    /**
     * ">> 20" gives whole mebibytes, rounded down: 3,221,225,472 heap bytes show as 3072.
     */
    private static Map<String, Object> shown(LinkMachine machine) {
        return Json.object(
                "name", machine.name(), "address", machine.address(),
                "version", machine.version(),
                "threads", machine.threads(), "heapMaxMb", machine.maxHeapBytes() >> 20,
                "system", machine.system(),
                "state", machine.state(), "busy", machine.busy(),
                "tileX", machine.tileX(), "tileZ", machine.tileZ(),
                "tilesDone", machine.tilesDone(),
                "chunks", machine.chunksReceived(), "megabytes", machine.bytesReceived() >> 20,
                "chunksPerSecond", machine.chunksPerSecond(),
                "connectedMs", machine.connectedMillis());
    }

    private static Map<String, Object> shown(LinkRun run) {
        Map<String, Object> answer = shown(run.plan());
        answer.put("helpOthers", run.helpOthers());
        answer.put("running", run.running());
        answer.put("written", run.written());
        answer.put("replaced", run.replaced());
        answer.put("kept", run.kept());
        answer.put("held", run.held());
        answer.put("rejected", run.rejected());
        answer.put("skipped", run.skipped());
        answer.put("elapsedMs", run.elapsedMillis());
        answer.put("stopReason", run.stopReason());
        answer.put("waitingFor", run.waitingFor());
        return answer;
    }

    /**
     * Each tile goes out as [tileX, tileZ, planned index, state ordinal, worker index], where -1
     * means no machine. The state travels as its enum ordinal, so reordering that enum changes
     * what the page reads. For example, a first tile planned for "a" and worked by "b" gives names
     * [a, b] and indexes 0 and 1.
     */
    private static Map<String, Object> shown(LinkPlan plan) {
        // Machine names travel once each, as an index rather than a string per tile.
        Map<String, Integer> indexes = new HashMap<>();
        List<String> names = new ArrayList<>();
        List<int[]> tiles = new ArrayList<>();
        for (LinkTile tile : plan.tiles()) {
            tiles.add(new int[] {
                    tile.tileX(), tile.tileZ(),
                    index(tile.planned(), indexes, names), tile.state().ordinal(),
                    index(tile.worker(), indexes, names)});
        }
        return Json.object(
                "dimension", plan.dimension(), "x", plan.centerX(), "z", plan.centerZ(),
                "sizeK", plan.sizeK(), "tileChunks", plan.tileChunks(),
                "names", names, "tiles", tiles);
    }

    /**
     * computeIfAbsent runs the lambda only for an unseen name, so a name's index is always its
     * position in names.
     */
    private static int index(String name, Map<String, Integer> indexes, List<String> names) {
        if (name == null) {
            return -1;
        }
        return indexes.computeIfAbsent(name, key -> {
            names.add(key);
            return names.size() - 1;
        });
    }

    /** The area named by a request, failing loudly instead of building a plan over
     *  the wrong place. */
    private static LinkPlan requested(WebServer.Request request) {
        String dimension = request.field("dimension");
        if (dimension == null) {
            throw new WebServer.BadRequest("missing dimension");
        }
        // The same 1 to 100 bound guards both the preview and the start, since both go through
        // here.
        int sizeK = request.number("sizeK");
        if (sizeK < 1 || sizeK > 100) {
            throw new WebServer.BadRequest("The size is 1 to 100 thousand blocks.");
        }
        try {
            return api().plan(dimension, request.number("x"), request.number("z"), sizeK);
        } catch (IllegalStateException notHost) {
            throw new WebServer.BadRequest(notHost.getMessage());
        }
    }

    /** The plan the link proposes for an area, shown on the map before it runs. */
    Map<String, Object> plan(WebServer.Request request) {
        return shown(requested(request));
    }

    /** Starts the run, with the page's choice of who builds which tile applied on
     *  top of the link's proposal. The assignment arrives as one field of
     *  "tileX,tileZ,nameIndex" entries separated by ';'. */
    Map<String, Object> start(WebServer.Request request) {
        // The plan is rebuilt from the request's own fields. The assignment only changes who is
        // planned for each tile, never the area.
        LinkPlan base = requested(request);
        List<String> names = request.all("name");
        Map<String, String> chosen = new HashMap<>();
        String assign = request.field("assign");
        if (assign != null && !assign.isEmpty()) {
            // Each entry is matched by its raw "tileX,tileZ" text. It only hits a tile written
            // exactly as Java prints the ints, with no spaces or leading zeros. Entries for tiles
            // outside the plan are ignored, and for a repeated tile the last entry wins.
            for (String entry : assign.split(";")) {
                String[] parts = entry.split(",");
                if (parts.length != 3) {
                    throw new WebServer.BadRequest("bad plan");
                }
                int index;
                try {
                    index = Integer.parseInt(parts[2]);
                } catch (NumberFormatException wrong) {
                    throw new WebServer.BadRequest("bad plan");
                }
                // A negative index is allowed and means "nobody". Anything from names.size() up is
                // refused.
                if (index >= names.size()) {
                    throw new WebServer.BadRequest("bad plan");
                }
                // An empty string marks an explicit unassignment, which is different from no entry
                // at all (keep the proposal).
                chosen.put(parts[0] + "," + parts[1], index < 0 ? "" : names.get(index));
            }
        }
        List<LinkTile> tiles = new ArrayList<>();
        for (LinkTile tile : base.tiles()) {
            String machine = chosen.get(tile.tileX() + "," + tile.tileZ());
            tiles.add(machine == null ? tile
                    : tile.withPlanned(machine.isEmpty() ? null : machine));
        }
        // The area and tile size come from the base plan. Only the planned machines differ.
        LinkPlan plan = new LinkPlan(base.dimension(), base.centerX(), base.centerZ(),
                base.sizeK(), base.tileChunks(), tiles);
        // Helping others is on unless the field is exactly "false".
        String problem = api().start(plan, !"false".equals(request.field("helpOthers")));
        // A null problem means the run started.
        return Json.object("started", problem == null, "message", problem);
    }

    /** Cancels the run. */
    Map<String, Object> stop() {
        return Json.object("stopping", api().cancel());
    }

    /** A join command for a machine to paste into its own server's console. */
    Map<String, Object> invite(WebServer.Request request) {
        String address = request.field("address");
        try {
            // The lead names its own address unless the page gave another.
            return Json.object("invite", "/ufplink set client "
                    + api().invite(address == null || address.isBlank() ? null : address.trim()));
        } catch (IllegalStateException problem) {
            throw new WebServer.BadRequest(problem.getMessage());
        }
    }

    /** Joins the cluster from here with an invite. */
    Map<String, Object> join(WebServer.Request request) {
        String invite = request.field("invite");
        if (invite == null) {
            throw new WebServer.BadRequest("missing invite");
        }
        String problem = api().join(invite);
        return Json.object("started", problem == null, "message", problem);
    }

    /** Leaves the cluster. */
    Map<String, Object> leave() {
        String problem = api().leave();
        return Json.object("started", problem == null, "message", problem);
    }

    /** Builds an area on this machine alone. */
    Map<String, Object> startLocal(WebServer.Request request) {
        String dimension = request.field("dimension");
        if (dimension == null) {
            throw new WebServer.BadRequest("missing dimension");
        }
        String problem = api().startLocal(dimension, request.number("x"), request.number("z"),
                request.number("sizeK"));
        return Json.object("started", problem == null, "message", problem);
    }

    /** Resumes the local run. */
    Map<String, Object> resumeLocal() {
        String problem = api().resumeLocal();
        return Json.object("started", problem == null, "message", problem);
    }
}
