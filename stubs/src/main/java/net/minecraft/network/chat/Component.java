// Stand-in for Minecraft's Component (plain behaviour, not the real game).
package net.minecraft.network.chat;

/** A chat text; here only its plain string. */
public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
