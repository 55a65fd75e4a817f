// Stand-in for Minecraft's CommandBuildContext (plain behaviour, not the real game).
package net.minecraft.commands;

/** What command arguments may look up while the commands are built; nothing here. */
public class CommandBuildContext {
}
