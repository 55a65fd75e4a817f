package io.github.sytanor.ultrafastpregen.link.api;

import java.util.List;
import java.util.Optional;

/**
 * What any mod can ask Ultra Fast Pregen Link about the network this server
 * is part of, and the commands it can give it.
 */
public interface LinkApi {

  /**
   * Compare with UfpLinkApi.VERSION.
   */
  int apiVersion();

  /** Ultra Fast Pregen Link's own version. */
  String modVersion();

  /**
   * This server's part in the network, NONE when it is in none.
   */
  Role role();

  /** This server's network port. */
  int port();

  /**
   * Makes this server a listening host if it is not one already and hands
   * back an invite line for the other servers.
   *
   * @param detectedHost the address to put in the invite, or null when that
   *        is unknown
   */
  String invite(String detectedHost);

  /**
   * Joins the network an invite line names.
   *
   * @param code the invite line exactly as the host printed it
   * @return null when joining, otherwise the reason it did not
   */
  String join(String code);

  /** Stops being part of the network, whatever the role was. */
  String leave();

  /** Each tile's side, in chunks. */
  int tileChunks();

  /**
   * The machines connected to this server as host.
   */
  List<LinkMachine> machines();

  /**
   * Recent connections the host turned away.
   */
  List<LinkRefusal> refusals();

  /** This server's own worker status, empty when it is not a worker. */
  Optional<LinkClientStatus> client();

  /** The blueprint: which tiles the area splits into. */
  LinkPlan plan(String dimension, int centerX, int centerZ, int sizeK);

  /** Starts a distributed pregen of {@code plan}. */
  String start(LinkPlan plan, boolean helpOthers);

  /** The distributed pregen, if there is one. */
  Optional<LinkRun> run();

  /** Stops what is running; false when nothing was. */
  boolean cancel();

  /** Starts a pregen on this server alone. */
  String startLocal(String dimension, int centerX, int centerZ, int sizeK);

  /** Resumes the pregen that was cut short on this server. */
  String resumeLocal();

  /** What is in motion, empty when idle. */
  Optional<String> activity();

  /**
   * NONE is in no network, HOST listens and hands out invites, and CLIENT works for a host named
   * by an invite.
   */
  enum Role {
    NONE,
    HOST,
    CLIENT
  }
}
