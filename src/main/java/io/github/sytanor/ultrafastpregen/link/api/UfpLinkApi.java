package io.github.sytanor.ultrafastpregen.link.api;

/**
 * Where other mods get Ultra Fast Pregen Link's {@link LinkApi}.
 */
public final class UfpLinkApi {

  /** The API version. */
  public static final int VERSION = 1;

  /**
   * This is null until the link installs its API, and null again once the link stops.
   */
  private static volatile LinkApi api;

  private UfpLinkApi() {
  }

  public static LinkApi get() {
    LinkApi current = api;
    if (current == null) {
      throw new IllegalStateException("Ultra Fast Pregen Link has not initialized yet");
    }
    return current;
  }

  /**
   * Passing null makes get() throw until the next install.
   */
  public static void install(LinkApi implementation) {
    api = implementation;
  }
}
