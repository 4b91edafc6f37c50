package com.aldeto.mod.core.skill.impl.other;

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
 * Wrath Skill Implementation.
 * <p>
 * Special Mechanic: Toggle skill
 * - Applies Madness (Level 10, reduced by Heresy Resistance)
 * - Manual deactivation only allowed while Madness level is below 9
 * - Below 20% health, Wrath is forcefully deactivated
 * - Final tier, no evolution
 */
public class WrathSkill extends Skill {
    
    public WrathSkill() {
        super("wrath",
              "Wrath",
              new ResourceLocation("aldeto", "textures/gui/skills/anger.png"),
              SkillType.ACTIVE,
              false,
              "Other");
    }
    
    // Basic parameters
    @Override public int getMaxLevel() { return 1; } // Cannot level up
    @Override public int getBaseCost() { return -1; }
    @Override
    public String getDescription() { 
        return "n % of the power to reach godhood. Expands the user's divinity field. In exchange for parting with one's sense, combat ability skyrockets (Multiplies ability stats by 10). In addition, the W system is surpassed and the right to interfere with the MA field is obtained. When activated, the user's divinity field is eaten away.";
    } 
    
    @Override public int getCooldown(int level) { return 0; } // No cooldown for toggle
    @Override public float getBaseGain() { return 1.0f; } // Experience gained per activation
    
    // Growth parameters
    @Override public float getBaseExp() { return 30.0f; }
    @Override public float getGrowthRate() { return 1.5f; }
    @Override public float getDifficultyModifier() { return 0.9f; }
    
    /**
     * The current state is read from data.isWrathActive, not from instance.isEnabled. A refused
     * deactivation returns false and leaves everything unchanged.
     */
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        if (player == null || instance == null) return false;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        
        // Toggle active state
        boolean currentlyActive = data.isWrathActive(player);
        
        if (currentlyActive) {
            // Deactivate — check Madness level restriction
            MobEffectInstance madness = player.m_21124_(EffectRegistry.MADNESS.get());
            // The level is 1-based: amplifier 8 is level 9, and no effect is level 0. Manual
            // deactivation is refused at level 9 or above. With Wrath's base amplifier 9 and no
            // resistance the level is 10, so only the low-health rule can end Wrath.
            int madnessLevel = madness != null ? madness.m_19564_() + 1 : 0;
            
            if (madnessLevel >= 9) {
                // Prevent deactivation at high madness levels
                player.m_5661_(
                    Component.m_237113_("§4[Wrath] §fCannot deactivate — Madness level too high!")
                        .m_130940_(ChatFormatting.DARK_RED),
                    true
                );
                return false;
            }
            
            // Deactivate
            deactivateWrath(player, data, instance);
        } else {
            // Activate
            activateWrath(player, data, instance);
        }
        
        return true;
    }
    
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null || !data.isWrathActive(player)) return;
        
        // Health below 20% forcefully deactivates Wrath
        if (player.m_21223_() < player.m_21233_() * 0.2f) {
            // getSkillInstance may return null, and deactivateWrath accepts that. This forced path
            // skips the Madness lock. Example: with 20 max health, Wrath ends below 4.0 health,
            // but not at exactly 4.0.
            SkillInstance instance = data.getSkillInstance(getId());
            deactivateWrath(player, data, instance);
            return;
        }
    }
    
    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // Handle toggle from skill list
        if (player == null) return;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        // This path does not check whether Wrath is already active. Activating again re-applies
        // Madness and grants experience again.
        if (active) {
            // Activate Wrath
            activateWrath(player, data, instance);
        } else {
            // Deactivate Wrath (with Madness level check)
            MobEffectInstance madness = player.m_21124_(EffectRegistry.MADNESS.get());
            int madnessLevel = madness != null ? madness.m_19564_() + 1 : 0;
            
            // This is the same level-9 lock as completeExecution. On refusal the instance's
            // enabled flag is not touched, so it keeps its previous value.
            if (madnessLevel >= 9) {
                player.m_5661_(
                    Component.m_237113_("§4[Wrath] §fCannot deactivate — Madness level too high!")
                        .m_130940_(ChatFormatting.DARK_RED),
                    true
                );
                return;
            }
            
            deactivateWrath(player, data, instance);
        }
    }
    
    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // Toggleable from skill list whenever the skill is owned
        return instance != null;
    }
    
    /**
     * Activates Wrath effects.
     */
    private void activateWrath(Player player, PlayerSpiderData data, SkillInstance instance) {
        // Set enabled state to true
        if (instance != null) {
            instance.setEnabled(true);
        }
        
        // Apply Madness buff
        applyMadness(player);
        
        // Gain experience for toggling (only on server)
        if (instance != null && !player.m_9236_().f_46443_) {
            // The float gain is truncated, so the base gain of 1.0 awards 1 experience per
            // activation.
            instance.addExperience((int) getBaseGain(), player);
        }

        if (player instanceof ServerPlayer serverPlayer) {
            SpiderCapability.markDirty(serverPlayer);
        }

        // Visual feedback
        player.m_5661_(
            Component.m_237113_("§4[Wrath] §fCombat ability skyrockets! (×10 stats)")
                .m_130940_(ChatFormatting.DARK_RED),
            true
        );
    }
    
    /**
     * Deactivates Wrath effects.
     */
    private void deactivateWrath(Player player, PlayerSpiderData data, SkillInstance instance) {
        // Set enabled state to false
        if (instance != null) {
            instance.setEnabled(false);
        }
        
        // Remove Madness buff
        removeMadness(player);

        if (player instanceof ServerPlayer serverPlayer) {
            SpiderCapability.markDirty(serverPlayer);
        }

        // Visual feedback
        player.m_5661_(
            Component.m_237113_("§4[Wrath] §fWrath subsides...")
                .m_130940_(ChatFormatting.GRAY),
            true
        );
    }
    
    /**
     * Applies Madness buff to the player (Level 10 base, reduced by Heresy Resistance).
     */
    private static void applyMadness(Player player) {
        if (player == null) return;
        // Madness-immune players get no effect
        if (MadnessStatCalculator.isMadnessImmune(player)) return;

        // Calculate effective madness amplifier (base amplifier 9 for Wrath)
        int effectiveAmplifier = MadnessStatCalculator.getEffectiveMadnessAmplifier(player, 9);

        // Don't apply if fully resisted (amplifier < 0)
        if (effectiveAmplifier < 0) return;

        // Merge with any existing madness effect — take the higher level
        MobEffectInstance currentEffect = player.m_21124_(EffectRegistry.MADNESS.get());
        int currentLevel = currentEffect != null ? currentEffect.m_19564_() + 1 : 0;
        // Existing Madness is never lowered. Example: an existing amplifier 4 (level 5) with
        // effective 9 gives level 10, applied as amplifier 9. An existing level above the Wrath
        // level is kept.
        int newLevel     = Math.max(currentLevel, effectiveAmplifier + 1); // store 1-based
        // The effect is re-added with a 100-tick duration and amplifier newLevel - 1. The two
        // false flags turn off ambient and particle visibility.
        player.m_7292_(new MobEffectInstance(EffectRegistry.MADNESS.get(), 100, newLevel - 1, false, false));
    }
    
    /**
     * Removes Madness buff from the player.
     */
    public static void removeMadness(Player player) {
        if (player == null) return;
        // This removes the whole Madness effect, whatever applied it, including levels higher than
        // Wrath's. It is public static so it can be called without a skill instance.
        player.m_21195_(EffectRegistry.MADNESS.get());
    }
    
    @Override
    public List<String> getEvolutionChain() {
        return List.of(); // Final tier — no progression
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Effect: Multiplies Attack, Defense, Magic,",
                "  Resistance, Speed by ×10 when active",
                "           + Madness Level 10 (reduced by Heresy Resistance)",
                "",
                "Activation: Toggle to activate/deactivate",
                "Duration: Indefinite while active, Madness renews each tick",
                "",
                "Deactivation Conditions:",
                "  • Manual toggle: Only allowed when Madness level < 9",
                "  • Auto-off: Triggers when HP drops below 20%",
                "",
                "Note: Final tier, cannot evolve further"
        );
    }
}
