// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.stats.StatsCounter;

public class LocalPlayer extends AbstractClientPlayer {
    private final StatsCounter stats;
    private final ClientRecipeBook recipeBook;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, StatsCounter stats,
                       ClientRecipeBook recipeBook, boolean wasShiftKeyDown, boolean wasSprinting) {
        this(minecraft, level, (GameProfile) null, stats, recipeBook);
    }

    /** Host hook: a local player with a given profile. */
    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile, StatsCounter stats, ClientRecipeBook recipeBook) {
        super(level, profile);
        this.stats = stats;
        this.recipeBook = recipeBook;
    }

    public StatsCounter m_108630_() { return stats; }
    public ClientRecipeBook m_108631_() { return recipeBook; }
}
