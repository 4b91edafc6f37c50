package com.aldeto.mod.network;

import com.aldeto.mod.core.block.ForgingAnvilBlockEntity;
import com.aldeto.mod.core.skill.impl.passive.ForgemanshipSkill;
import com.aldeto.mod.data.RecipeRegistry;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server: a recipe slot of the forging anvil screen was clicked. The server fills the
 * anvil's metal grid with the recipe's pattern and checks the grid against the forging recipes.
 */
public class ForgemanshipRecipeFillPacket {
    private final BlockPos pos;
    private final int[][] pattern;

    public ForgemanshipRecipeFillPacket(BlockPos pos, int[][] pattern) {
        this.pos = pos;
        this.pattern = pattern;
    }

    public static void encode(ForgemanshipRecipeFillPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130130_(msg.pattern.length);
        for (int[] row : msg.pattern) {
            buf.m_130130_(row.length);
            for (int value : row) {
                buf.m_130130_(value);
            }
        }
    }

    public static ForgemanshipRecipeFillPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        int[][] pattern = new int[checkedLength(buf)][];
        for (int r = 0; r < pattern.length; r++) {
            pattern[r] = new int[checkedLength(buf)];
            for (int c = 0; c < pattern[r].length; c++) {
                pattern[r][c] = buf.m_130242_();
            }
        }
        return new ForgemanshipRecipeFillPacket(pos, pattern);
    }

    private static int checkedLength(FriendlyByteBuf buf) {
        int length = buf.m_130242_();
        // every following entry takes at least one byte, so a longer count cannot be backed by data
        if (length < 0 || length > buf.readableBytes()) {
            throw new IllegalArgumentException("Pattern length out of range: " + length);
        }
        return length;
    }

    public static void handle(ForgemanshipRecipeFillPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            if (player.m_20275_(msg.pos.m_123341_() + 0.5D, msg.pos.m_123342_() + 0.5D, msg.pos.m_123343_() + 0.5D) > 64.0D) return;
            if (player.m_9236_().m_7702_(msg.pos) instanceof ForgingAnvilBlockEntity anvil) {
                // As the screen shows: recipe slots from Forgemanship Lv2, and only an unlocked
                // recipe for the anvil's ingot (a locked one is dimmed).
                if (ForgemanshipSkill.getForgemanshipLevel(player) < 2) return;
                java.util.Set<String> unlocked = ForgemanshipSkill.getUnlockedRecipes(player);
                if (player.m_9236_().m_7465_().m_44013_(RecipeRegistry.FORGING_TYPE.get()).stream().noneMatch(recipe ->
                        unlocked.contains(recipe.m_6423_().toString()) && recipe.getInputIngot().test(anvil.getInventory().getStackInSlot(0))
                                && java.util.Arrays.deepEquals(recipe.getPattern(), msg.pattern))) return;
                anvil.fillGridFromPattern(msg.pattern);
                anvil.checkRecipeAndCraft(player.m_9236_(), player);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
