/*
 * Adds a Great Sage bonus to PlayerSpiderData. Each of the four stat getters has its first stored
 * "base" local raised by getGreatSageStatBonus, which reads the player's "great_sage"
 * SkillInstance. The effective appraisal level is lifted to at least 10 while GreatSageSkill
 * reports the skill active. The stat bonus and the exp multiplier depend on the instance being
 * enabled, while the appraisal floor uses the separate isGreatSageActive check.
 */
package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.tensura.skill.impl.GreatSageSkill;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PlayerSpiderData.class, remap = false)
public abstract class MixinPlayerSpiderData {

    // 1. БОНУС К МАГИИ
    @ModifyVariable(method = "getMagic", at = @At(value = "STORE", ordinal = 0), name = "base")
    private int injectGetMagicBase(int base) {
        // STORE with ordinal 0 adjusts only the first assignment to base. With great_sage at level
        // 2, that value grows by 30.
        return base + getGreatSageStatBonus();
    }

    // 2. БОНУС К МАКС. МАГИИ
    @ModifyVariable(method = "getMaxMagic", at = @At(value = "STORE", ordinal = 0), name = "base")
    private int injectGetMaxMagicBase(int base) {
        return base + getGreatSageStatBonus();
    }

    // 3. БОНУС К СОПРОТИВЛЕНИЮ МАГИИ
    @ModifyVariable(method = "getResistance", at = @At(value = "STORE", ordinal = 0), name = "base")
    private int injectGetResistanceBase(int base) {
        return base + getGreatSageStatBonus();
    }

    // 4. БОНУС К МАКС. СОПРОТИВЛЕНИЮ
    @ModifyVariable(method = "getMaxResistance", at = @At(value = "STORE", ordinal = 0), name = "base")
    private int injectGetMaxResistanceBase(int base) {
        return base + getGreatSageStatBonus();
    }

    // 5. АВТО-ОЦЕНКА (Appraisal Level override)
    @Inject(method = "getEffectiveAppraisalLevel()I", at = @At("RETURN"), cancellable = true)
    private void injectGetEffectiveAppraisalLevel(CallbackInfoReturnable<Integer> cir) {
        // The double cast through Object lets the mixin code treat itself as the target class it
        // is merged into.
        PlayerSpiderData self = (PlayerSpiderData) (Object) this;
        Player player = self.getPlayer();
        if (GreatSageSkill.isGreatSageActive(player)) {
            // Авто-оценка не ниже 10-го уровня
            cir.setReturnValue(Math.max(cir.getReturnValue(), 10));
        }
    }

    @Unique
    public int getGreatSageStatBonus() {
        PlayerSpiderData self = (PlayerSpiderData) (Object) this;
        SkillInstance instance = self.getSkillInstance("great_sage");
        // A missing or disabled instance gives 0, so the four getters keep their own values.
        if (instance != null && instance.isEnabled()) {
            // +15 к магии, резисту и т.д. за каждый уровень скилла
            return instance.getLevel() * 15;
        }
        return 0;
    }

    // Хелпер для расчета множителя опыта
    @Unique
    public float getGreatSageExpMultiplier() {
        PlayerSpiderData self = (PlayerSpiderData) (Object) this;
        SkillInstance instance = self.getSkillInstance("great_sage");
        if (instance != null && instance.isEnabled()) {
            // +5% опыта за каждый уровень скилла
            return 1.0f + (instance.getLevel() * 0.05f);
        }
        return 1.0f;
    }
}
