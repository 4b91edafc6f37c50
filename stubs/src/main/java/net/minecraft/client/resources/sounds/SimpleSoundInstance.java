// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final Holder<SoundEvent> sound;
    private final float pitch;

    private SimpleSoundInstance(Holder<SoundEvent> sound, float pitch) {
        this.sound = sound;
        this.pitch = pitch;
    }

    public static SimpleSoundInstance m_263171_(Holder<SoundEvent> sound, float pitch) {
        return new SimpleSoundInstance(sound, pitch);
    }
}
