package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.effect.EffectHelper;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.impl.leadership.CooperationSkill;
import com.aldeto.mod.data.EffectRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Intimidation - Auto-triggered passive skill.
 * When enabled, periodically applies Fear effect to nearby enemies.
 * Evolves through: Intimidation (T1) -> Tyrant (T2) -> Emperor (T3)
 */
public class IntimidationSkill extends Skill {
    /**
     * T2_ID is both checked with hasSkill and granted with addSkill on evolution, so it must match
     * the id the Tyrant skill is stored under.
     */
    public static final String T1_ID = "intimidation";
    public static final String T2_ID = "tyrant";
    public static final String T3_ID = "emperor";

    public IntimidationSkill() {
        super(
            T1_ID,
            "Intimidation",
            new ResourceLocation("aldeto", "textures/gui/skills/intimidation.png"),
            SkillType.PASSIVE,
            true,  // canModeSwitch
            "Passive"  // Tag
        );
    }

    @Override
    public int getMaxLevel() {
        return 10;  // T1 max level
    }

    @Override
    public int getBaseCost() {
        return 150;
    }

    @Override
    public int getCooldown(int level) {
        return 0;  // Passive
    }

    @Override
    public String getDescription() {
        return "The weight of your presence alone sends lesser beings fleeing — " +
               "their weapons trembling, their courage evaporating. This passive presence " +
               "demoralizes all who draw near, weakening their resolve and abilities. " +
               "At its peak, you can break the spirits of entire groups without lifting a finger.";
    }

    @Override
    public float getBaseExp() {
        return 40f;
    }

    @Override
    public float getGrowthRate() {
        return 1.3f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.2f;  // Initial difficulty
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;  // Tier type modifier
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of(T2_ID, T3_ID);  // Evolution path: Tyrant -> Emperor
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Skill: Intimidate nearby enemies",
            "",
            "Effect: Inflicts Fear effect on enemies within 15m radius",
            "",
            "Fear Amplifier: Lv1 → 1, Lv5 → 5, Lv10 → 5 (capped)",
            "  Lv1: 4% stat reduction",
            "  Lv5-Lv10: 10% stat reduction",
            "",
            "Duration: 5 seconds",
            "",
            "Auto-Evolution: Evolves to Tyrant at max level"
        );
    }

    @Override
    public float getBaseGain() {
        return 3f;
    }

    @Override
    public int getMpCost() {
        return 0;
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Grant EXP while active and apply Fear effect to nearby enemies
        SpiderCapability.getSpiderData(player).ifPresent(cap -> {
            SkillInstance inst = cap.getSkillInstance(getId());
            // Fear, EXP and evolution all run only while the skill is enabled and f_46443_ is
            // false.
            if (inst != null && inst.isEnabled() && !player.m_9236_().f_46443_) {
                // Auto-apply Fear effect to nearby enemies every second
                if (player.f_19797_ % 20 == 0) {
                    // Get nearby entities within 15 blocks
                    double radius = 15.0;
                    // The owner is excluded in the predicate before isValidTarget runs, so the
                    // owner is never feared.
                    List<LivingEntity> nearbyEntities = player.m_9236_().m_6443_(
                        LivingEntity.class,
                        player.m_20191_().m_82400_(radius),
                        entity -> entity != player && isValidTarget(player, entity)
                    );
                    
                    // Calculate fear amplifier based on level
                    // Fear Lv1 = 1 amplifier, Lv5 = 5 amplifiers, Lv10 = 5 amplifiers (capped)
                    int amplifier = Math.min(level, 5);
                    int duration = 100;  // Base 100 ticks (5 seconds)
                    
                    // Apply Fear effect to each valid target
                    for (LivingEntity target : nearbyEntities) {
                        // An equal or stronger Fear is left alone, not refreshed. It runs out
                        // after its 100 ticks and is reapplied on the first 20-tick pass after it
                        // is gone. A weaker one (amplifier 2 when level is 3) is overwritten at
                        // once.
                        MobEffectInstance currentFear = target.m_21124_(EffectRegistry.FEAR.get());
                        // Only apply if target doesn't have fear or current is weaker
                        if (currentFear == null || currentFear.m_19564_() < amplifier) {
                            EffectHelper.applyEffect(player, target, EffectRegistry.FEAR.get(), duration, amplifier, false, false, true);
                        }
                    }
                    
                    // Grant EXP every second
                    float baseGain = getBaseGain();
                    // Worked EXP: 3 × 1/(1 + level × 0.1), truncated. Level 1 gives 2, level 5
                    // gives 2, level 10 gives 1.
                    float levelFactor = 1f / (1f + level * 0.1f);
                    int gained = (int)(baseGain * levelFactor);
                    inst.addExperience(gained, player);
                }
                
                // Check for level up at max level (Lv MAX) - trigger evolution to Tyrant
                if (level >= getMaxLevel() && inst.getExperience() >= inst.getRequiredExperience()) {
                    // This is reached every tick, not only on the 20-tick pass, so evolution fires
                    // on the first tick the EXP requirement is met at max level.
                    if (inst.canSkillEvolve()) {
                        // Always evolve to Tyrant (T2)
                        String nextTierId = T2_ID;
                        // If the player already owns Tyrant, nothing happens and Intimidation is
                        // kept. This branch is then re-entered on later ticks.
                        if (nextTierId != null && !cap.hasSkill(nextTierId)) {
                            // Store the old skill ID before removal
                            final String oldSkillId = getId();

                            // Enabled state is read before removeSkill, so the new Tyrant instance
                            // can inherit the on/off state Intimidation had.
                            boolean wasEnabledBeforeEvolve = inst.isEnabled();
                            cap.removeSkill(oldSkillId);

                            // Grant the new evolved skill
                            cap.addSkill(nextTierId, 1);

                            // Copy enabled state
                            SkillInstance nextInst = cap.getSkillInstance(nextTierId);
                            // Skipped if addSkill produced no instance under the new id.
                            if (nextInst != null) {
                                nextInst.setEnabled(wasEnabledBeforeEvolve);
                            }

                            // Server-side handling
                            if (player instanceof ServerPlayer sp) {
                                // The capability swap above applies to any Player. Only a
                                // ServerPlayer gets this extra removal, the chat lines and the
                                // dirty mark.
                                PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);

                                // The level shown for the old skill is the level passed into
                                // onTick. The new skill always starts at 1.
                                String oldName = SkillManager.getDisplayName(oldSkillId).toUpperCase();
                                String newName = SkillManager.getDisplayName(nextTierId).toUpperCase();
                                Component separator = Component.m_237113_("----------------------------------------").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
                                Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);

                                Component change = Component.m_237113_("SKILL [")
                                        .m_7220_(Component.m_237113_(oldName + ": LV. " + level).m_130940_(ChatFormatting.YELLOW))
                                        .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                                        .m_7220_(Component.m_237113_("[" + newName + ": LV. 1]").m_130940_(ChatFormatting.GREEN));

                                // Evolution announcement
                                sp.m_213846_(separator);
                                sp.m_213846_(title);
                                sp.m_213846_(change);
                                sp.m_213846_(separator);

                                SpiderCapability.markDirty(sp);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks if an entity is a valid target for Intimidation.
     * - Excludes team members
     * - Excludes players with 10 or more Concealment levels
     */
    private boolean isValidTarget(Player owner, LivingEntity target) {
        // Player targets need extra checks
        if (target instanceof Player targetPlayer) {
            // Exclude team members (Cooperation)
            if (CooperationSkill.areInSameTeam(owner, targetPlayer)) {
                // Team members are excluded before the Concealment lookup. Non-player entities
                // skip both checks and are always valid.
                return false;
            }

            // Exclude high Concealment targets (10+ levels)
            int concealmentLevel = ConcealmentSkill.getConcealmentLevel(targetPlayer);
            // Concealment of 10 or more exempts a player completely; 9 gives no protection here.
            if (concealmentLevel >= 10) {
                return false;
            }
        }

        return true;
    }
}
