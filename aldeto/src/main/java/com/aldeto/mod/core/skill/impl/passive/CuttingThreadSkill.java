/*
 * Defines the passive cutting_thread skill: its fixed progression numbers, its menu text, a tick
 * hook that grants experience while the skill is switched on, and a static isActive query that
 * other code can call. Both onTick and isActive look up the same "cutting_thread" instance in the
 * player's spider capability data. The enabled flag on that instance is therefore the one switch
 * that both the experience gain and any isActive caller depend on.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * 切断之丝 (Cutting Thread)
 * 
 * 技能类型: 被动技能
 * 给予线切割属性，将丝类技能之伤害由冲击改为切割
 * 
 * 启用时效果:
 * - 投丝伤害类型变为切割
 * - 陷阱伤害类型变为切割
 */
public class CuttingThreadSkill extends Skill {

    public CuttingThreadSkill() {
        super("cutting_thread", "Cutting Thread",
                new ResourceLocation("aldeto", "textures/gui/skills/cutting_thread.png"),
                SkillType.PASSIVE, // 被动技能
                false, "Active");
    }

    @Override
    public List<String> getEvolutionChain() {
        // Names utility_thread as the only next entry in this skill's evolution chain.
        return List.of("utility_thread");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_)
            return;
        // A player with no spider capability data gets nothing, because the lambda runs only when
        // data is present.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("cutting_thread");
            // An unlearned (null) or disabled instance earns no experience, so the hook does
            // nothing until the skill is switched on.
            if (instance == null || !instance.isEnabled())
                return;

            // 每秒获得经验 (1点)
            if (player.f_19797_ % 20 == 0) {
                // One point is added on each tick where f_19797_ is a multiple of 20, which is one
                // tick in every twenty.
                instance.addExperience(1, player);
            }
        });
    }

    @Override
    public float getBaseExp() {
        return 20;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public float getGrowthRate() {
        return 1.2f;
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    } // 无需冷却

    @Override
    public float getDifficultyModifier() {
        return 0.8f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    @Override
    public float getBaseGain() {
        return 1.0f;
    }

    @Override
    public String getDescription() {
        return "Grants a cutting attribute to your threads, changing thread skill damage from Impact to Cutting.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Skill: Cutting Thread",
                "",
                "Effect: Changes all thread skill damage from Impact to Cutting.",
                "  - Spider Thread Shoot: Cutting projectile damage",
                "  - Spider Web Trap: Cutting trap damage",
                "",
                "Activation: Toggle on/off in skill menu",
                "",
                "Category: Active (passive type)");
    }

    /**
     * 检查玩家是否激活了切断之丝
     */
    public static boolean isActive(Player player) {
        // A null player, a player without capability data and a player without an enabled
        // cutting_thread instance all read as inactive, so callers get false rather than an
        // exception.
        if (player == null)
            return false;
        return SpiderCapability.getSpiderData(player)
                .map(data -> {
                    SkillInstance inst = data.getSkillInstance("cutting_thread");
                    return inst != null && inst.isEnabled();
                })
                .orElse(false);
    }
}
