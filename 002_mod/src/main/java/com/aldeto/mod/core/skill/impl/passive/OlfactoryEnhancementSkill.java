package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OlfactoryEnhancementPacket;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * Olfactory Enhancement - Passive skill that reveals entity movement trails.
 * Shows where entities have walked.
 * Can be toggled on/off from the Skill List.
 */
public class OlfactoryEnhancementSkill extends Skill {
    
    // Base range per level (in blocks)
    private static final float RANGE_PER_LEVEL = 3.0f;
    
    public OlfactoryEnhancementSkill() {
        super(
            "olfactory_enhancement",
            "Olfactory Enhancement",
            new ResourceLocation("aldeto", "textures/gui/skills/olfactory_enhancement.png"),
            SkillType.PASSIVE,
            false,  // canModeSwitch
            "Passive"  // Tag
        );
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public int getCooldown(int level) {
        return 0;  // No cooldown
    }

    @Override
    public int getMpCost() {
        return 1;  // 1 MP per second while toggled on
    }

    @Override
    public float getBaseGain() {
        return 3f;  // EXP per second while toggled on
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Only process on server side
        if (player.m_9236_().f_46443_) return;
        
        SpiderCapability.getSpiderData(player).ifPresent(cap -> {
            SkillInstance inst = cap.getSkillInstance("olfactory_enhancement");
            if (inst != null && inst.isEnabled()) {
                // Handle MP consumption and EXP gain every second while toggled on
                if (player.m_9236_().m_46467_() % 20 == 0) {
                    // Clamped so a negative cost is never passed to consumeMP. MP is charged
                    // before EXP, so an unpaid second earns nothing.
                    int mpCost = Math.max(0, getMpCost());
                    if (!cap.consumeMP(mpCost)) {
                        // Not enough MP, turn off the skill
                        inst.setEnabled(false);
                        // onToggle(false) runs along with setEnabled, so the trail tracker is
                        // stopped and the client gets the off packet when MP runs out.
                        onToggle(player, inst, false);
                        return;
                    }
                    
                    // Gain EXP while toggled on
                    float baseGain = getBaseGain();
                    // Worked EXP: level 1 gives 3 × 1/1.1 ≈ 2.73, truncated to 2. Level 10 gives
                    // 1.
                    float levelFactor = 1f / (1f + level * 0.1f);
                    int gained = (int)(baseGain * levelFactor);
                    int levelBefore = inst.getLevel();
                    inst.addExperience(gained, player);
                    if (inst.getLevel() != levelBefore && player instanceof ServerPlayer sp) {
                        NetworkManager.INSTANCE.send(
                            PacketDistributor.PLAYER.with(() -> sp),
                            new OlfactoryEnhancementPacket(true, getTrailRange(inst.getLevel()))
                        );
                    }
                }
            }
        });
    }
    
    @Override
    public void onToggle(Player player, SkillInstance inst, boolean enabled) {
        // Only process on server side
        if (player.m_9236_().f_46443_) return;
        
        // Update the trail tracker
        EntityTrailTracker.setActive(player, enabled);
        
        // Sync to client
        if (player instanceof ServerPlayer sp) {
            // The tracker above is updated for any Player past the f_46443_ check, but the packet
            // goes only to a ServerPlayer.
            if (enabled) {
                // A null instance falls back to level 1, which is a 3-block range. The range is
                // sent from here, and onTick resends it after a level-up.
                int level = inst != null ? inst.getLevel() : 1;
                float range = getTrailRange(level);
                NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> sp),
                    new OlfactoryEnhancementPacket(true, range)
                );
            } else {
                // The off packet carries range 0, the same value getTrailRange gives for level 0.
                NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> sp),
                    new OlfactoryEnhancementPacket(false, 0)
                );
            }
        }
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance inst) {
        return true;  // Can be toggled on/off from Skill List
    }

    @Override
    public boolean isToggleActive(Player player, SkillInstance inst) {
        return inst != null && inst.isEnabled();
    }

    /**
     * Get the trail reveal range for a given level.
     * @param level Skill level
     * @return Range in blocks
     */
    public static float getTrailRange(int level) {
        // Zero or negative levels give 0 rather than a negative range. Otherwise the range is 3
        // blocks per level, so level 4 gives 12 and level 10 gives 30.
        if (level <= 0) return 0f;
        return level * RANGE_PER_LEVEL;
    }
    
    @Override
    public String getDescription() {
        return "Your sense of smell transcends mortal limits — the invisible trails left by every living " +
               "creature become visible to your enhanced perception. Paths walked by others reveal " +
               "themselves as lingering scent trails, fading over time but never truly lost to your nose.";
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
        return 1.5f;  // Initial difficulty
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;  // Default type modifier
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Skill: See entity movement trails",
            "",
            "Effect: Reveals paths entities have walked",
            "  • Trails fade over 30 seconds",
            "  • Trail range scales with skill level",
            "",
            "Scaling:",
            "  Range = level x 3 blocks",
            "  Level 1: 3 blocks",
            "  Level 5: 15 blocks",
            "  Level 10: 30 blocks",
            "",
            "MP Cost: 1 MP per second while toggled on",
            "EXP Gain: 3 EXP per second while toggled on"
        );
    }
}
