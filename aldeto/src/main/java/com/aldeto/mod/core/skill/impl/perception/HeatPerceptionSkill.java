package com.aldeto.mod.core.skill.impl.perception;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Heat Perception Skill
 * Allows seeing heat sources through walls.
 * Passive effect when enabled.
 */
public class HeatPerceptionSkill extends Skill {
    
    public HeatPerceptionSkill() {
        super("heat_perception", "Heat Perception",
              new ResourceLocation("aldeto", "textures/gui/skills/heat_perception.png"),
              SkillType.PASSIVE, false, "Perception");
    }
    
    @Override
    public String getDescription() {
        return "Your eyes pierce the veil of cold stone and shadow, revealing the burning heart of all things. " +
               "Even through walls, living creatures and smoldering materials blaze with inner fire, " +
               "their warmth a beacon visible only to those who have awakened this primal sight.";
    }
    
    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Naturally learned by evolving:",
            "Evolve to Snake race (grants Heat Perception Lv. 4)"
        );
    }
    
    /**
     * Enabling while Detection is on is refused. The flag is turned back off, and the method
     * returns before onPerceptionSkillToggled, so no enable is reported. Turning off always
     * reaches onPerceptionSkillToggled(false).
     */
    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // Check if Detection skill is already active - if so, disable this skill
            SkillInstance detectionInstance = data.getSkillInstance("detection");
            if (active && detectionInstance != null && detectionInstance.isEnabled()) {
                // Detection skill is active, disable this skill
                if (instance != null) {
                    instance.setEnabled(false);
                }
                if (player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.m_5661_(Component.m_237113_(
                        "§cCannot enable Heat Perception while Detection is active!"), true);
                }
                return;
            }
            
            data.onPerceptionSkillToggled(active);
        });
    }
    
    @Override
    public int getBaseCost() {
        return 100;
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
        return 40.0f;
    }
    
    @Override
    public float getBaseGain() {
        return 3.0f; // Gain per second while active
    }
    
    @Override
    public float getGrowthRate() {
        return 1.3f;
    }
    
    @Override
    public float getDifficultyModifier() {
        return 1.5f;
    }
    
    @Override
    public float getTypeModifier() {
        return 1.1f;
    }
    
    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: Heat-emitting entities/blocks glow orange through walls",
            "  • Range: 5 blocks at Lv1, up to 20 blocks at Lv10",
            "  • Formula: 5 + (level - 1) × 1.67 blocks",
            "  • MP Cost: 1 per second while active",
            "",
            "EXP Sources: Tick-based while active",
            "  • baseGain = 3",
            "  • levelFactor = 1 / (1 + level × 0.1)",
            "  • EXP per second = baseGain × levelFactor",
            "  • Title Bonus: +10% EXP (Ruler of Sloth)",
            "",
            "Note: Cannot be enabled while Detection is active"
        );
    }
    
    /**
     * The 1 MP charge and the EXP happen only when game time is a multiple of 20. A failed charge
     * turns the flag off and grants no EXP for that second.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("heat_perception");
            // Check if this skill is enabled
            if (instance == null || !instance.isEnabled()) return;
            
            // Only process on server side
            if (player.m_9236_().f_46443_) return;
            
            // Consume MP and gain EXP every 20 ticks (1 second)
            if (player.m_9236_().m_46467_() % 20 == 0) {
                // Consume 1 MP per second
                if (!data.consumeMP(1)) {
                    // Not enough MP - disable the skill
                    instance.setEnabled(false);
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
                // At level 10 the factor is 0.5: 3 × 0.5 = 1.5 truncates to 1, and with the title
                // 3.3 × 0.5 = 1.65 also gives 1. From level 30 the result is 0.
                instance.addExperience((int)(baseGain * levelFactor), player);
            }
        });
    }
    
    /**
     * Get the detection range for Heat Perception in blocks.
     * - Level 1: 5 blocks
     * - Level 10: 20 blocks
     * Formula: 5 + (level - 1) * (15/9) ≈ 5 + (level - 1) * 1.67
     * 
     * @param level The skill level
     * @return Range in blocks
     */
    public static double getRange(int level) {
        // Levels below 1 count as 1. There is no upper clamp: level 4 gives 10 blocks, and level
        // 13 gives 5 + 12 × 15/9 = 25. Both constants are compile-time constants, so declaring
        // them below this method does not matter.
        return RANGE_BASE + RANGE_PER_LEVEL * (Math.max(1, level) - 1);
    }
    
    /** Base range at level 1 */
    private static final double RANGE_BASE = 5.0;
    
    /** Range increase per level (15 blocks / 9 levels = 1.67 per level) */
    private static final double RANGE_PER_LEVEL = (20.0 - 5.0) / 9.0;
    
    /**
     * Get the detection range for Heat Perception in blocks, scaled by entity size.
     * Larger entities can detect from a greater distance.
     * 
     * Formula:
     * - Base range = getRange(level)
     * - Size factor = 0.5 + max(hitboxWidth, hitboxHeight) / 2
     * - Final range = base range × size factor
     * 
     * @param level The skill level
     * @param entity The entity (typically the player)
     * @return Range in blocks
     */
    public static double getRange(int level, Entity entity) {
        // For example, a 0.6-wide, 1.8-tall hitbox gives size 0.9 and factor 1.4, so level 1
        // reaches 7 blocks. A largest dimension under 1 block makes the factor less than 1 and
        // shrinks the range below getRange(level).
        double baseRange = getRange(level);
        
        // A null entity gets the unscaled range.
        if (entity == null) return baseRange;
        
        // Get the larger dimension (height or width) of the hitbox
        double hitboxWidth = entity.m_20205_();  // width
        double hitboxHeight = entity.m_20206_(); // height
        
        // Take the larger of the two dimensions, divided by 2
        double size = Math.max(hitboxWidth, hitboxHeight) / 2.0;
        
        // Apply 'bonus' - scale factor = 0.5 + size
        double scaleFactor = 0.5 + size;
        
        return baseRange * scaleFactor;
    }
}
