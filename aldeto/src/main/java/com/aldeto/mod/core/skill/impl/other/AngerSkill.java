/*
 * Implements a toggled skill that, when switched on, marks its instance enabled and applies a
 * short Madness effect to the player, and when switched off clears both. completeExecution flips
 * the state according to data.isAngerActive. onToggle instead follows the requested flag. Both go
 * through the same private activate and deactivate helpers. The static formula methods turn a
 * skill level into a boost percent, a cap and a Madness level. On the server, onTick watches for
 * an enabled, max-level instance with full experience and replaces it with "rage" at level 1,
 * carrying the enabled flag over.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.effect.MadnessStatCalculator;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.EffectRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

/**
 * Anger Skill
 * 
 * Effects:
 * - Toggle-able physical stat boost
 * 
 * Stat Boost:
 * - Attack, Defense, Magic, Resistance: base +10%, +4% per level (10%~50%)
 * - Each stat has a Cap value: 100 + 90 per level (capped at 1000)
 * 
 * Madness Effect:
 * - Applies "Madness" status effect to player
 * - Madness level equals the skill level, capped at level 5
 */
public class AngerSkill extends Skill {
    
    public AngerSkill() {
        super(
            "anger",
            "Anger",
            new ResourceLocation("aldeto", "textures/gui/skills/anger.png"),
            SkillType.ACTIVE,  // Toggle skill
            true,  // Auto-learning enabled
            "Other"
        );
    }
    
    @Override
    public int getMaxLevel() {
        return 10;
    }
    
    @Override
    public int getBaseCost() {
        return 500;
    }
    
    @Override
    public String getDescription() {
        return "Massively increases physical stats. Inflicts the Madness status condition on the user.";
    }
    
    @Override
    public int getCooldown(int level) {
        return 0;
    }
    
    @Override
    public float getBaseGain() {
        return 1.0f;
    }
    
    @Override
    public float getBaseExp() {
        return 30.0f;
    }
    
    @Override
    public float getGrowthRate() {
        return 1.5f;
    }
    
    @Override
    public float getDifficultyModifier() {
        return 0.9f;
    }
    
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // A missing player or instance makes the call report failure, and so does a missing
        // capability below; nothing is toggled in those cases.
        if (player == null || instance == null) return false;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        
        // The branch follows whatever isAngerActive reports, not instance.isEnabled, so the two
        // must agree for the toggle to flip the expected way.
        boolean currentlyActive = data.isAngerActive(player);
        
        if (currentlyActive) {
            deactivateAnger(player, data, instance);
        } else {
            activateAnger(player, data, instance);
        }
        
        // True is returned for both branches, since a toggle in either direction counts as a
        // successful execution.
        return true;
    }
    
    /**
     * Toggle entry point: activates or deactivates Anger according to the requested state.
     */
    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // The instance may be null here; the helpers handle that by skipping setEnabled and, on
        // activation, treating the level as 1.
        if (player == null) return;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        if (active) {
            activateAnger(player, data, instance);
        } else {
            deactivateAnger(player, data, instance);
        }
    }
    
    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // The only requirement for toggling from the list is that the player owns an instance of
        // the skill.
        return instance != null;
    }

    /**
     * Activate Anger skill.
     */
    private void activateAnger(Player player, PlayerSpiderData data, SkillInstance instance) {
        // With no instance the level defaults to 1, giving a 10% boost, a cap of 190 and Madness
        // level 1.
        int level = instance != null ? instance.getLevel() : 1;
        
        int boostPercent = getStatBoostPercent(level);
        int capValue = getCapValue(level);
        int madnessLevel = getMadnessLevel(level);
        
        if (instance != null) {
            instance.setEnabled(true);
        }
        
        // The effect lasts 100 ticks from this call.
        applyMadness(player, madnessLevel);
        
        // Only a ServerPlayer is marked dirty, so changes made on a non-server player are not
        // flagged for sync here.
        if (player instanceof ServerPlayer serverPlayer) {
            SpiderCapability.markDirty(serverPlayer);
        }
        
        // The percent and cap computed above are used only in this message within this class.
        player.m_5661_(Component.m_237113_("§c[Anger] §fStats boosted by " + boostPercent + "%! Cap: " + capValue)
            .m_130940_(ChatFormatting.RED), true);
    }
    
    /**
     * Deactivate Anger skill
     */
    private void deactivateAnger(Player player, PlayerSpiderData data, SkillInstance instance) {
        if (instance != null) {
            instance.setEnabled(false);
        }
        
        removeMadness(player);
        
        if (player instanceof ServerPlayer serverPlayer) {
            SpiderCapability.markDirty(serverPlayer);
        }
        
        player.m_5661_(Component.m_237113_("§c[Anger] §fAnger subsides...")
            .m_130940_(ChatFormatting.GRAY), true);
    }
    
    /**
     * Get stat boost percentage based on skill level
     * @param level Current skill level (1-10)
     * @return Boost percentage (10 to 50)
     */
    public static int getStatBoostPercent(int level) {
        // Level 1 gives 10, and level 10 gives 10 + 9 * 4 = 46. The 50 ceiling is first reached at
        // level 11, so within the 1..10 range it never applies.
        return Math.min(50, 10 + (level - 1) * 4);
    }
    
    /**
     * Get cap value based on skill level
     * @param level Current skill level (1-10)
     * @return Cap value (capped at 1000)
     */
    public static int getCapValue(int level) {
        // Level 1 gives 190, and level 10 gives exactly 1000, so the ceiling matters only for
        // levels above 10.
        return Math.min(1000, 100 + level * 90);
    }
    
    /**
     * Get madness level based on skill level
     * Equals the skill level, capped at 5
     * @param skillLevel Current skill level (1-10)
     * @return Madness level (1-5)
     */
    public static int getMadnessLevel(int skillLevel) {
        // Levels 5 through 10 all map to 5. Zero or negative levels pass through unchanged and are
        // then ignored by applyMadness.
        return Math.min(5, skillLevel);
    }
    
    /**
     * Apply madness status effect
     * 
     * - Skipped when the player is immune to madness
     * - The amplifier is adjusted by MadnessStatCalculator; a negative result skips the effect
     * - An already stronger madness effect keeps its level
     */
    private static void applyMadness(Player player, int madnessLevel) {
        // A level of zero or below adds nothing.
        if (player == null || madnessLevel <= 0) return;

        if (MadnessStatCalculator.isMadnessImmune(player)) return;

        // The 1-based level is converted to a 0-based amplifier before the calculator adjusts it,
        // for example level 3 becomes amplifier 2.
        int effectiveAmplifier = MadnessStatCalculator.getEffectiveMadnessAmplifier(player, madnessLevel - 1);
        if (effectiveAmplifier < 0) return; 

        MobEffectInstance currentEffect = player.m_21124_(EffectRegistry.MADNESS.get());
        // An existing effect's amplifier is turned back into a 1-based level; with no effect the
        // level counts as 0.
        int currentLevel = currentEffect != null ? currentEffect.m_19564_() + 1 : 0;

        // Example: an existing amplifier of 3 (level 4) and a new effective amplifier of 1 (level
        // 2) give newLevel 4, so the effect is reapplied at amplifier 3 rather than weakened.
        int newLevel = Math.max(currentLevel, effectiveAmplifier + 1);

        // The effect is added with a 100-tick duration, and both trailing flags are false.
        player.m_7292_(new MobEffectInstance(
            EffectRegistry.MADNESS.get(),
            100,
            newLevel - 1,
            false,
            false
        ));
    }
    
    /**
     * Remove madness status effect
     */
    public static void removeMadness(Player player) {
        if (player == null) return;
        // Removal is by effect type, so Madness of any level is cleared, including one that this
        // skill did not apply.
        player.m_21195_(EffectRegistry.MADNESS.get());
    }
    
    @Override
    public List<String> getEvolutionChain() {
        // This lists the names that follow anger; onTick below evolves directly to "rage".
        return List.of("rage", "wrath");
    }
    
    /**
     * Auto-evolve: if this skill is enabled, at max level and 100% exp, evolve to Rage.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Evolution runs only when player.m_9236_().f_46443_ is false.
        if (player.m_9236_().f_46443_) return;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance(getId());
        // Evolution needs an enabled instance at max level; a disabled Anger never evolves, even
        // with full experience.
        if (instance == null || !instance.isEnabled() || !instance.isMaxLevel()) return;
        if (instance.getExperience() < instance.getRequiredExperience()) return;
        // canEvolve comes from Skill and can veto evolution even when every level and experience
        // check has passed.
        if (!canEvolve()) return;

        evolveToRage(player, data, instance);
    }

    private void evolveToRage(Player player, PlayerSpiderData data, SkillInstance instance) {
        // When reached from onTick this is always true, because onTick has already required
        // isEnabled.
        boolean wasEnabled = instance.isEnabled();
        boolean wasActive = data.isAngerActive(player);

        // Madness is cleared before the skill is removed, and only if Anger is active; otherwise
        // an existing Madness effect is left in place.
        if (wasActive) {
            removeMadness(player);
        }

        // Anger is removed before rage is added at level 1. The new instance is looked up
        // afterwards so the enabled flag can be copied onto it.
        data.removeSkill(getId());
        data.addSkill("rage", 1);

        SkillInstance newInstance = data.getSkillInstance("rage");
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        if (player instanceof ServerPlayer sp) {
            PlayerEventHandler.removeSkillFromCapability(sp, getId());
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);
            // The message hard-codes "LV. 10" and "LV. 1", which match getMaxLevel and the level
            // passed to addSkill above.
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Anger: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Rage: LV. 1]").m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);
            SpiderCapability.markDirty(sp);
        }
    }
    
    @Override
    public List<String> getBehavior() {
        // These lines are display text only; nothing in them is evaluated.
        return List.of(
            "Active Effect: +10%~50% physical stat boost",
            "           + Madness status (Level 1-5 based on skill level)",
            "",
            "Effect Details:",
            "  • Attack/Defense/Magic/Resistance boost: 10%+4% per level",
            "  • Cap value: 100 + 90 per level (max 1000)",
            "  • Madness: Level 1-5, capped at level 5",
            "",
            "Activation: Toggle to activate/deactivate",
            "Duration: Indefinite while active, but Madness accumulates",
            "",
            "Evolution: Auto-evolves to Rage at LV.10 with 100% EXP",
            "",
            "Warning: Madness accumulates while skill is active!",
            "The longer you stay angry, the more severe your madness becomes."
        );
    }
    
    @Override
    public List<String> getNaturalLearningConditions() {
        // None of these conditions is checked in this class.
        return List.of(
            "Kill 25 mobs that are 2x weaker in 10 seconds",
            "Must have MP below 10% when condition is met",
            "Skill auto-learns when both conditions are satisfied"
        );
    }
}
