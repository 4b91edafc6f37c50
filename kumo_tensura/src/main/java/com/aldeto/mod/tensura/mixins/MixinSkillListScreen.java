package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.client.gui.SkillListScreen;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.tensura.skill.impl.GreatSageSkill;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Mixin for SkillListScreen to make Wisdom modal and Appraisal level 10
 * display fully unlocked/enabled when Great Sage is active.
 */
@Mixin(value = SkillListScreen.class, remap = false)
public abstract class MixinSkillListScreen {

    /**
     * Get the skill level, but return 10 for Appraisal if Great Sage is active.
     * This makes the Appraisal skill appear with level 10 (fully upgraded).
     */
    private static int greatSageCheckedLevel(SkillInstance instance) {
        // Only "appraisal" is overridden. The stored level is not changed, so the boost lasts only
        // while Great Sage is active for the local client player.
        if (instance != null && "appraisal".equals(instance.getName())) {
            Player player = Minecraft.m_91087_().f_91074_;
            if (GreatSageSkill.isGreatSageActive(player)) {
                return 10;
            }
        }
        // A null instance reads as level 0, so redirected call sites get 0 instead of calling
        // getLevel on null.
        return instance != null ? instance.getLevel() : 0;
    }

    /**
     * Check if player has a skill, treating Great Sage as granting Wisdom modal.
     */
    private static boolean greatSageHasWisdom(PlayerSpiderData data, String skillName) {
        // Only "wisdom" can be granted by Great Sage. Every other name goes straight to hasSkill.
        if ("wisdom".equals(skillName)) {
            // The check uses the local client player, not the owner of data.
            Player player = Minecraft.m_91087_().f_91074_;
            return data.hasSkill(skillName) || GreatSageSkill.isGreatSageActive(player);
        }
        return data.hasSkill(skillName);
    }

    // ==========================================================
    // Redirects for Appraisal upgrade display (skill levels 0-10)
    // ==========================================================

    /**
     * Redirect skill.getLevel() in render(): the call sits in render's lambda.
     */
    @Redirect(method = "lambda$m_88315_$0(Lnet/minecraft/client/gui/GuiGraphics;Lcom/aldeto/mod/core/evolution/PlayerSpiderData;)V",
              at = @At(value = "INVOKE", target = "Lcom/aldeto/mod/core/skill/SkillInstance;getLevel()I"),
              remap = false)
    private int redirectRenderGetLevel(SkillInstance instance) {
        // A Redirect replaces every getLevel() call in the target method. greatSageCheckedLevel
        // returns the real level for all skills except appraisal.
        return greatSageCheckedLevel(instance);
    }

    /**
     * Redirect skill.getLevel() in renderModals().
     */
    @Redirect(method = "renderModals",
              at = @At(value = "INVOKE", target = "Lcom/aldeto/mod/core/skill/SkillInstance;getLevel()I"),
              remap = false)
    private int redirectRenderModalsGetLevel(SkillInstance instance) {
        return greatSageCheckedLevel(instance);
    }

    /**
     * Redirect hasSkill() in renderModals().
     */
    @Redirect(method = "renderModals",
              at = @At(value = "INVOKE", target = "Lcom/aldeto/mod/core/evolution/PlayerSpiderData;hasSkill(Ljava/lang/String;)Z"),
              remap = false)
    private boolean redirectRenderModalsHasSkill(PlayerSpiderData data, String skillName) {
        // Wisdom is reported as held whenever Great Sage is active, even if data lacks it.
        return greatSageHasWisdom(data, skillName);
    }

    /**
     * Redirect hasSkill() in renderYourSkills().
     */
    @Redirect(method = "renderYourSkills",
              at = @At(value = "INVOKE", target = "Lcom/aldeto/mod/core/evolution/PlayerSpiderData;hasSkill(Ljava/lang/String;)Z"),
              remap = false)
    private boolean redirectRenderYourSkillsHasSkill(PlayerSpiderData data, String skillName) {
        return greatSageHasWisdom(data, skillName);
    }

    // ==========================================================
    // Redirects for Appraisal in the all-skills list
    // ==========================================================

    /**
     * Redirect skill.getLevel() in getCachedAllSkills().
     */
    @Redirect(method = "getCachedAllSkills",
              at = @At(value = "INVOKE", target = "Lcom/aldeto/mod/core/skill/SkillInstance;getLevel()I"),
              remap = false)
    private int redirectGetCachedAllSkillsGetLevel(SkillInstance instance) {
        // The cached list holds whatever level this returns at the moment the cache is built.
        return greatSageCheckedLevel(instance);
    }

    /**
     * Redirect skill.getLevel() in renderAllSkills().
     */
    @Redirect(method = "renderAllSkills",
              at = @At(value = "INVOKE", target = "Lcom/aldeto/mod/core/skill/SkillInstance;getLevel()I"),
              remap = false)
    private int redirectRenderAllSkillsGetLevel(SkillInstance instance) {
        return greatSageCheckedLevel(instance);
    }

    // ==========================================================
    // Redirect for mouse clicks
    // ==========================================================

    /**
     * Redirect skill.getLevel() in mouseClicked().
     */
    @Redirect(method = "m_6375_(DDI)Z",
              at = @At(value = "INVOKE", target = "Lcom/aldeto/mod/core/skill/SkillInstance;getLevel()I"),
              remap = false)
    private int redirectMouseClickedGetLevel(SkillInstance instance) {
        // Redirecting here too makes clicks act on the same boosted appraisal level that is drawn.
        return greatSageCheckedLevel(instance);
    }
}
