package com.aldeto.mod.core.skill.impl.perception;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * High-Speed Processing Skill
 * Reduces casting time of magic skills while enabled.
 * Passive stat change - no visual effect.
 */
public class HighSpeedProcessingSkill extends Skill {
    
    public HighSpeedProcessingSkill() {
        super("high_speed_processing", "High-Speed Processing",
              new ResourceLocation("aldeto", "textures/gui/skills/high_speed_processing.png"),
              SkillType.PASSIVE, false, "Perception");
    }
    
    @Override
    public String getDescription() {
        return "Your mind transcends ordinary arithmetic, achieving processing speeds that border on precognition. " +
               "While active, magic spells are cast almost instantaneously as your brain calculates and executes " +
               "the magical formulas in a fraction of the normal time.";
    }
    
    @Override
    public int getBaseCost() {
        return -1;
    }
    
    @Override
    public int getMpCost() {
        return 0; // No fixed toggle cost, but 2 MP/sec when active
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
        return 4.0f; // Gain per second while active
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
        return 1.15f;
    }
    
    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: Greatly reduces magic skill casting time while active",
            "  • Flat reduction: 40 + (level - 1) × 40 ticks",
            "  • Lv1: 40 ticks (2.0s), Lv5: 200 ticks (10.0s), Lv10: 400 ticks (20.0s)",
            "  • Only affects skills with 'magic' in their category",
            "  • Floor: 2 ticks (0.1 seconds)",
            "  • MP Cost: 2 per second while active",
            "",
            "EXP Sources: Tick-based while active",
            "  • baseGain = 4",
            "  • levelFactor = 1 / (1 + level × 0.1)",
            "  • EXP per second = baseGain × levelFactor"
        );
    }
    
    /**
     * The side check runs before the capability lookup. Every 20 ticks of game time 2 MP are
     * charged. If that fails, the flag is turned off and no EXP is given.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Only process on server side
        if (player.m_9236_().f_46443_) return;
        
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("high_speed_processing");
            if (instance == null || !instance.isEnabled()) return;
            
            // Consume MP and gain EXP every 20 ticks (1 second)
            if (player.m_9236_().m_46467_() % 20 == 0) {
                // Consume 2 MP per second
                if (!data.consumeMP(2)) {
                    // Not enough MP - disable the passive
                    instance.setEnabled(false);
                    return;
                }
                
                float baseGain = getBaseGain();
                
                // Level factor (higher level = slower growth)
                float levelFactor = 1.0f / (1.0f + level * 0.1f);
                
                // The cast truncates. At level 10, 4 × 0.5 gives 2 EXP. From level 40 (factor 0.2,
                // giving 0.8) the gain is 0.
                instance.addExperience((int)((baseGain) * levelFactor), player);
            }
        });
    }
    
    /**
     * Get the reduction in casting time (in ticks) for magic skills.
     * Reduction = 40 + (level - 1) * 40 ticks
     * - Level 1:  40 ticks  (2.0 seconds)
     * - Level 2:  80 ticks  (4.0 seconds)
     * - Level 5:  200 ticks (10.0 seconds)
     * - Level 10: 400 ticks (20.0 seconds)
     * 
     * @param level The skill level
     * @return Flat ticks to subtract from magic skill casting times
     */
    public static int getReductionTicks(int level) {
        // Levels below 1 count as 1, and there is no upper cap. Level 3 gives 120 ticks. This only
        // computes the amount, so any floor on the resulting cast time must be applied by the
        // caller.
        return 40 + (Math.max(1, level) - 1) * 40;
    }
}
