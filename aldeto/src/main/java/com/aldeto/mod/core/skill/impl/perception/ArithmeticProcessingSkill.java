/*
 * Passive toggleable skill that charges 1 MP every 20th game tick while its stored instance is
 * enabled and grants experience that shrinks with level. It switches itself off when MP runs out.
 * Once the skill is at max level with full experience and evolution is allowed, evolve replaces it
 * with high_speed_processing at level 1, keeps the enabled state, removes the old skill from the
 * capability and announces the change in chat. getReductionTicks is a static formula for other
 * code to read; nothing here applies it.
 */
package com.aldeto.mod.core.skill.impl.perception;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class ArithmeticProcessingSkill extends Skill {
    /**
     * Used both as the ID of the skill granted on evolution and in the guard that stops a second
     * evolution once it is owned.
     */
    private static final String NEXT_TIER_ID = "high_speed_processing";
    public ArithmeticProcessingSkill() {
        super("arithmetic_processing", "Arithmetic Processing",
                new ResourceLocation("aldeto", "textures/gui/skills/arithmetic_processing.png"),
                SkillType.PASSIVE, true, "Perception");
    }
    /**
     * Levels below 1 clamp to 1, giving a floor of 2 ticks, and each level adds 4. Level 5 gives 2
     * + 4 × 4 = 18 ticks, and level 10 gives 38.
     */
    public static int getReductionTicks(int level) {
        return 2 + (Math.max(1, level) - 1) * 4;

    }
    @Override
    public void onTick(Player player, int level, int mode) {
        // Returns at once when the level's f_46443_ flag is set. The MP charge, experience and
        // evolution below run only when it is clear.
        if (player.m_9236_().f_46443_) {
            return;
        }
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance inst = data.getSkillInstance(getId());
            if (inst == null || !inst.isEnabled()){
                return;
            }
            if (player.m_9236_().m_46467_() % 20 == 0) {
                // When MP cannot be paid, the skill is disabled and the lambda returns before the
                // experience grant and the evolution check.
                if (!data.consumeMP(1)) {
                    inst.setEnabled(false);
                    return ;
                }
                float EXP = getBaseGain();
                // The result is truncated to an int. Level 1 gives 3 / 1.1 ≈ 2.73, so 2. Level 5
                // gives 3 / 1.5 = 2. Level 10 gives 3 / 2 = 1.5, so 1.
                float multiplier = 1.0f / (1.0f + level * 0.1f);
                inst.addExperience((int) (EXP * multiplier), player);
            }
            // Checked on every tick, not only every 20th. It uses the level argument rather than
            // inst.getLevel(). The hasSkill test keeps it from firing again once the next tier
            // exists.
            if (level >= getMaxLevel() && inst.getExperience() >= inst.getRequiredExperience() && inst.canSkillEvolve() && !data.hasSkill(NEXT_TIER_ID)) {
                evolve(player, data, inst);
            }
        });
    }
    private void evolve(Player player, PlayerSpiderData data, SkillInstance old) {
        // The enabled state is captured before removeSkill, because the old instance no longer
        // belongs to the data afterwards.
        boolean wasEnabled = old.isEnabled();
        data.removeSkill(getId());
        data.addSkill(NEXT_TIER_ID, 1);
        SkillInstance nextInst = data.getSkillInstance(NEXT_TIER_ID);
        if (nextInst != null) {
            nextInst.setEnabled(wasEnabled);
        }
        if (player instanceof ServerPlayer sp) {
            // Only for server players, the skill is also removed through PlayerEventHandler and
            // the chat lines are sent. old.getLevel() still reads the removed instance's level for
            // the message.
            PlayerEventHandler.removeSkillFromCapability(sp, getId());
            String oldSkillName = SkillManager.getDisplayName(getId()).toUpperCase();
            String newSkillName = SkillManager.getDisplayName(NEXT_TIER_ID).toUpperCase();
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH});
            sp.m_213846_(separator);
            sp.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN));
            Component notificationLine = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_(oldSkillName + ": LV. " + old.getLevel())
                            .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[" + newSkillName + ": LV. 1]")
                            .m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(notificationLine);
            sp.m_213846_(separator);
            SpiderCapability.markDirty(sp);
        }
    }
    @Override
    public int getCooldown(int level) {
        return 0;
    }
    @Override
    public float getBaseGain() {
        return 3.0F;
    }
    @Override
    public int getBaseCost() {
        return 100;
    }
    @Override
    public int getMpCost() {
        return 0;
    }
    @Override
    public String getDescription() {
        return "Your mind develops the ability to perform complex magical calculations at speed. While active, the time required to cast magic spells is reduced by a flat amount based on your processing level.";
    }
    @Override
    public float getBaseExp() {
        return 40.0F;
    }
    @Override
    public float getGrowthRate() {
        return 1.3F;
    }
    @Override
    public float getDifficultyModifier() {
        return 1.5F;
    }
    @Override
    public float getTypeModifier() {
        return 1.1F;
    }
    @Override
    public List<String> getEvolutionChain() {
        return List.of("high_speed_processing");
    }
    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Reduces magic skill casting time while active",
                "  • Flat reduction: 2 + (level - 1) × 4 ticks",
                "  • Lv1: 2 ticks (0.1s), Lv5: 18 ticks (0.9s), Lv10: 38 ticks (1.9s)",
                "  • Only affects skills with 'magic' in their category",
                "  • Floor: 2 ticks (0.1 seconds)",
                "  • MP Cost: 1 per second while active",
                "",
                "EXP Sources: Tick-based while active",
                "  • baseGain = 3",
                "  • levelFactor = 1 / (1 + level × 0.1)",
                "  • EXP per second = baseGain × levelFactor",
                "",
                "Evolution: At Lv10 with full EXP, auto-evolves to High-Speed Processing"
        );
    }
}
