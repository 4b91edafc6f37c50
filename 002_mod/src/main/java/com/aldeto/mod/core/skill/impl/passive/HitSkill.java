package com.aldeto.mod.core.skill.impl.passive;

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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * Hit — passive melee accuracy skill.
 *
 * <b>Skill stats:</b>
 * <ul>
 *   <li>Cooldown:  0.</li>
 *   <li>Base IP cost: 150.</li>
 * </ul>
 *
 * <b>Crit chance:</b> +2% per skill level; critical hits deal 1.5x damage.
 *
 * <b>EXP:</b> awarded from melee damage dealt via {@link #awardDamageExp}.
 *
 * <b>Derivation:</b> at level 10, Probability Correction is granted.
 */
public class HitSkill extends Skill {

    // ── Constants ────────────────────────────────────────────────────────

    /** Additional crit chance granted per Hit level. */
    public static final float CRIT_CHANCE_PER_LEVEL = 0.02f;

    /** Damage multiplier applied on a critical hit (150% of the original). */
    public static final float CRIT_DAMAGE_MULTIPLIER = 1.5f;

    public HitSkill() {
        super(
            "hit",
            "Hit",
            new ResourceLocation("aldeto", "textures/gui/skills/hit.png"),
            SkillType.PASSIVE,
            false,
            "Passive"
        );
    }

    // ── Skill hooks ──────────────────────────────────────────────────────

    /**
     * Periodic tick callback — checks for Probability Correction derivation.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance inst = data.getSkillInstance("hit");
            if (inst == null || !inst.isEnabled()) return;

            // Probability Correction derivation at Lv10
            if (level >= 10 && !data.hasSkill("probability_correction")
                    && !data.hasSkill("probability_super_correction")) {
                // Owning either Probability Correction skill blocks derivation, so a player who
                // already has the super variant is not given the base one. These checks are also
                // what stop the derivation repeating on later ticks.
                deriveSkill(player, data);
            }
        });
    }

    /**
     * Directly adds and enables Probability Correction, then notifies the player.
     */
    private void deriveSkill(Player player, PlayerSpiderData data) {
        // The skill is added at level 1 and enabled straight away. The null check covers
        // getSkillInstance returning nothing right after the add.
        data.addSkill("probability_correction", 1);
        SkillInstance newSkill = data.getSkillInstance("probability_correction");
        if (newSkill != null) {
            newSkill.setEnabled(true);
        }
        sendDeriveNotification(player);
    }

    /**
     * Sends the acquisition message framed by dark gray strikethrough
     * separators, plays the level-up sound and marks the data dirty.
     */
    private void sendDeriveNotification(Player player) {
        // A player that is not a ServerPlayer gets no message and no sound. It also skips
        // markDirty, which only happens at the end of this method.
        if (!(player instanceof ServerPlayer sp)) return;

        // Line 1: dark gray strikethrough separator
        Component separator = Component.m_237113_("----------------------------------------")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
        // The same separator component is sent both above and below the message.
        sp.m_213846_(separator);

        // Line 2: <Condition satisfied. Skill [Probability Correction] has been acquired.>
        Component msg = Component.m_237113_("<Condition satisfied. Skill [")
                .m_7220_(Component.m_237113_("Probability Correction").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("] has been acquired.>"))
                .m_130940_(ChatFormatting.WHITE);
        sp.m_213846_(msg);

        // Line 3: dark gray strikethrough separator
        sp.m_213846_(separator);

        // Sound
        sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0f, 1.0f);

        SpiderCapability.markDirty(sp);
    }

    // ── Static utilities ─────────────────────────────────────────────────

    /**
     * Computes the critical-hit chance for a given Hit level.
     *
     * <pre>
     *   Lv 1  →  2 %
     *   Lv 5  → 10 %
     *   Lv 10 → 20 %
     * </pre>
     *
     * @param level Current Hit level.
     * @return Critical hit probability.
     */
    public static float getCritChance(int level) {
        // There is no clamp. Level 0 gives 0, level 50 reaches 1.0, and higher levels give values
        // above 1.
        return CRIT_CHANCE_PER_LEVEL * level;
    }

    /**
     * Awards Hit EXP after an effective player attack.
     *
     * <p>EXP = clamp(round(damage / 10 / levelPenalty), 1, 50)
     */
    public static void awardDamageExp(PlayerSpiderData data, SkillInstance inst, float damage) {
        // A null or disabled instance earns nothing. The data argument is used only to get the
        // player.
        if (inst == null || !inst.isEnabled()) return;
        // Linear penalty: +12% per level above 1.
        float levelPenalty = 1.0f + (inst.getLevel() - 1) * 0.12f;
        // The penalty is 1.0 at level 1 and 2.08 at level 10. For example, 35 damage at level 1
        // gives round(3.5) = 4, and 30 damage at level 6 (penalty 1.6) gives round(1.875) = 2.
        int baseExp = Math.round(damage / 10.0f / levelPenalty);
        // Every call past the guard earns at least 1 EXP, even at 0 damage. One call never earns
        // more than 50: 1000 damage at level 1 gives 100, which is clamped to 50.
        inst.addExperience(Math.min(50, Math.max(1, baseExp)), data.getPlayer());
    }

    // ── Framework values ─────────────────────────────────────────────────

    @Override public int   getCooldown(int level) { return 0; }
    @Override public float getBaseGain()          { return 2.0f; }

    @Override
    public int getBaseCost()      { return 150; }

    // ── UI text ──────────────────────────────────────────────────────────

    @Override
    public String getDescription() {
        return "Your strikes grow more precise with every encounter." +
               " The rhythm of battle seeps into your muscles, teaching you where to aim and when to commit." +
               " Each blow sharpens your instincts, increasing the likelihood of finding a critical opening.";
    }

    @Override public float getBaseExp() { return 36.0f; }
    @Override public float getGrowthRate() { return 1.65f; }
    @Override public float getDifficultyModifier() { return 0.6f; }
    @Override public float getTypeModifier() { return 1.0f; }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Naturally learned through combat:",
            "Perform 100 melee attacks"
        );
    }

    @Override
    public List<String> getBehavior() {
        // These lines are literal text, not computed. They must be kept in step with
        // CRIT_CHANCE_PER_LEVEL, CRIT_DAMAGE_MULTIPLIER and the cap in awardDamageExp.
        return List.of(
            "Passive Effect: +2% critical hit chance per level",
            "  Lv1 = 2% crit chance, Lv10 = 20% crit chance",
            "",
            "Critical hits deal 1.5x damage",
            "",
            "Derives Probability Correction at Lv10",
            "",
            "EXP Sources:",
            "  • Deal melee damage: round(damage / 10 / levelPenalty), capped at 50"
        );
    }

    @Override
    public List<String> getEvolutionChain() { return List.of(); }
}
