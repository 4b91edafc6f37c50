// Stand-in for Forge's net.minecraftforge.common.SoundActions: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common;

public class SoundActions {
    public static final SoundAction BUCKET_FILL = SoundAction.get("bucket_fill");
    public static final SoundAction BUCKET_EMPTY = SoundAction.get("bucket_empty");
}
