/*
 * Answers every call by reading the live Link state at that moment: the network config from
 * UfpLink, the running LinkHost or LinkClient, and the current PregenJob, ImportTask and HostJob.
 * Host-only calls check for a running LinkHost first. The two start methods check the size and the
 * world before handing off. Failures come back as message strings, except plan(), which throws.
 */
package io.github.sytanor.ultrafastpregen.link;

import io.github.sytanor.ultrafastpregen.link.api.LinkApi;
import io.github.sytanor.ultrafastpregen.link.api.LinkClientStatus;
import io.github.sytanor.ultrafastpregen.link.api.LinkMachine;
import io.github.sytanor.ultrafastpregen.link.api.LinkPlan;
import io.github.sytanor.ultrafastpregen.link.api.LinkRefusal;
import io.github.sytanor.ultrafastpregen.link.api.LinkRun;
import io.github.sytanor.ultrafastpregen.link.api.UfpLinkApi;

import java.util.List;
import java.util.Optional;

/**
 * The {@link LinkApi} over the live Link state. Every method reads the current
 * state at call time.
 */
final class LinkApiImpl implements LinkApi {

    @Override
    public int apiVersion() {
        return UfpLinkApi.VERSION;
    }

    @Override
    public String modVersion() {
        return UfpLink.version();
    }

    @Override
    public Role role() {
        NetworkConfig network = UfpLink.network();
        // With no network config loaded, the role is NONE.
        if (network == null) {
            return Role.NONE;
        }
        // The switch has no default branch, so a new internal role will not compile until it is
        // mapped here.
        return switch (network.role) {
            case HOST -> Role.HOST;
            case CLIENT -> Role.CLIENT;
            case NONE -> Role.NONE;
        };
    }

    @Override
    public int port() {
        LinkHost host = LinkHost.running();
        // 0 means no host is listening.
        return host == null ? 0 : host.config().port;
    }

    @Override
    public String invite(String address) {
        // The field may hold several addresses: one code covering all of them.
        return UfpLink.invite(address).code();
    }

    @Override
    public String join(String invite) {
        return UfpLink.join(invite);
    }

    @Override
    public String leave() {
        return UfpLink.leave();
    }

    @Override
    public int tileChunks() {
        NetworkConfig network = UfpLink.network();
        // Only a host has a tile size; a client, no role or no config all give 0.
        return network != null && network.role == NetworkConfig.Role.HOST
                ? network.tileChunks : 0;
    }

    @Override
    public List<LinkMachine> machines() {
        LinkHost host = LinkHost.running();
        if (host == null) {
            return List.of();
        }
        // One machine per open session, in the order sessions() returns them; empty when not
        // hosting.
        return host.sessions().stream().map(HostSession::machine).toList();
    }

    @Override
    public List<LinkRefusal> refusals() {
        LinkHost host = LinkHost.running();
        return host == null ? List.of() : host.refusals();
    }

    @Override
    public Optional<LinkClientStatus> client() {
        LinkClient client = LinkClient.running();
        // A client object alone is not enough: the configured role must also still be CLIENT.
        if (client == null || role() != Role.CLIENT) {
            return Optional.empty();
        }
        return Optional.of(client.status());
    }

    @Override
    public LinkPlan plan(String dimension, int centerX, int centerZ, int sizeK) {
        LinkHost host = LinkHost.running();
        if (host == null) {
            throw new IllegalStateException("This server is not a host.");
        }
        // The plan is built from this host's tile size and the machines connected right now, so
        // calling again later may split the work differently.
        return HostJob.plan(dimension, centerX, centerZ, sizeK, tileChunks(), machines());
    }

    @Override
    public String start(LinkPlan plan, boolean helpOthers) {
        LinkHost host = LinkHost.running();
        if (host == null) {
            return "This server is not a host.";
        }
        // The range is inclusive: sizeK 1 and 100 pass, while 0 and 101 return this message
        // instead of starting.
        if (plan.sizeK() < 1 || plan.sizeK() > 100) {
            return "The size is 1 to 100 thousand blocks.";
        }
        if (!hasWorld(plan.dimension())) {
            return "This server has no world " + plan.dimension() + ".";
        }
        // A dimension that is itself a pregen's separate world cannot be a target.
        if (SeparateWorld.isOne(plan.dimension())) {
            return "That is a pregen's separate world.";
        }
        return HostJob.start(plan.dimension(), plan, helpOthers);
    }

    @Override
    public Optional<LinkRun> run() {
        // Empty when HostJob has no latest job; otherwise a snapshot of it.
        return HostJob.latest().map(job -> job.snapshot());
    }

    @Override
    public boolean cancel() {
        PregenJob local = PregenJob.current();
        ImportTask imp = ImportTask.current();
        HostJob dist = HostJob.current();
        // Returns false only when all three are null, so true means at least one cancel was sent.
        if (local == null && imp == null && dist == null) {
            return false;
        }
        String reason = "stopped from the API";
        // The host's side first, then whichever of this server's own generators is running.
        if (dist != null) {
            dist.cancel(reason);
        }
        // At most one local generator is stopped: if both a PregenJob and an ImportTask are
        // current, only the PregenJob is cancelled.
        if (local != null) {
            local.cancel(reason);
        } else if (imp != null) {
            imp.cancel(reason);
        }
        return true;
    }

    @Override
    public String startLocal(String dimension, int centerX, int centerZ, int sizeK) {
        if (sizeK < 1 || sizeK > 100) {
            return "The size is 1 to 100 thousand blocks.";
        }
        if (!hasWorld(dimension)) {
            return "This server has no world " + dimension + ".";
        }
        // Checked the same way as start(), but without the separate-world test.
        return PregenJob.start(dimension, sizeK, centerX, centerZ, null);
    }

    @Override
    public String resumeLocal() {
        return PregenJob.resume(null);
    }

    @Override
    public Optional<String> activity() {
        PregenJob local = PregenJob.current();
        ImportTask imp = ImportTask.current();
        HostJob dist = HostJob.current();
        // The first non-null wins, in the order local pregen, import, distributed job; for
        // example, a running import hides a distributed job's description.
        String describing = local != null ? local.describe()
                : imp != null ? imp.describe()
                : dist != null ? dist.describe() : null;
        return Optional.ofNullable(describing);
    }

    /** A dimension Link can see, and a world is running to see it in. */
    private static boolean hasWorld(String dimension) {
        // Both must hold: a dimension listed while the server is stopped still gives false.
        return UfpLink.worlds().serverRunning()
                && UfpLink.worlds().dimensions().contains(dimension);
    }
}
