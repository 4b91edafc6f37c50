package com.aldeto.mod.core;

import com.aldeto.mod.client.ItemTooltipEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillSet;
import com.aldeto.mod.core.skill.SkillSlot;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OpenRaceSelectionPacket;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Player-level glue: the sync a player gets on joining, clearing a removed skill from the skill
 * slots, and Magic Storage charging (MP poured into the held item while crouching and holding
 * right click).
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerEventHandler {

    /**
     * Skills that are the race itself (the wyrm and dragon species skills, the vampire bloodline,
     * the human-form toggle of a monster race). Skill-stealing skills never take them from a
     * victim.
     */
    public static final Set<String> RACE_SPECIFIC_SKILLS = Set.of(
            "earth_wyrm", "earth_dragon", "fire_wyrm", "fire_dragon",
            "light_wyrm", "light_dragon", "dark_wyrm", "dark_dragon",
            "water_wyrm", "water_dragon", "wind_wyrm", "wind_dragon",
            "ice_wyrm", "ice_dragon", "lightning_wyrm", "lightning_dragon",
            "vampire", "humanification"
    );

    /** MP moved from the player into the held Magic Storage item each tick while charging. */
    private static final int MAGIC_STORAGE_MP_PER_TICK = 1;

    /** Players whose client reported crouch + right click with a Magic Storage item in hand. */
    private static final Set<UUID> MAGIC_STORAGE_ACTIVE = ConcurrentHashMap.newKeySet();

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            handleJoinSync(sp);
            // The client loads its visited chunks of this dimension and has them checked against the server's record.
            NetworkManager.sendToPlayer(sp, new com.aldeto.mod.network.VisitedChunkHashPacket(com.aldeto.mod.core.logic.PlayerTickManager.getDimensionKey(sp)));
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            stopMagicStorage(sp);
            // The per-player server state the mod keeps outside the capability is dropped (or saved into it).
            com.aldeto.mod.core.skill.impl.other.AssiduityNaturalLearningTracker.onPlayerLeave(sp);
            com.aldeto.mod.core.logic.PlayerTickManager.onPlayerLeave(sp.m_20148_());
            com.aldeto.mod.core.skill.impl.attack.EnergyAttackSkill.onPlayerLeave(sp.m_20148_());
            com.aldeto.mod.core.skill.impl.leadership.TeamManager.getInstance().onPlayerDisconnect(sp.m_20148_());
            com.aldeto.mod.core.skill.impl.active.ExpelSkill.onPlayerLeave(sp.m_20148_());
        }
    }

    /**
     * Sends the player the full state of their data: the player data (with attributes) and the
     * skill slots. A player whose race is not chosen yet (new, or fully reset) is then asked to
     * choose one; the selection packet goes last so the screen opens on the cleared data.
     */
    public static void handleJoinSync(ServerPlayer player) {
        if (player == null) return;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data != null) {
            // Forces every tracked value to be resent on the next tick as well.
            data.resetSyncTracking();
            SpiderCapability.sync(player);
        }
        SkillCapability.sync(player);
        if (data != null && !data.isInitialized()) {
            NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new OpenRaceSelectionPacket());
        }
    }

    /**
     * Clears every skill slot (all ten sets) that holds the given skill, so a skill the player
     * lost (evolved, absorbed or removed) no longer shows in the skill bar. The player data itself
     * is changed by the caller.
     */
    public static void removeSkillFromCapability(ServerPlayer player, String skillId) {
        if (player == null || skillId == null) return;
        SkillCapability.get(player).ifPresent(skillData -> {
            boolean changed = false;
            for (int i = 0; i < 10; i++) {
                SkillSet set = skillData.getSkillSet(i);
                for (int j = 0; j < SkillSet.SLOT_COUNT; j++) {
                    SkillSlot slot = set.getSlot(j);
                    if (skillId.equals(slot.getSkillId())) {
                        slot.setSkillId("");
                        slot.setSkillName("");
                        slot.setLevel(1);
                        slot.setIconPath("");
                        changed = true;
                    }
                }
            }
            if (changed) {
                SkillCapability.markDirty(player);
            }
        });
    }

    public static void startMagicStorage(ServerPlayer player) {
        if (player != null) MAGIC_STORAGE_ACTIVE.add(player.m_20148_());
    }

    public static void stopMagicStorage(ServerPlayer player) {
        if (player != null) MAGIC_STORAGE_ACTIVE.remove(player.m_20148_());
    }

    /**
     * While charging, MP flows from the player into the main-hand item's AldetoWeaponData.StoredMP,
     * up to the item's Magic Storage capacity. Charging stops by itself when the player has no MP
     * left or the item is full; it ends when the client reports the state off.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (!MAGIC_STORAGE_ACTIVE.contains(player.m_20148_())) return;

        ItemStack stack = player.m_21205_();
        int capacity = ItemTooltipEventHandler.getMagicStorageCapacity(stack);
        if (capacity <= 0) return;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        CompoundTag weaponData = stack.m_41783_().m_128469_("AldetoWeaponData");
        int stored = weaponData.m_128451_("StoredMP");
        int amount = Math.min(MAGIC_STORAGE_MP_PER_TICK, Math.min(data.getMP(), capacity - stored));
        if (amount <= 0) return;

        data.setMP(data.getMP() - amount);
        weaponData.m_128405_("StoredMP", stored + amount);
        SpiderCapability.markDirty(player);
    }
}
