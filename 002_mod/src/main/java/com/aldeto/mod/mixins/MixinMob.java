/*
 * Adds two synced UUID entries to every Mob and hooks setTarget twice. At HEAD, a player target is
 * refused when the stealth, camouflage or concealment skill, checked in that order, says the mob
 * should ignore that player. The cancel returns before the TAIL hook, so neither synced entry
 * changes. At TAIL, when the level flag f_46443_ is false, a player with enabled danger perception
 * gets one MobTargetingPacket per new targeting within range. The notified player is remembered in
 * synced data, and the target entry mirrors the new target.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.passive.CamouflageSkill;
import com.aldeto.mod.core.skill.impl.passive.ConcealmentSkill;
import com.aldeto.mod.core.skill.impl.passive.StealthSkill;
import com.aldeto.mod.core.skill.impl.perception.DangerPerceptionSkill;
import com.aldeto.mod.network.MobTargetingPacket;
import com.aldeto.mod.network.NetworkManager;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class MixinMob {
    // 同步字段：当前目标 UUID 与已通知玩家 UUID
    private static final EntityDataAccessor<Optional<UUID>> ALDETO_TARGET_UUID =
            SynchedEntityData.m_135353_(Mob.class, EntityDataSerializers.f_135041_);

    /**
     * Holds the last player sent a MobTargetingPacket; this is what stops repeated setTarget calls
     * on the same player from resending.
     */
    private static final EntityDataAccessor<Optional<UUID>> ALDETO_NOTIFIED_PLAYER =
            SynchedEntityData.m_135353_(Mob.class, EntityDataSerializers.f_135041_);

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void aldeto$registerData(CallbackInfo ci) {
        Mob self = (Mob)(Object)this;
        // Both entries start empty and must be defined here before the setTarget hooks read or
        // write them.
        self.m_20088_().m_135372_(ALDETO_TARGET_UUID, Optional.empty());
        self.m_20088_().m_135372_(ALDETO_NOTIFIED_PLAYER, Optional.empty());
    }

    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void aldeto$preventSetTargetStealthedPlayers(LivingEntity target, CallbackInfo ci) {
        // Null and non-player targets pass straight through to vanilla.
        if (target instanceof Player player) {
            Mob self = (Mob)(Object)this;
            int stealthLevel = StealthSkill.getStealthLevel(player);
            if (stealthLevel > 0 && StealthSkill.shouldMobIgnorePlayer(
                    self, player, stealthLevel)) {
                // One skill asking the mob to ignore the player is enough; the later skills are
                // not consulted.
                ci.cancel();
                return;
            }
            int camoLevel = CamouflageSkill.getCamouflageLevel(player);
            if (camoLevel > 0 && CamouflageSkill.shouldMobIgnorePlayer(
                    self, player, camoLevel)) {
                ci.cancel();
                return;
            }
            int concealmentLevel = ConcealmentSkill
                    .getConcealmentLevel(player);
            if (concealmentLevel > 0 && ConcealmentSkill
                    .shouldMobIgnorePlayer(self, player, concealmentLevel)) {
                ci.cancel();
            }
        }
    }

    @Inject(method = "setTarget", at = @At("TAIL"))
    private void aldeto$sendTargetingPacket(LivingEntity target, CallbackInfo ci) {
        Mob self = (Mob)(Object)this;
        if (self.m_9236_().f_46443_) return;

        // 从 EntityData 读取上次通知的玩家 UUID
        Optional<UUID> previouslyNotified = self.m_20088_()
                .m_135370_(ALDETO_NOTIFIED_PLAYER);

        if (target instanceof ServerPlayer player) {
            // Example: after notifying player A, targeting A again sends nothing, while targeting
            // B, or A after the entry was cleared, counts as new.
            boolean isNewTarget = previouslyNotified.isEmpty() || !previouslyNotified.get().equals(player.m_20148_());
            int dangerPerceptionLevel = getDangerPerceptionLevel(player);

            if (dangerPerceptionLevel > 0) {
                double range = DangerPerceptionSkill.getRange(dangerPerceptionLevel);
                // Out-of-range or repeated targets leave the notified UUID unchanged, so a player
                // first targeted beyond range is still notified if the mob later retargets them
                // within it.
                if (self.m_20270_(player) <= range && isNewTarget) {
                    NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new MobTargetingPacket(self.m_19879_(), true));
                    self.m_20088_().m_135381_(ALDETO_NOTIFIED_PLAYER, Optional.of(player.m_20148_()));
                }
            }
        } else {
            // Clearing on a null or non-player target means targeting the same player again
            // afterward sends a fresh packet.
            self.m_20088_().m_135381_(ALDETO_NOTIFIED_PLAYER, Optional.empty());
        }

        // 更新目标 UUID 同步字段
        Optional<UUID> targetUUID = target != null ? Optional.of(target.m_20148_()) : Optional.empty();
        self.m_20088_().m_135381_(ALDETO_TARGET_UUID, targetUUID);
    }

    private static int getDangerPerceptionLevel(ServerPlayer player) {
        // The LazyOptional is resolved to an Optional; a missing capability, a missing skill or a
        // disabled skill all give 0, otherwise the skill's level is returned.
        return SpiderCapability.getSpiderData(player).resolve()
                .map(data -> { SkillInstance si = data.getSkillInstance("danger_perception"); return si != null && si.isEnabled() ? si.getLevel() : 0; })
                .orElse(0);
    }
}
