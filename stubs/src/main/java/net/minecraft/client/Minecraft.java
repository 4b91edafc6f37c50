// Stand-in for Minecraft's net.minecraft.client.Minecraft: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * The client. The stand-in holds plain fields the host may fill; with no client running,
 * player, level and screen stay null.
 */
public class Minecraft {
    private static Minecraft instance = new Minecraft();

    public Font f_91062_ = new Font();
    public GameRenderer f_91063_ = new GameRenderer(this);
    public Options f_91066_ = new Options();
    public File f_91069_;
    public MultiPlayerGameMode f_91072_;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;

    private final Window window = new Window();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final SoundManager soundManager = new SoundManager();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();

    public static Minecraft m_91087_() { return instance; }

    /** Host hook: install the client object the mod sees. */
    public static void setInstance(Minecraft minecraft) { instance = minecraft; }

    /**
     * Unlike Minecraft, a null screen only clears the field here; no title or death screen takes
     * its place.
     */
    public void m_91152_(Screen screen) {
        if (this.f_91080_ != null && this.f_91080_ != screen) this.f_91080_.m_7861_();
        this.f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    public ServerData m_91089_() { return null; }
    /**
     * Always null, unlike Minecraft, which gives its integrated server in single-player.
     */
    public IntegratedServer m_91092_() { return null; }
    public TextureManager m_91097_() { return textureManager; }
    /**
     * Always null, unlike Minecraft, which always has a resource manager.
     */
    public ResourceManager m_91098_() { return null; }
    /**
     * Never paused here, unlike Minecraft.
     */
    public boolean m_91104_() { return false; }
    public SoundManager m_91106_() { return soundManager; }
    public Window m_91268_() { return window; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    /**
     * The player here, whereas Minecraft gives its camera entity, which may be another entity.
     */
    public Entity m_91288_() { return f_91074_; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public ItemRenderer m_91291_() { return itemRenderer; }
    public BlockColors m_91298_() { return blockColors; }
    public ModelManager m_91304_() { return modelManager; }
    public LevelStorageSource m_91392_() { return null; }
    public ClientPacketListener m_91403_() { return null; }
    public BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderDispatcher; }
    public EntityModelSet m_167973_() { return entityModels; }
}
