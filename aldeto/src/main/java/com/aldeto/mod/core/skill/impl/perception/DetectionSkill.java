package com.aldeto.mod.core.skill.impl.perception;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Detection Skill
 * Combines all 9 perception skills into one toggleable skill with 9 modes.
 * Each mode can be toggled on/off independently.
 * When any mode is active, MP is consumed and EXP is gained per second.
 * Replaces associated perception skills when Detection is enabled.
 */
public class DetectionSkill extends Skill {
    
    /** The 9 perception skill IDs that Detection replaces */
    public static final String[] PERCEPTION_SKILL_IDS = {
        "magic_power_perception",
        "technique_perception",
        "material_perception",
        "presence_perception",
        "danger_perception",
        "motion_perception",
        "heat_perception",
        "reaction_perception",
        "space_perception"
    };
    
    /** Display names for each mode */
    private static final String[] MODE_NAMES = {
        "Magic Power",
        "Technique",
        "Material",
        "Presence",
        "Danger",
        "Motion",
        "Heat",
        "Reaction",
        "Space"
    };
    
    /**
     * Modes are added in MODE_NAMES order, so 1-based mode n maps to MODE_NAMES[n - 1] and
     * PERCEPTION_SKILL_IDS[n - 1]. The two arrays must keep the same length and order.
     */
    public DetectionSkill() {
        super("detection", "Detection",
              new ResourceLocation("aldeto", "textures/gui/skills/detection.png"),
              SkillType.ACTIVE, false, "Perception");
        
        // Add all 9 modes
        for (String modeName : MODE_NAMES) {
            addMode(modeName);
        }
    }
    
    @Override
    public String getDescription() {
        return "The crown of all perception — a singular mastery that encompasses every sense. " +
               "With nine distinct attunements, you may invoke any perception at will, each awakening " +
               "independently as you desire. Yet this power demands constant tribute, drinking from " +
               "your mana reserves with each sense you maintain.";
    }
    
    /**
     * The instance flag is set before the capability lookup. Without spider data Detection still
     * flips, but no component skill or mode is touched. Turning on shuts every component
     * perception skill off, and turning off clears every active mode.
     */
    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // Detection skill itself is toggled, but individual modes control effects
        if (instance != null) {
            instance.setEnabled(active);
        }
        
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            if (active) {
                // Disable all component perception skills when Detection is enabled
                disableComponentPerceptionSkills(player, data);
            } else {
                // When Detection is disabled, disable all active detection modes
                disableAllDetectionModes(player, data);
            }
        });
    }
    
    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // Always allow toggling from skill list
        return true;
    }
    
    /**
     * modeIndex is 1-based: 1 is Magic Power and 9 is Space. An index of 0 or above 9, missing
     * spider data, or a disabled Detection instance all return false without changing any state.
     * Each mode switched on reports onPerceptionSkillToggled(true), and each one switched off
     * reports false, so the calls stay paired.
     */
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Mode index - 1 gives us the internal mode index (0-8)
        int detectionModeIndex = modeIndex - 1;
        if (detectionModeIndex < 0 || detectionModeIndex >= PERCEPTION_SKILL_IDS.length) {
            return false;
        }
        
        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return false;
        
        if (!instance.isEnabled()) {
            // Detection skill must be enabled first
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.m_5661_(Component.m_237113_("§cCannot toggle Detection modes while Detection is disabled!"), true);
            }
            return false;
        }
        
        String perceptionSkillId = PERCEPTION_SKILL_IDS[detectionModeIndex];
        String perceptionName = MODE_NAMES[detectionModeIndex];
        
        // Check if mode is already active
        boolean currentState = data.isDetectionModeActive(detectionModeIndex);
        // Each call flips one mode, so repeating the same index alternates it on and off.
        boolean newState = !currentState;
        
        // Toggle the mode
        data.setDetectionMode(detectionModeIndex, newState);
        
        // Update notification
        if (player instanceof ServerPlayer serverPlayer) {
            if (newState) {
                serverPlayer.m_5661_(Component.m_237113_("§a[Detection] " + perceptionName + " §aEnabled"), true);
            } else {
                serverPlayer.m_5661_(Component.m_237113_("§c[Detection] " + perceptionName + " §cDisabled"), true);
            }
        }
        
        // When enabling a mode, disable the component perception skill (if enabled)
        // and activate the mode's effects
        if (newState) {
            // Disable the component perception skill if it's enabled
            SkillInstance componentSkill = data.getSkillInstance(perceptionSkillId);
            // The component is switched off by its flag only, and its onToggle is not called.
            if (componentSkill != null && componentSkill.isEnabled()) {
                componentSkill.setEnabled(false);
                data.onPerceptionSkillToggled(false);
            }
            // Activate the detection mode effect
            data.onPerceptionSkillToggled(true);
            
            // Apply mode-specific effect
            applyPerceptionModeEffect(player, data, detectionModeIndex);
        } else {
            // When disabling a mode, deactivate the detection mode effect
            data.onPerceptionSkillToggled(false);
        }
        
        return true;
    }
    
    @Override
    public boolean consumeResources(Player player, SkillInstance instance, int modeIndex) {
        // No resource consumption for toggle action itself
        return true;
    }
    
    /**
     * Apply the immediate effect of a specific perception mode on activation.
     * No mode currently has one.
     */
    private void applyPerceptionModeEffect(Player player, PlayerSpiderData data, int modeIndex) {
        // There are no cases yet. A mode that needs a one-time effect on activation would add a
        // case keyed by the 0-based mode index.
        switch (modeIndex) {
            default:
                break;
        }
    }
    
    @Override
    public List<String> getBehavior() {
        // This is display text only. The tick logic does not read these figures, so cost or gain
        // changes must also be made in onTick.
        return List.of(
            "Active Effect: Combines all 9 perception skills into one toggleable skill",
            "  • MP Cost: 1 per second while ANY mode is active",
            "  • 9 Modes: Magic Power, Technique, Material, Presence,",
            "    Danger, Motion, Heat, Reaction, Space",
            "  • Component perception skills are disabled while Detection is on",
            "",
            "Mode Toggle: Use skill to cycle modes on/off independently",
            "",
            "EXP Sources: Tick-based while ANY mode is active",
            "  • baseGain = 3",
            "  • levelFactor = 1 / (1 + level × 0.1)",
            "  • EXP per second = baseGain × levelFactor",
            "  • Title Bonus: +10% EXP (Ruler of Sloth)"
        );
    }
    
    @Override
    public int getBaseCost() {
        return 500;
    }
    
    @Override
    public int getMpCost() {
        return 0; // No fixed toggle cost, but 1 MP/sec when active
    }
    
    @Override
    public int getCooldown(int level) {
        return 0;
    }
    
    @Override
    public float getBaseExp() {
        return 50.0f;
    }
    
    @Override
    public float getBaseGain() {
        return 3.0f; // Gain per second while active
    }
    
    @Override
    public float getGrowthRate() {
        return 1.4f;
    }
    
    @Override
    public float getDifficultyModifier() {
        return 1.5f;
    }
    
    @Override
    public float getTypeModifier() {
        return 1.1f;
    }
    
    // ==================== Helper Methods ====================
    
    /**
     * Check if any detection mode is currently active
     */
    private boolean isAnyDetectionModeActive(PlayerSpiderData data) {
        for (int i = 0; i < PERCEPTION_SKILL_IDS.length; i++) {
            if (data.isDetectionModeActive(i)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Disable all component perception skills when Detection is toggled on
     */
    private void disableComponentPerceptionSkills(Player player, PlayerSpiderData data) {
        // Each component switched off here gets exactly one onPerceptionSkillToggled(false). This
        // balances the true that HeatPerceptionSkill.onToggle reports when enabled. Skills that
        // are already off are skipped, so nothing is reported twice.
        for (String skillId : PERCEPTION_SKILL_IDS) {
            SkillInstance skill = data.getSkillInstance(skillId);
            if (skill != null && skill.isEnabled()) {
                skill.setEnabled(false);
                // Directly disable the component without calling its onToggle
                data.onPerceptionSkillToggled(false);
            }
        }
    }
    
    /**
     * Disable all active detection modes when Detection is disabled
     */
    private void disableAllDetectionModes(Player player, PlayerSpiderData data) {
        // Only modes that are on are cleared. This keeps one onPerceptionSkillToggled(false) for
        // each mode that completeExecution reported with true.
        for (int i = 0; i < PERCEPTION_SKILL_IDS.length; i++) {
            if (data.isDetectionModeActive(i)) {
                data.setDetectionMode(i, false);
                data.onPerceptionSkillToggled(false);
            }
        }
    }
    
    /**
     * This runs every tick. The MP and EXP step runs only when game time is a multiple of 20,
     * while applyDetectionEffects runs on every tick that passes the earlier checks.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Get capability and skill instance
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("detection");
            if (instance == null || !instance.isEnabled()) return;
            
            // Only process on server side
            if (player.m_9236_().f_46443_) return;
            
            // Check if any detection mode is active
            if (!isAnyDetectionModeActive(data)) return;
            
            // Consume MP and gain EXP every 20 ticks (1 second)
            if (player.m_9236_().m_46467_() % 20 == 0) {
                // Consume 1 MP per second
                if (!data.consumeMP(1)) {
                    // Not enough MP - disable all modes and the Detection skill
                    instance.setEnabled(false);
                    // Running out of MP clears the instance flag directly, without onToggle. The
                    // modes are cleared here so none is still on when Detection is next enabled.
                    disableAllDetectionModes(player, data);
                    // Returning here skips the EXP and this tick's mode effects.
                    return;
                }
                
                float baseGain = getBaseGain();
                
                // Title bonuses for this skill (+10% EXP)
                boolean isRuler = data.hasTitle("Ruler of Sloth");
                if (isRuler) {
                    baseGain *= 1.10f;
                }
                
                // Level factor (higher level = slower growth)
                float levelFactor = 1.0f / (1.0f + level * 0.1f);
                
                // The cast truncates. At level 10 the factor is 0.5: 3 × 0.5 = 1.5 becomes 1, and
                // with the title 1.65 also becomes 1. From level 30 (factor 0.25, giving 0.75) the
                // gain is 0.
                instance.addExperience((int)((baseGain) * levelFactor), player);
            }
            
            // Apply mode-specific effects for active modes
            applyDetectionEffects(player, data, instance, level);
        });
    }
    
    /**
     * Apply effects for all currently active detection modes
     */
    private void applyDetectionEffects(Player player, PlayerSpiderData data, SkillInstance instance, int level) {
        for (int i = 0; i < PERCEPTION_SKILL_IDS.length; i++) {
            if (data.isDetectionModeActive(i)) {
                // This mode is active - apply its effect
                switch (i) {
                    // Index 8 is Space, the last entry in PERCEPTION_SKILL_IDS. Reordering the
                    // arrays changes which mode this case serves.
                    case 8: // Space - ongoing tick logic for teleport traces
                        if (!player.m_9236_().f_46443_) {
                            tickSpacePerceptionMode(player, data, level);
                        }
                        break;
                }
            }
        }
    }
    
    /**
     * Ongoing tick logic for Space perception mode when active via Detection.
     * Renders teleport traces as particles within the detection skill's range.
     */
    private void tickSpacePerceptionMode(Player player, PlayerSpiderData data, int level) {
        if (player.m_9236_().f_46443_) return;
        
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        
        // Range is based on the Detection skill level (defaults to 1)
        int detectionLevel = data.getSkillInstance("detection") != null 
            ? data.getSkillInstance("detection").getLevel() : 1;
        // Range follows Detection's own level, not the level passed to onTick. It falls back to
        // level 1 when the Detection instance is missing.
        double radius = SpacePerceptionSkill.getRange(detectionLevel);
        
        BlockPos playerPos = player.m_20183_();
        ResourceKey<Level> dim = player.m_9236_().m_46472_();
        Map<ResourceKey<Level>, Map<BlockPos, Long>> allTraces = 
            SpacePerceptionSkill.getTeleportTraces();
        // Traces are kept per dimension. A dimension with no entry or an empty map ends the method
        // here.
        Map<BlockPos, Long> dimTraces = allTraces.get(dim);
        
        if (dimTraces == null || dimTraces.isEmpty()) return;
        
        // Trace timestamps are compared against wall-clock milliseconds, so they must be stored
        // that way. An entry older than getTraceDurationMs() is skipped, not removed.
        long now = System.currentTimeMillis();
        long traceDuration = SpacePerceptionSkill.getTraceDurationMs();
        
        // Render teleport traces within range only
        for (Map.Entry<BlockPos, Long> entry : dimTraces.entrySet()) {
            BlockPos tracePos = entry.getKey();
            
            // Skip if expired
            if (now - entry.getValue() > traceDuration) continue;
            
            // Skip if outside radius
            if (!playerPos.m_123314_(tracePos, radius)) continue;
            
            // Render particles at trace location, visible only to this player
            ((ServerLevel) player.m_9236_()).m_8624_(
                serverPlayer,
                ParticleTypes.f_123760_,
                false,
                tracePos.m_123341_() + player.m_9236_().m_213780_().m_188500_(),
                tracePos.m_123342_() + 0.5 + player.m_9236_().m_213780_().m_188500_() * 0.5,
                tracePos.m_123343_() + player.m_9236_().m_213780_().m_188500_(),
                1, 0.05, 0.10, 0.05, 0.0
            );
        }
    }
    
    /**
     * Get the perception skill ID for a given mode index
     */
    public static String getPerceptionSkillIdForMode(int modeIndex) {
        // This uses the same 1-based mapping as completeExecution and returns null outside 1 to 9.
        int detectionModeIndex = modeIndex - 1;
        if (detectionModeIndex >= 0 && detectionModeIndex < PERCEPTION_SKILL_IDS.length) {
            return PERCEPTION_SKILL_IDS[detectionModeIndex];
        }
        return null;
    }
    
    /**
     * Get the mode index (1-9) for a given perception skill ID
     */
    public static int getModeIndexForPerceptionSkill(String perceptionSkillId) {
        // This is the inverse of getPerceptionSkillIdForMode. An unknown or null ID returns -1.
        for (int i = 0; i < PERCEPTION_SKILL_IDS.length; i++) {
            if (PERCEPTION_SKILL_IDS[i].equals(perceptionSkillId)) {
                return i + 1; // Convert to mode index (1-9)
            }
        }
        return -1; // Not found
    }
}
