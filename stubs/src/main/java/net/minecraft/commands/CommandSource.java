// Stand-in for Minecraft's CommandSource (plain behaviour, not the real game).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where the replies to a command go. */
public interface CommandSource {
    void sendSystemMessage(Component message);
}
