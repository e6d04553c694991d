// Stand-in for the game's SoundManager: a played sound is printed, not heard.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
        standin.Game.current().out().println("[sound] " + sound.getLocation());
    }
}
