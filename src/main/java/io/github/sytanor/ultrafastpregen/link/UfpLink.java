package io.github.sytanor.ultrafastpregen.link;

import io.github.sytanor.ultrafastpregen.api.PregenApi;
import io.github.sytanor.ultrafastpregen.api.PregenListener;
import io.github.sytanor.ultrafastpregen.api.PregenWorlds;
import io.github.sytanor.ultrafastpregen.api.UltraFastPregenApi;
import io.github.sytanor.ultrafastpregen.link.api.UfpLinkApi;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Path;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ultra Fast Pregen Link: the companion mod that spreads an Ultra Fast Pregen
 * pregen over several servers.
 *
 * <p>Everything waits on the server. The link listens for the pregen's
 * server-started event and reads its network settings then; when the server
 * stops, whatever the link was doing is cancelled.</p>
 */
public final class UfpLink {

  public static final String MOD_ID = "ufplink";

  public static final String NAME = "Ultra Fast Pregen Link";

  public static final Logger LOGGER = LoggerFactory.getLogger(NAME);

  /** How many ports, starting at the configured one, to try before giving up. */
  private static final int SPARE_PORTS = 10;

  private static volatile String version = "unknown";

  private static volatile Path configFolder = Path.of("config");

  /** This server's network settings, once the server has started. */
  private static volatile NetworkConfig network;

  private static volatile PregenApi pregen;

  private static volatile PregenListener listener;

  private UfpLink() {
  }

  /** Turns the link on against a loaded API. */
  public static synchronized void start(Path configDirectory, boolean serverRunning) {
    // A second start while the link is on returns here, so the listener is never registered twice.
    if (pregen != null) {
      return;
    }
    PregenApi api = UltraFastPregenApi.get();

    // The version reported is whatever the pregen API's modVersion returns.
    version = api.modVersion();
    configFolder = configDirectory.toAbsolutePath().normalize();
    UfpLinkApi.install(new LinkApiImpl());

    listener = new PregenListener() {
      @Override
      public void onServerStarted() {
        UfpLink.serverStarted();
      }

      @Override
      public void onServerStopping() {
        UfpLink.serverStopping();
      }
    };
    api.addListener(listener);
    // pregen is set last. Until then running() stays false and pregen() throws.
    pregen = api;

    LOGGER.info("{} is on.", NAME);

    // A server that is already running sends no start event: do that half now.
    if (serverRunning) {
      // This runs after pregen is set, so the started half can already reach pregen() and
      // worlds().
      serverStarted();
    }
  }

  public static boolean running() {
    return pregen != null;
  }

  /** Answers one {@code /ufplink} command, for whoever asked. */
  public static boolean command(String arguments, PregenWorlds.CommandReply source) {
    return LinkCommand.run(arguments, source);
  }

  /** The pregen this link rides on. */
  static PregenApi pregen() {
    PregenApi api = pregen;
    if (api == null) {
      throw new IllegalStateException(NAME + " is off.");
    }
    return api;
  }

  static PregenWorlds worlds() {
    return pregen().worlds();
  }

  static NetworkConfig network() {
    return network;
  }

  static String version() {
    return version;
  }

  // ---- network roles ------------------------------------------------------

  /** Called once the server has started: starts whatever the config asks
   * for. A broken config file is reported and survived, never fatal. */
  private static void serverStarted() {
    Fingerprint.writeInBackground();

    // Tell the operator where an interrupted pregen can be resumed from.
    Path unfinished = PregenJob.unfinishedJobFile();
    if (unfinished != null) {
      LOGGER.info("[UFP Link] A pregen was cut short ({}); /ufplink pregen resume continues it.",
          unfinished.getParent());
    }

    try {
      // On a failed load, network keeps its old value: null on a first start, so invite, join and
      // leave answer that the server has not started.
      network = NetworkConfig.load(configFolder);
    } catch (IOException | RuntimeException failure) {
      LOGGER.warn("[UFP Link] Could not read {}: {}", NetworkConfig.FILE_NAME, failure.toString());
      return;
    }
    if (network.role == NetworkConfig.Role.HOST) {
      LinkHost.start(network);
      // The local worker starts only if the host really listens; a failed bind leaves it off.
      if (network.localWorker && LinkHost.running() != null) {
        // The host lends its own cores through an in-process worker.
        LinkClient.start(network.localClient());
      }
    } else if (network.role == NetworkConfig.Role.CLIENT) {
      LinkClient.start(network);
    }
  }

  /**
   * Makes this server a listening host if it is not one already, saves that,
   * and hands back an invite for the other servers.
   *
   * <p>A server that is not yet a listening host stops its worker, listens on
   * the configured port or one of the next {@value #SPARE_PORTS} ports, and
   * starts its local worker if the config asks for one. A host that is
   * already listening keeps its port and secret.</p>
   *
   * @param address the address to put in the invite, or null for this
   *        machine's local addresses
   * @throws IllegalStateException if the server has not started yet or no
   *         port could be listened on
   */
  static synchronized Invite invite(String address) {
    NetworkConfig current = network;
    if (current == null) {
      throw new IllegalStateException("The server has not started yet.");
    }
    // A HOST config whose listener is not running is treated like any other role and made to
    // listen again.
    if (current.role != NetworkConfig.Role.HOST || LinkHost.running() == null) {
      LinkClient.stop();
      // If no port works, this throws after the worker was already stopped, and network stays
      // unchanged.
      NetworkConfig host = listening(current);
      network = host;
      try {
        // A failed save is only logged. The new settings still apply in memory, but the file keeps
        // the old ones.
        host.save(configFolder);
      } catch (IOException failure) {
        LOGGER.warn("[UFP Link] Could not write {}: {}", NetworkConfig.FILE_NAME, failure.toString());
      }
      if (host.localWorker) {
        LinkClient.start(host.localClient());
      }
    }
    // This reads network after any switch above, so the invite carries the port actually bound.
    return new Invite(address != null ? address : Invite.localAddresses(),
        network.port, network.secret);
  }

  /**
   * Starts listening as a host on the configured port, moving on to the next
   * port whenever one is already taken.
   *
   * @throws IllegalStateException if listening fails for another reason or
   *         every port tried is in use
   */
  private static NetworkConfig listening(NetworkConfig current) {
    // The range is capped below 65_536 so no port past the last valid one is tried. For example,
    // port 25_600 tries 25_600 to 25_609.
    for (int port = current.port; port < Math.min(current.port + SPARE_PORTS, 65_536); port++) {
      NetworkConfig host = current.asHost(port);
      try {
        LinkHost.listen(host);
        return host;
      } catch (BindException taken) {
        LOGGER.info("[UFP Link] Port {} is in use.", port);
      } catch (IOException failure) {
        throw new IllegalStateException("Could not listen on port " + port
            + ": " + failure.getMessage());
      }
    }
    throw new IllegalStateException(
        "Ports " + current.port + " to " + (current.port + SPARE_PORTS - 1) + " are all in use.");
  }

  /**
   * Joins the network {@code code} invites to: leaves whatever role this
   * server had, saves the new settings and connects.
   *
   * @return null when joining, otherwise the reason it did not
   */
  static synchronized String join(String code) {
    NetworkConfig current = network;
    if (current == null) {
      return "The server has not started yet.";
    }
    Invite invite = Invite.read(code);
    if (invite == null) {
      return "That is not an invite: copy the whole line /ufplink set host shows on the host.";
    }
    // Only a listening host with the same secret counts as its own invite.
    if (current.role == NetworkConfig.Role.HOST && LinkHost.running() != null
        && Arrays.equals(invite.secret(), current.secret)) {
      return "That is this server's own invite: use it on the other servers.";
    }
    // Both roles are dropped below, which would cut off a running distributed pregen, so joining
    // is refused instead.
    if (HostJob.current() != null) {
      return "A distributed pregen is running on this server: /ufplink cancel first.";
    }
    // Both roles are stopped whatever the current one is, so the new client never runs beside an
    // old host or worker.
    LinkHost.stop();
    LinkClient.stop();
    NetworkConfig client = current.asClient(invite);
    network = client;
    try {
      client.save(configFolder);
    } catch (IOException failure) {
      LOGGER.warn("[UFP Link] Could not write {}: {}", NetworkConfig.FILE_NAME, failure.toString());
    }
    LinkClient.start(client);
    return null;
  }

  /** Stops being part of the network, whatever the role was. */
  static synchronized String leave() {
    NetworkConfig current = network;
    if (current == null) {
      return "The server has not started yet.";
    }
    if (current.role == NetworkConfig.Role.NONE) {
      return "This server is not part of a network.";
    }
    if (HostJob.current() != null) {
      return "A distributed pregen is running on this server: /ufplink cancel first.";
    }
    LinkHost.stop();
    LinkClient.stop();
    NetworkConfig none = current.asNone();
    network = none;
    try {
      none.save(configFolder);
    } catch (IOException failure) {
      LOGGER.warn("[UFP Link] Could not write {}: {}", NetworkConfig.FILE_NAME, failure.toString());
    }
    return null;
  }

  /** Turns the link off. */
  public static synchronized void stop() {
    PregenApi api = pregen;
    if (api == null) {
      return;
    }
    // The listener is removed first, so no server event arrives while the link is being torn down.
    api.removeListener(listener);
    serverStopping();
    // After this, UfpLinkApi.get() throws again.
    UfpLinkApi.install(null);
    listener = null;
    network = null;
    pregen = null;
    LOGGER.info("{} is off.", NAME);
  }

  private static void serverStopping() {
    // The distributed job is cancelled while host and client are still up. The local pregen and
    // the import are cancelled after them. network is left alone here; only stop() clears it.
    HostJob distributed = HostJob.current();
    if (distributed != null) {
      distributed.cancel("the server is stopping");
    }
    LinkHost.stop();
    LinkClient.stop();
    PregenJob job = PregenJob.current();
    if (job != null) {
      job.cancel("the server is stopping");
    }
    ImportTask task = ImportTask.current();
    if (task != null) {
      task.cancel("the server is stopping");
    }
  }
}
