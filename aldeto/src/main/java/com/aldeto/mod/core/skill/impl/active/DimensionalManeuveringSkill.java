/*
 * Implements a phase-movement toggle that is stored in the SkillInstance's enabled flag.
 * completeExecution flips that flag, sets or clears the player's f_19794_ field and shows an
 * action-bar message. While the flag is on, onTick sets f_19794_ again, zeroes downward velocity
 * and f_19789_, and every 20 game ticks charges yellow SP and grants experience. If the charge
 * fails, both the flag and f_19794_ are switched off. canToggleFromSkillList always returns false.
 */
package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * DIMENSIONAL MANEUVERING - Active Skill
 *
 * Effect: Toggle-based phase movement. While enabled, the player passes through blocks
 *         and does not fall.
 *
 * Cost: Yellow SP every second (less at higher skill levels)
 */
public class DimensionalManeuveringSkill extends Skill {

    public DimensionalManeuveringSkill() {
        super("dimensional_maneuvering", "Dimensional Maneuvering",
                new ResourceLocation("aldeto", "textures/gui/skills/dimensional_maneuvering.png"),
                SkillType.ACTIVE, false, "Active");
    }

    /**
     * Upfront costs are zero; SP is charged only by onTick while the skill is enabled.
     */
    @Override
    public int getMpCost() { return 0; }

    @Override
    public int getYellowSpCost() { return 0; }

    /**
     * The cooldown is fixed at 10 whatever the level.
     */
    @Override
    public int getCooldown(int level) { return 10; }

    @Override
    public int getCastingTime() { return 0; }

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public float getBaseGain() { return 5.0f; }

    @Override
    public float getBaseExp() { return 80.0f; }

    @Override
    public int getMaxLevel() { return 10; }

    @Override
    public int getExpGain() { return 0; }

    @Override
    public float getGrowthRate() { return 1.4f; }

    @Override
    public float getDifficultyModifier() { return 1.0f; }

    @Override
    public float getTypeModifier() { return 1.0f; }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return false;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Returns false when f_46443_ is set or the instance is null, so nothing toggles in either
        // case.
        if (player.m_9236_().f_46443_) return false;
        if (instance == null) return false;

        // onTick reads this flag from the instance it looks up under "dimensional_maneuvering" in
        // the spider data, so the per-tick effect follows that instance's state.
        boolean newEnabled = !instance.isEnabled();
        instance.setEnabled(newEnabled);

        if (newEnabled) {
            player.f_19794_ = true;
            player.m_5661_(Component.m_237113_("§aDimensional Maneuvering: ON"), true);
        } else {
            player.f_19794_ = false;
            player.m_5661_(Component.m_237113_("§cDimensional Maneuvering: OFF"), true);
        }
        return true;
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // The movement part runs wherever onTick is called, but SP and experience are handled only
        // when f_46443_ is clear. The instance comes from the spider data by id, while the cost
        // uses the level argument.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("dimensional_maneuvering");
            if (instance == null || !instance.isEnabled()) {
                return;
            }

            // Keep phasing through blocks
            player.f_19794_ = true;

            // Cancel downward motion so the player does not fall
            Vec3 vel = player.m_20184_();
            // Only negative vertical velocity is zeroed, so upward motion such as a jump is kept.
            if (vel.f_82480_ < 0.0) {
                player.m_20334_(vel.f_82479_, 0.0, vel.f_82481_);
            }
            // Reset on every tick while the skill is enabled.
            player.f_19789_ = 0.0f;

            // Drain SP and grant EXP once per second
            if (!player.m_9236_().f_46443_ && player.m_9236_().m_46467_() % 20 == 0) {
                // Uses integer division: levels 0 to 2 cost 4, 3 to 5 cost 3, 6 to 8 cost 2, and 9
                // or more cost 1, with Math.max holding the cost at 1 or above. Example: level 4
                // gives 4 - 4/3 = 4 - 1 = 3.
                int spCost = Math.max(1, 4 - level / 3);
                if (!data.consumeSPYellow(spCost)) {
                    // f_19794_ is cleared here as well because, once the flag is off, onTick
                    // returns early and would never reset it.
                    instance.setEnabled(false);
                    player.f_19794_ = false;
                    player.m_5661_(Component.m_237113_("§cDimensional Maneuvering: OFF (No SP)"), true);
                    return;
                }

                float baseGain = getBaseGain();
                // Experience falls as level rises. Level 1 gives 5 / 1.1 ≈ 4.54, truncated to 4;
                // level 5 gives 5 / 1.5 ≈ 3.33, truncated to 3; level 10 gives 5 / 2 = 2.5,
                // truncated to 2.
                float levelFactor = 1.0f / (1.0f + (level * 0.1f));
                instance.addExperience((int)(baseGain * levelFactor), player);
            }
        });
    }

    @Override
    public boolean hasCustomActionBar() { return true; }

    @Override
    public String getDescription() {
        return "Bend space itself to phase through any obstacle. Walk through walls as if they were mist. Toggle by using the skill. Consumes SP while active.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Skill: Dimensional Maneuvering",
                "",
                "Effect: Walk through blocks and air alike",
                "  - Phases through all blocks (noClip)",
                "  - Cannot fall while active",
                "  - Walk on air at current Y level",
                "  - Jump to move upward in the air",
                "  - Toggle off to drop down or stop phasing",
                "",
                "Cost: Yellow SP per second (scales with level: Lv1=3, Lv4=2, Lv7+=1)",
                "Toggle: Use skill from skillset to activate/deactivate"
        );
    }
}
