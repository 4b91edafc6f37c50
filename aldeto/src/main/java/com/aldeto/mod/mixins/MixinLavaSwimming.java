/*
 * Makes LivingEntity.travel treat an entity as in water when m_20069_ is false but m_20077_ holds
 * and the entity has heat_nullification plus swim or high_speed_swimming. Players are checked
 * through their spider data, AldetoMob instances through their skill map, and any other entity is
 * refused.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(LivingEntity.class)
public class MixinLavaSwimming {
    // Treat lava as water in travel() for entities that can swim in lava
    @Redirect(
        method = "travel",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;isInWater()Z")
    )
    private boolean aldeto$lavaSwimTravel(LivingEntity self) {
        // A true result here short-circuits, so the skill lookup only runs when it is false.
        if (self.m_20069_()) return true;
        return self.m_20077_() && aldeto$canSwimInLava(self);
    }

    @Unique
    private static boolean aldeto$canSwimInLava(LivingEntity self) {
        if (self instanceof Player player) {
            // A player without spider data yields false through orElse.
            return SpiderCapability.getSpiderData(player)
                    .map((PlayerSpiderData data) -> (data.hasSkill("swim") || data.hasSkill("high_speed_swimming"))
                            && data.hasSkill("heat_nullification"))
                    .orElse(false);
        }

        if (self instanceof AldetoMob mob) {
            Map<String, Integer> skills = mob.getMobSkills();
            // A null skill map counts as having no skills, and only the keys are checked, never
            // their values.
            return skills != null
                    && (skills.containsKey("swim") || skills.containsKey("high_speed_swimming"))
                    && skills.containsKey("heat_nullification");
        }

        // Any entity that is neither a Player nor an AldetoMob never swims in lava.
        return false;
    }
}
