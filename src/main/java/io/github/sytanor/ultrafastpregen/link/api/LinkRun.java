package io.github.sytanor.ultrafastpregen.link.api;

/**
 * The distributed pregen the host is overseeing.
 *
 * @param plan the tiles it works through
 * @param running whether it is still going
 * @param elapsedMillis wall time since it began
 * @param stopReason why it stopped, null while it runs
 * @param waitingFor what a started run is waiting for
 */
public record LinkRun(LinkPlan plan, boolean helpOthers, boolean running,
    long written, long replaced, long kept, long held,
    long rejected, long skipped, long elapsedMillis,
    String stopReason, String waitingFor) {
}
