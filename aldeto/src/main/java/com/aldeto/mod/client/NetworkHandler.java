/*
 * Static client-side entry points that either open a screen through m_91152_ or look up an entity
 * by id in the client level f_91073_ and write the supplied values into its data. Several methods
 * return without effect when the level, player or entity they need is absent. syncMultipart
 * instead defers its data in ClientSyncHelper.PENDING_MULTIPART_SYNCS when the entity cannot be
 * used yet. The class keeps no state of its own.
 */
package com.aldeto.mod.client;

import com.aldeto.mod.client.gui.PoisonSynthesisScreen;
import com.aldeto.mod.client.gui.RaceSelectionScreen;
import com.aldeto.mod.client.gui.ScreenshotBookScreen;
import com.aldeto.mod.client.gui.leadership.CooperationGuiScreen;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.data.EffectRegistry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * 客户端网络处理器
 */
public class NetworkHandler {

    public static void openRaceSelectionScreen() {
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new RaceSelectionScreen());
    }

    public static void openPoisonSynthesisGui() {
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new PoisonSynthesisScreen());
    }

    /**
     * 打开空间传送界面
     */
    public static void openLongDistanceTeleportGui(boolean isLongDistance) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Opens nothing when f_91074_ is null; isLongDistance is passed straight to the screen.
        if (mc.f_91074_ != null) {
            mc.m_91152_(new com.aldeto.mod.client.gui.magic.LongDistanceTeleportGui(isLongDistance));
        }
    }

    /**
     * 打开记录书 GUI
     */
    public static void openRecordBookScreen() {
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new ScreenshotBookScreen());
    }

    /**
     * 打开智慧之印列表 GUI
     */
    public static void openWisdomMarkListScreen() {
        com.aldeto.mod.client.gui.WisdomMarkListScreen.open();
    }

    /**
     * 打開學生名冊 GUI
     */
    public static void openStudentRosterScreen(List<com.aldeto.mod.network.OpenStudentRosterPacket.PlayerEntry> entries) {
        com.aldeto.mod.client.gui.StudentRosterScreen.open(entries);
    }

    public static void openSystemAccessScreen() {
        com.aldeto.mod.client.gui.SystemAccessScreen.open();
    }

    public static void syncPlayerData(int entityId, CompoundTag data) {
        net.minecraft.client.multiplayer.ClientLevel level =
                net.minecraft.client.Minecraft.m_91087_().f_91073_;
        if (level != null) {
            net.minecraft.world.entity.Entity entity = level.m_6815_(entityId);
            // Only a Player entity is updated; a missing level, an unknown id, another entity type
            // or absent spider data all drop the data silently.
            if (entity instanceof net.minecraft.world.entity.player.Player player) {
                SpiderCapability.getSpiderData(player).ifPresent(d -> {
                    d.loadNBT(data);
                    // m_6210_ runs after loadNBT, so it acts on the newly loaded data.
                    player.m_6210_();
                });
            }
        }
    }

    /**
     * 同步實體的多部件碰撞箱。實體尚未載入時先暫存，待其加入世界時套用。
     */
    public static void syncMultipart(String evolutionId, int entityId,
                                     List<com.aldeto.mod.core.evolution.BoundBoxRegistry.MultipartPartDef> partDefs,
                                     com.aldeto.mod.core.evolution.BoundBoxRegistry.MainHitboxDef mainHitboxDef) {
        net.minecraft.client.multiplayer.ClientLevel level =
                net.minecraft.client.Minecraft.m_91087_().f_91073_;
        net.minecraft.world.entity.Entity entity = level != null ? level.m_6815_(entityId) : null;
        // A missing level, an unknown id and a non-living entity all fall through to the pending
        // map, so the sync is kept rather than lost.
        if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
            // The packet's parts replace the existing ones.
            com.aldeto.mod.core.evolution.PlayerMultipartHandler.removeAllParts(living);
            // Removing every existing part first means the packet's parts are the only ones left
            // afterwards, even if the new list is shorter.
            com.aldeto.mod.core.evolution.PlayerMultipartHandler.addPartsFromPacket(living, partDefs, mainHitboxDef);
            living.m_6210_();
        } else {
            // evolutionId is only used on this deferred path; the immediate path does not need it.
            ClientSyncHelper.PENDING_MULTIPART_SYNCS.put(entityId,
                    new ClientSyncHelper.PendingMultipartSync(evolutionId, partDefs, mainHitboxDef));
        }
    }

    public static void syncSkillData(CompoundTag data) {
        if (net.minecraft.client.Minecraft.m_91087_().f_91074_ != null) {
            // Skill data always targets the local player and is dropped when no player exists.
            SkillCapability.get(net.minecraft.client.Minecraft.m_91087_().f_91074_).ifPresent(
                    d -> d.loadNBT(data));
        }
    }

    public static void handleMobTargeting(int mobEntityId, boolean targetingPlayer) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        net.minecraft.world.entity.Entity mobEntity = mc.f_91073_.m_6815_(mobEntityId);
        if (mobEntity == null) return;

        // Only a true flag has an effect: sound f_11699_ plays at the mob's position in the
        // PLAYERS category at volume and pitch 1.0; false does nothing.
        if (targetingPlayer) {
            mc.f_91073_.m_6263_(mc.f_91074_, mobEntity.m_20185_(), mobEntity.m_20186_(),
                    mobEntity.m_20189_(), SoundEvents.f_11699_,
                    SoundSource.PLAYERS, 1.0f, 1.0f);
        }
    }

    public static void syncEntityEffect(int entityId, boolean active) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        net.minecraft.world.entity.Entity entity = mc.f_91073_.m_6815_(entityId);
        if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
            if (active) {
                // The effect is given a 200-tick duration, amplifier 0 and all three boolean flags
                // false, with a null source entity.
                living.m_147215_(new net.minecraft.world.effect.MobEffectInstance(
                        EffectRegistry.SPIDER_THREAD_BIND.get(), 200, 0, false, false, false), null);
            } else {
                living.m_21195_(EffectRegistry.SPIDER_THREAD_BIND.get());
            }
        }
    }

    /**
     * 打开大储藏库界面
     */
    public static void openSpatialStorageScreen(int rows) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Opens nothing if f_91074_ is null or f_91080_ already holds a screen. The menu uses
        // container id 0, rows is handed only to the menu, and the title is fixed text.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        com.aldeto.mod.client.gui.SpatialStorageMenu menu =
                new com.aldeto.mod.client.gui.SpatialStorageMenu(
                        0, mc.f_91074_.m_150109_(), rows);
        com.aldeto.mod.client.gui.SpatialStorageScreen screen =
                new com.aldeto.mod.client.gui.SpatialStorageScreen(
                        menu, mc.f_91074_.m_150109_(),
                        net.minecraft.network.chat.Component.m_237113_("Spatial Storage"));
        mc.m_91152_(screen);
    }

    /**
     * 接收服务端下发的村民数据
     */
    public static void syncVillagerData(int entityId, String gender, int skin, String race, int level,
                                        int hp, int mp, int atk, int def, int mag, int res,
                                        int spd, int spY, int spR, int energy,
                                        java.util.Map<String, Integer> skills) {

        net.minecraft.client.multiplayer.ClientLevel clientLevel =
                net.minecraft.client.Minecraft.m_91087_().f_91073_;
        if (clientLevel == null) {
            return;
        }

        net.minecraft.world.entity.Entity entity = clientLevel.m_6815_(entityId);

        if (entity instanceof net.minecraft.world.entity.npc.Villager villager) {
            com.aldeto.mod.core.entity.VillagerCapability.get(villager).ifPresent(data -> {
                // Every field is overwritten from the arguments, so a partial update is not
                // possible through this method.
                data.setGender(com.aldeto.mod.core.entity.VillagerGender.valueOf(gender));
                data.setSkinVariant(skin);
                data.setRaceId(race);
                data.setLevel(level);
                data.setMaxHP(hp);
                data.setMaxMP(mp);
                data.setAttack(atk);
                data.setDefense(def);
                data.setMagic(mag);
                data.setResistance(res);
                data.setSpeed(spd);
                data.setSpYellow(spY);
                data.setSpRed(spR);
                data.setMaEnergy(energy);

                // Skills are cleared before the new map is copied in, so skills missing from the
                // map are removed; setInitialized(true) runs last, after every value is set.
                data.getSkills().clear();
                skills.forEach(data::addSkill);

                data.setInitialized(true);
            });
        }
    }

    /**
     * 打開契約邀請 GUI. successChance arrives as CreatureTrainingSkill's percentage; the screen reads a fraction.
     */
    public static void openContractAcceptScreen(UUID trainerUUID, String trainerName, float successChance) {
        // Example: 75.0 arrives here and is passed on as 0.75.
        net.minecraft.client.Minecraft.m_91087_().m_91152_(
                new com.aldeto.mod.client.gui.leadership.ContractAcceptScreen(trainerUUID, trainerName, successChance / 100.0f));
    }

    /**
     * 服务端下发数据，命令客户端开启合作 GUI。
     */
    public static void openCooperationGui(int guiType,
                                          List<UUID> inviterIds, List<String> inviterNames,
                                          List<UUID> memberIds, UUID leaderUUID,
                                          boolean localPlayerIsLeader) {

        // An open instance is reused and open(guiType) runs only when none exists; if getInstance
        // still returns null afterwards, the data is discarded.
        CooperationGuiScreen screen = CooperationGuiScreen.getInstance();
        if (screen == null) {
            CooperationGuiScreen.open(guiType);
            screen = CooperationGuiScreen.getInstance();
        }

        if (screen != null) {
            // 类型 2 为邀请列表
            if (guiType == 2) {
                screen.setInvitationData(inviterIds, inviterNames);
            } else {
                // 小队状态
                Set<UUID> members = new LinkedHashSet<>(memberIds);
                screen.setTeamData(members, leaderUUID, localPlayerIsLeader);
            }
        }
    }
}
