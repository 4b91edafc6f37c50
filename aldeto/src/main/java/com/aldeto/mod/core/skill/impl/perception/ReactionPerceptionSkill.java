/*
 * A passive Perception skill with the same toggle, range and MP rules as the other Perception
 * selections. Enabling is refused while the player's "detection" instance is on, and otherwise the
 * change is reported through onPerceptionSkillToggled. onTick charges 1 MP and grants experience
 * on every 20th value of m_46467_(), and turns the skill off when MP runs short. The static
 * getRange overloads derive a radius from the level and, optionally, from an entity's size.
 */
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

public class ReactionPerceptionSkill extends Skill {

    private static final double RANGE_BASE      = 5.0;
    /**
     * Makes Lv10 land exactly on 20: 5 + 9 × 5/3 = 20. Each level in between adds about 1.67, so
     * Lv7 gives 15.
     */
    private static final double RANGE_PER_LEVEL = 5.0 / 3.0; // ≈1.67

    public ReactionPerceptionSkill() {
        super(
                "reaction_perception",
                "Reaction Perception",
                new ResourceLocation("aldeto", "textures/gui/skills/reaction_perception.png"),
                SkillType.PASSIVE,
                false,
                "Perception"
        );
    }

    public static double getRange(int level) {
        // Math.max(1, level) makes level 0 and below behave as Lv1, so they return 5 rather than a
        // smaller or negative range.
        return RANGE_BASE + RANGE_PER_LEVEL * (Math.max(1, level) - 1);
    }

    /**
     * The size factor is 0.5 plus half the larger of owner.m_20205_() and owner.m_20206_(), and a
     * null owner skips the scaling. For example, a larger value of 2.0 gives a factor of 1.5, so
     * the Lv10 range of 20 becomes 30.
     */
    public static double getRange(int level, Entity owner) {
        double baseRange = getRange(level);
        if (owner == null) return baseRange;
        double ownerSize = Math.max(owner.m_20205_(), owner.m_20206_()) / 2.0;
        double sizeFactor = 0.5 + ownerSize;
        return baseRange * sizeFactor;
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // 互斥检查：Perception 选择技能不能与 Detection 同时启用
        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            SkillInstance detection = spiderData.getSkillInstance("detection");

            // 如果尝试启用但 Detection 已经启用，拒绝操作
            if (active && detection != null && detection.isEnabled()) {
                // The instance may be null here, and the veto then only sends the warning.
                if (instance != null) {
                    instance.setEnabled(false);
                }
                if (player instanceof ServerPlayer sp) {
                    sp.m_5661_(
                            Component.m_237113_("§cCannot enable Reaction Perception while Detection is active!"),
                            true
                    );
                }
                return;
            }

            // 通知 PlayerSpiderData 更新其他 Perception 技能
            spiderData.onPerceptionSkillToggled(active);
        });
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            // The instance is fetched by its own id on every call, so the enabled flag cleared by
            // onToggle or by the MP check takes effect on the next tick.
            SkillInstance instance = spiderData.getSkillInstance("reaction_perception");

            if (instance == null || !instance.isEnabled()) {
                return;
            }

            if (player.m_9236_().f_46443_) {
                return;
            }

            // 每秒消耗 1 MP
            if (player.m_9236_().m_46467_() % 20 == 0) {
                // If consumeMP(1) fails, the skill switches itself off without a message and no
                // experience is added for that second.
                if (!spiderData.consumeMP(1)) {
                    instance.setEnabled(false);
                    return;
                }

                // 经验获取
                float baseGain = getBaseGain();

                // Ruler of Sloth 头衔：+10%
                if (spiderData.hasTitle("Ruler of Sloth")) {
                    baseGain *= 1.1f;
                }

                // The same falling curve as the sibling skills. Lv1 gives 3 / 1.1 ≈ 2.73, which
                // truncates to 2, and Lv10 gives 1.5, which truncates to 1. With the title, Lv10
                // reaches 1.65, which still truncates to 1.
                float levelFactor = 1.0f / (1.0f + level * 0.1f);
                instance.addExperience((int)(baseGain * levelFactor), player);
            }
        });
    }

    /**
     * No cooldown and no per-use MP; the cost is the per-second drain in onTick.
     */
    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public int getMpCost() {
        return 0;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public float getBaseGain() {
        return 3f;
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
        return 1.5f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public String getDescription() {
        return "When flesh receives a wound, when steel meets its mark, when fury takes root in a creature's heart — all leave ripples in the ethereal realm. This sense reveals those who writhe in pain, those knocked aside by force, and those whose focus turns toward violence, burning violet to your awakened eye.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Entities in reactive state glow purple through walls",
                "  • Reacts to: hurtTime > 0, velocity changes, targeting, state changes",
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
}
