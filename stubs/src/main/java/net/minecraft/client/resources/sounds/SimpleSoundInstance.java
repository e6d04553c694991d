// Stand-in for the game's SimpleSoundInstance: a sound event played at a position.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Keeps only the sound event; the game's instance also stores source, volume, pitch and position.
 */
public class SimpleSoundInstance implements SoundInstance {
    private final SoundEvent sound;

    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, BlockPos pos) {
        this.sound = sound;
    }

    @Override
    public ResourceLocation getLocation() {
        return sound.getLocation();
    }
}
