package com.aldeto.mod.mixins;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.skill.impl.leadership.KinControlSkill;
import com.aldeto.mod.core.skill.impl.leadership.LeadershipManager;
import com.aldeto.mod.core.skill.impl.leadership.SubordinateData;
import com.aldeto.mod.core.skill.impl.passive.CamouflageSkill;
import com.aldeto.mod.core.skill.impl.passive.ConcealmentSkill;
import com.aldeto.mod.core.skill.impl.passive.StealthSkill;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class MixinMob {

    static {
        // Registration runs once, when the mixin class is initialised, so it happens before any
        // mob reaches define in defineSynchedData.
        SubordinateData.register();
    }

    /**
     * Registra gli EntityDataAccessor del mob.
     */
    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void aldeto$registerData(CallbackInfo ci) {
        Mob self = (Mob) (Object) this;
        // This is injected at TAIL so the vanilla entries already exist and the subordinate
        // entries are added after them on every mob.
        SubordinateData.define(self);
    }

    /**
     * Annulla il cambio di target se:
     * 1. Il target è il padrone del seguace (previene auto-aggressione)
     * 2. Lo stato del seguace non gli consente di attaccare
     * 3. Il target è un player con Kin Control attivo che influenza questo mob
     * 4. Il target usa Stealth, Camouflage o Concealment e il mob deve ignorarlo
     *
     * @param target Il nuovo target proposto per l'entità
     * @param ci Callback per cancellare l'operazione
     */
    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void aldeto$preventSetTargetStealthedPlayers(LivingEntity target, CallbackInfo ci) {
        Mob self = (Mob) (Object) this;
        
        // --- 1. Controllo sui seguaci ---
        UUID ownerUUID = SubordinateData.getOwner(self);
        // A null target clears the target and is never cancelled here. Only mobs with an owner
        // reach these follower checks.
        if (ownerUUID != null && target != null) {
            // Previene l'auto-aggressione al padrone
            if (target.m_20148_().equals(ownerUUID)) {
                ci.cancel(); // Blocca sempre l'attacco al padrone
                return;
            }
            
            // Previene l'aggressione verso altre entità in base allo stato del seguace
            int stateOrdinal = SubordinateData.getStateOrdinal(self);
            // State 1 refuses every target other than the owner, even while retaliating.
            if (stateOrdinal == 1) {
                // In questo stato non può attaccare altre entità
                ci.cancel();
                return;
            }
            
            // Stati 0 e 2: attacca solo se sta reagendo a un'aggressione
            if ((stateOrdinal == 0 || stateOrdinal == 2) && !LeadershipManager.isRetaliating(self)) {
                ci.cancel();
                return;
            }
        }
        
        // --- 2. Controllo su Kin Control (il mob è affetto) ---
        if (target instanceof Player player) {
            // Controlla se il player ha Kin Control attivo
            if (KinControlSkill.isKinControlActive(player)) {
                // Kin Control only applies to AldetoMob instances, so other mobs go straight to
                // the stealth checks.
                if (self instanceof AldetoMob kumoMob) {
                    if (KinControlSkill.canBeAffectedByKinControl(player, kumoMob)) {
                        // Il mob è sotto Kin Control e non può prendere di mira questo player
                        ci.cancel();
                        return;
                    }
                }
            }
            
            // --- 3. Logica per Stealth, Camouflage, Concealment ---
            int stealthLevel = StealthSkill.getStealthLevel(player);
            // Stealth, camouflage and concealment are checked in that order, and the first one
            // that says ignore cancels. A level of 0 skips that skill.
            if (stealthLevel > 0) {
                if (StealthSkill.shouldMobIgnorePlayer(self, player, stealthLevel)) {
                    ci.cancel();
                    return;
                }
            }
            
            int camoLevel = CamouflageSkill.getCamouflageLevel(player);
            if (camoLevel > 0) {
                if (CamouflageSkill.shouldMobIgnorePlayer(self, player, camoLevel)) {
                    ci.cancel();
                    return;
                }
            }
            
            int concealmentLevel = ConcealmentSkill.getConcealmentLevel(player);
            if (concealmentLevel > 0) {
                if (ConcealmentSkill.shouldMobIgnorePlayer(self, player, concealmentLevel)) {
                    ci.cancel();
                    return;
                }
            }
        }
    }
    
    /**
     * Quando un mob ottiene un target, invia un pacchetto al client per mostrare l'icona.
     */
    @Inject(method = "setTarget", at = @At("TAIL"))
    private void aldeto$sendTargetingPacket(LivingEntity target, CallbackInfo ci) {
        // This runs only when setTarget was not cancelled at HEAD, so a blocked target never sends
        // a packet.
        Mob self = (Mob) (Object) this;
        
        if (self.m_9236_().f_46443_) return; // Client side
        
        // Se il target è un player, invia icona dangerosità
        if (target instanceof net.minecraft.server.level.ServerPlayer player) {
            int dangerPerceptionLevel = getDangerPerceptionLevel(player);
            if (dangerPerceptionLevel > 0) {
                double range = com.aldeto.mod.core.skill.impl.perception.DangerPerceptionSkill.getRange(dangerPerceptionLevel);
                // The packet goes only to the targeted player, and only when the mob is within the
                // range for that player's perception level.
                if (self.m_20270_(player) <= range) {
                    com.aldeto.mod.network.NetworkManager.INSTANCE.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                        new com.aldeto.mod.network.MobTargetingPacket(self.m_19879_(), true)
                    );
                }
            }
        }
    }
    
    /**
     * Ottiene il livello di Danger Perception di un player.
     */
    private static int getDangerPerceptionLevel(net.minecraft.server.level.ServerPlayer player) {
        // This returns 0 when there is no spider data or the skill is missing or disabled, and 0
        // suppresses the packet.
        return com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(player)
                .resolve()
                .map(data -> {
                    var si = data.getSkillInstance("danger_perception");
                    return si != null && si.isEnabled() ? si.getLevel() : 0;
                })
                .orElse(0);
    }
}
