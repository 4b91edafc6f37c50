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
 * Anger - Active skill that boosts physical stats by 10%-50% based on skill level.
 * Also applies the Madness status effect to the user based on skill level.
 * Auto-evolves to Rage at LV.10 with 100% EXP.
 */
public class AngerSkill extends Skill {
    
    /**
     * Registers the id "anger". onTick and evolveToRage look up and remove the stored instance
     * through getId(), so this id is the key for the player's Anger data.
     */
    public AngerSkill() {
        super(
            "anger",
            "Anger",
            new ResourceLocation("aldeto", "textures/gui/skills/anger.png"),
            SkillType.ACTIVE,
            true,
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
    
    /**
     * Toggles Anger. The current state comes from the spider data's isAngerActive, not from the
     * instance's enabled flag. Returns false only when the player, the instance or the data is
     * null; both branches report success.
     */
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        if (player == null || instance == null) return false;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        
        // Check if anger is currently active
        boolean currentlyActive = data.isAngerActive(player);
        
        if (currentlyActive) {
            // Deactivate anger
            deactivateAnger(player, data, instance);
        } else {
            // Activate anger
            activateAnger(player, data, instance);
        }
        
        return true;
    }
    
    /**
     * Handle toggle from skill list (when enabled/disabled from GUI).
     */
    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // The GUI path, unlike completeExecution, lets the instance be null. activateAnger then
        // falls back to level 1 and skips setEnabled.
        if (player == null) return;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        if (active) {
            activateAnger(player, data, instance);
        } else {
            deactivateAnger(player, data, instance);
        }
    }
    
    /**
     * Only an instance is required here. When the spider data is missing, onToggle still returns
     * quietly without changing anything.
     */
    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // Can toggle if skill instance exists
        return instance != null;
    }
    
    /**
     * Enables the instance, applies Madness, marks the data dirty for a ServerPlayer, then shows
     * the boost. boostPercent and capValue only feed the message here; for example, LV.3 shows 18%
     * with cap 370.
     */
    private void activateAnger(Player player, PlayerSpiderData data, SkillInstance instance) {
        int level = instance != null ? instance.getLevel() : 1;
        int boostPercent = getStatBoostPercent(level);
        int capValue = getCapValue(level);
        
        // Calculate madness level based on skill level
        int madnessLevel = getMadnessLevel(level);
        
        // Set enabled
        if (instance != null) {
            instance.setEnabled(true);
        }
        
        // Apply madness effect
        applyMadness(player, madnessLevel);
        
        // Sync data
        if (player instanceof ServerPlayer serverPlayer) {
            SpiderCapability.markDirty(serverPlayer);
        }
        
        // Show message
        player.m_5661_(
            Component.m_237113_("§c[Anger] §fStats boosted by " + boostPercent + "%! Cap: " + capValue)
                .m_130940_(ChatFormatting.RED), 
            true
        );
    }
    
    /**
     * Mirror of activateAnger: disable the instance, remove Madness, mark dirty for a
     * ServerPlayer, then show the message.
     */
    private void deactivateAnger(Player player, PlayerSpiderData data, SkillInstance instance) {
        // Set disabled
        if (instance != null) {
            instance.setEnabled(false);
        }
        
        // Remove madness effect
        removeMadness(player);
        
        // Sync data
        if (player instanceof ServerPlayer serverPlayer) {
            SpiderCapability.markDirty(serverPlayer);
        }
        
        // Show message
        player.m_5661_(
            Component.m_237113_("§c[Anger] §fAnger subsides...")
                .m_130940_(ChatFormatting.GRAY), 
            true
        );
    }
    
    /**
     * Get the stat boost percentage based on skill level.
     * LV.1 = 10%, +4% per level, capped at 50%.
     */
    public static int getStatBoostPercent(int level) {
        // Examples: LV.1 = 10, LV.5 = 26, LV.10 = 46. The 50 ceiling is first reached at LV.11.
        // Level 0 gives 6.
        return Math.min(50, 10 + (level - 1) * 4);
    }
    
    /**
     * Get the cap value based on skill level.
     * Max cap at LV.10 (1000).
     */
    public static int getCapValue(int level) {
        // Level 0 gives 100. The 1000 ceiling holds from LV.10 upward.
        return Math.min(1000, 100 + level * 90); // 190, 280, 370, 460, 550, 640, 730, 820, 910, 1000...
    }
    
    /**
     * Get the madness level based on this skill's level.
     * Skill LV.1 = Madness LV.1, Skill LV.5 or higher = Madness LV.5.
     */
    public static int getMadnessLevel(int skillLevel) {
        // A skill level of 0 or below yields 0 or less, which applyMadness treats as no effect.
        return Math.min(5, skillLevel);
    }
    
    /**
     * Apply madness effect to player.
     */
    private static void applyMadness(Player player, int madnessLevel) {
        if (player == null || madnessLevel <= 0) return;
        
        // Players immune to madness are skipped
        if (MadnessStatCalculator.isMadnessImmune(player)) {
            return;
        }
        
        // Adjust the amplifier for this player
        int effectiveAmplifier = MadnessStatCalculator.getEffectiveMadnessAmplifier(player, madnessLevel - 1);
        if (effectiveAmplifier < 0) return; // Madness was fully blocked
        
        // Re-applying never lowers an existing Madness. For example, current amplifier 3 (level 4)
        // against new level 2 keeps level 4, but the duration is reset to 100 ticks either way.
        MobEffectInstance current = player.m_21124_(EffectRegistry.MADNESS.get());
        
        // Keep the higher of the current and new level (level = amplifier + 1)
        int currentLevel = current != null ? current.m_19564_() + 1 : 0;
        int newLevel = Math.max(currentLevel, effectiveAmplifier + 1);
        
        // Duration: 100 ticks, amplifier is 0-indexed (0 = level 1)
        player.m_7292_(new MobEffectInstance(
            EffectRegistry.MADNESS.get(),
            100, // 5 seconds
            newLevel - 1, // amplifier is 0-indexed
            false, // not ambient
            false // no particles
        ));
    }
    
    /**
     * Remove madness effect from player.
     */
    public static void removeMadness(Player player) {
        if (player == null) return;
        player.m_21195_(EffectRegistry.MADNESS.get());
    }
    
    @Override
    public List<String> getEvolutionChain() {
        return List.of("rage", "wrath");
    }
    
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Returns early when the level's f_46443_ flag is set. Evolution needs max level, full EXP
        // and canEvolve(), but not that Anger is enabled or active.
        if (player.m_9236_().f_46443_) return;
        
        // Check for auto-evolution
        var data = SpiderCapability.get(player);
        if (data != null) {
            var instance = data.getSkillInstance(getId());
            if (instance != null && instance.isMaxLevel() && 
                instance.getExperience() >= instance.getRequiredExperience() &&
                canEvolve()) {
                evolveToRage(player, data, instance);
            }
        }
    }
    
    /**
     * Evolve Anger to Rage.
     */
    private void evolveToRage(Player player, PlayerSpiderData data, 
                               SkillInstance oldInstance) {
        String newSkillId = "rage";
        
        // Store enabled state
        boolean wasEnabled = oldInstance.isEnabled();
        // Read before removeSkill so that the active state still refers to Anger.
        boolean wasActive = data.isAngerActive(player);
        
        // Remove madness effect if active
        if (wasActive) {
            removeMadness(player);
        }
        
        // Remove old skill
        data.removeSkill(getId());
        
        // Add new skill at level 1
        data.addSkill(newSkillId, 1);
        
        // Restore enabled state
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        // Rage starts at level 1 and inherits only the enabled flag; level and EXP are not carried
        // over.
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }
        
        // Sync to client
        if (player instanceof ServerPlayer serverPlayer) {
            // FIRST: Explicitly remove old skill from capability sync
            PlayerEventHandler.removeSkillFromCapability(serverPlayer, getId());
            
            // SECOND: Send evolution message
            var separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            
            var title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            
            var change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Anger: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Rage: LV. 1]").m_130940_(ChatFormatting.GREEN));
            
            // The chat text hardcodes LV. 10 to match getMaxLevel; change both together.
            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(title);
            serverPlayer.m_213846_(change);
            serverPlayer.m_213846_(separator);
            
            // Manual sync
            SpiderCapability.markDirty(serverPlayer);
        }
    }
    
    @Override
    public List<String> getBehavior() {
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
        return List.of(
            "Kill 25 mobs that are 2x weaker in 10 seconds",
            "Must have MP below 10% when condition is met",
            "Skill auto-learns when both conditions are satisfied"
        );
    }
}
