// Stand-in for Forge's EventPriority (plain behaviour, not the real loader).
package net.minecraftforge.eventbus.api;

/** Listeners of a higher priority hear an event first. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
