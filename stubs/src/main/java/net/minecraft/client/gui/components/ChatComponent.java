// Stand-in for the game's ChatComponent: chat lines are printed to the console.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public void addMessage(Component message) {
        standin.Game.current().out().println("[chat] " + message.getString());
    }
}
