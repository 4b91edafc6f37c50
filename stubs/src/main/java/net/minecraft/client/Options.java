// Stand-in for Minecraft's net.minecraft.client.Options: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, 32, "key.categories.movement");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping[] f_92056_ = new KeyMapping[9];
    public boolean f_92062_;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    /**
     * Unlike Minecraft's Options, which loads saved settings from a file, this constructor only
     * sets defaults.
     */
    public Options() {
        for (int i = 0; i < f_92056_.length; i++) {
            f_92056_[i] = new KeyMapping("key.hotbar." + (i + 1), InputConstants.Type.KEYSYM, 49 + i, "key.categories.inventory");
        }
    }

    public CameraType m_92176_() { return cameraType; }
    public void m_92157_(CameraType type) { this.cameraType = type; }
    public OptionInstance<Integer> m_231837_() { return fov; }
}
