/*
 * Defines the tier 1 MP cost reduction skill. A fixed level table gives the reduction fraction,
 * and once per second onTick turns reduction events recorded in PlayerSpiderData into EXP. On that
 * same tick it checks for a max-level instance with a full bar and, if canSkillEvolve allows,
 * evolveToMinimized replaces it with mp_minimized_consumption at level 1.
 * MpMinimizedConsumptionSkill reads the same event counter through consumeMpReductionEvents, using
 * a larger base gain.
 */
package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * MP Lessened Consumption skill (Starter - Tier 1).
 * Stat & Ability tab.
 * Reduces MP cost: 5%~35% (Lv1 ~ Lv10, starting from Lv1).
 * Can be naturally learned.
 * Evolves into MP Minimized Consumption (Tier 2).
 */
public class MpLessenedConsumptionSkill extends Skill {

    public MpLessenedConsumptionSkill() {
        super("mp_lessened_consumption", "MP Lessened Consumption",
                new ResourceLocation("aldeto", "textures/gui/skills/mp_lessened_consumption.png"),
                SkillType.PASSIVE, true,
                "Stat & Ability");
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        // This is text only; nothing in this class counts MP depletions or grants the skill.
        return List.of(
                "Naturally learned when MP is depleted:",
                "Deplete MP to 10% or below 15 times"
        );
    }

    @Override
    public void onTick(Player player, int skillLevel, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("mp_lessened_consumption");
            if (instance == null || !instance.isEnabled()) return;

            // MP-derived EXP: per second (every 20 ticks)
            if (player.f_19797_ % 20 != 0) return;

            // Consume MP reduction event count recorded during spell casting
            int events = data.consumeMpReductionEvents();
            if (events > 0) {
                float baseGain = getBaseGain();
                float levelFactor = 1.0f / (1.0f + skillLevel * 0.15f);
                // Events above 5 add nothing, and the cast truncates. At level 1 the factor is 1 /
                // 1.15 = 0.87, so 3 events give 2 * 0.87 * 3 = 5.2, which is 5 EXP. At level 10
                // the factor is 0.4, so 5 events give 4 and a single event gives 0.8, which is
                // none.
                int exp = (int) (baseGain * levelFactor * Math.min(events, 5)); // max 5 per second
                instance.addExperience(exp, player);
            }

            // Evolution check: Lv10 + enabled + EXP full → evolve to MP Minimized Consumption
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                // Because the modulo return above comes first, evolution is only checked on the
                // once-per-second tick, not on every tick as in MonkSkill.
                if (!instance.canSkillEvolve()) return;
                evolveToMinimized(player, data, instance);
            }
        });
    }

    /**
     * Replace MP Lessened Consumption with MP Minimized Consumption at level 1,
     * keeping the enabled state.
     */
    private void evolveToMinimized(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        String oldSkillId = "mp_lessened_consumption";
        String newSkillId = "mp_minimized_consumption";

        // Captured before removeSkill discards the old instance; it is always true here because
        // onTick returns early for disabled instances.
        boolean wasEnabled = oldInstance.isEnabled();

        data.removeSkill(oldSkillId);
        // The new skill always starts at level 1; no EXP or level is carried over.
        data.addSkill(newSkillId, 1);

        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        // If addSkill produced no instance, the enabled flag is not copied, and the messages below
        // are still sent.
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        if (player instanceof ServerPlayer sp) {
            // The separator is built once and sent both before the title and change lines and
            // after them.
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("MP Lessened Consumption: LV. 10")
                            .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[MP Minimized Consumption: LV. 1]")
                            .m_130940_(ChatFormatting.GREEN));

            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            // Only a ServerPlayer gets the dirty mark after the swap.
            SpiderCapability.markDirty(sp);
        }
    }

    /**
     * Get MP cost reduction percentage for the given skill level.
     * Lv1=5%, Lv2=8%, Lv3=11%, Lv4=14%, Lv5=17%, Lv6=20%, Lv7=23%, Lv8=26%, Lv9=30%, Lv10=35%
     */
    public static float getReductionPercent(int skillLevel) {
        // Levels 1 to 8 step by 3 points, 8 to 9 by 4 and 9 to 10 by 5. The default arm covers 10
        // and any level outside 1 to 9, so level 0 or 11 yields 0.35.
        return switch (skillLevel) {
            case 1 -> 0.05f;
            case 2 -> 0.08f;
            case 3 -> 0.11f;
            case 4 -> 0.14f;
            case 5 -> 0.17f;
            case 6 -> 0.20f;
            case 7 -> 0.23f;
            case 8 -> 0.26f;
            case 9 -> 0.30f;
            default -> 0.35f;
        };
    }

    @Override
    public int getCooldown(int skillLevel) { return 0; }

    @Override
    public float getBaseGain() { return 2.0f; }

    @Override
    public int getBaseCost() { return 200; }

    @Override
    public String getDescription() {
        return "You learn to weave spells with surgical precision, wasting not a single drop of magical essence. " +
               "Each incantation costs less as your mastery over efficiency deepens.";
    }

    // ==================== EXP Parameters ====================

    @Override
    public float getBaseExp() { return 60.0f; }

    @Override
    public float getGrowthRate() { return 1.40f; }

    @Override
    public float getDifficultyModifier() { return 1.05f; }

    @Override
    public float getTypeModifier() { return 1.10f; }

    // ==================== Evolution ====================

    @Override
    public List<String> getEvolutionChain() {
        return List.of("mp_minimized_consumption", "height_of_occultism");
    }

    @Override
    public List<String> getBehavior() {
        // This text restates the reduction table and the EXP formula above, so keep it in step
        // when either changes.
        return List.of(
            "Passive Effect: MP cost reduction (Tier 1)",
            "  \u2022 Reduction: 5% at Lv1, up to 35% at Lv10",
            "",
            "Reduction by Level:",
            "  \u2022 Lv1=5%, Lv2=8%, Lv3=11%, Lv4=14%, Lv5=17%,",
            "  \u2022 Lv6=20%, Lv7=23%, Lv8=26%, Lv9=30%, Lv10=35%",
            "",
            "EXP Sources:",
            "  \u2022 Use skills that consume MP (reduced cost events)",
            "",
            "EXP Formula: 2 \u00d7 levelFactor \u00d7 events, capped at 5 per second",
            "  \u2022 levelFactor = 1 / (1 + level \u00d7 0.15)",
            "  \u2022 Level scaling: Lv1=100%, Lv5=77%, Lv10=40%"
        );
    }
}
