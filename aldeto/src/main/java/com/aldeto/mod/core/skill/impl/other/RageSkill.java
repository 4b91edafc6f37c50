/*
 * Implements the toggleable "rage" skill and its evolution into "wrath". completeExecution flips
 * the state according to data.isRageActive, while onToggle follows the flag it is given. Both
 * route into activateRage or deactivateRage, which set the instance's enabled flag, apply or
 * remove the Madness effect, mark the capability dirty for server players and show an action-bar
 * message. Static formulas map the skill level to a boost percent, a cap value and a Madness
 * level. onTick evolves a max-level, full-experience Rage into Wrath, honouring TRUE_UNIQUE
 * ownership when that gamerule is on and granting or raising "taboo".
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.effect.MadnessStatCalculator;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.UniqueSkillOwnershipData;
import com.aldeto.mod.data.EffectRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

/**
 * Active toggle skill - evolved form of Anger.
 *
 * Effects:
 * - Active: +50% to +100% ALL stats (Attack, Defense, Magic, Resistance, Speed)
 * - Severe Madness status effect while active (Level 5-8 based on skill level)
 * - Stat boost formula: 50 + (level - 1) × 5 capped at 100%
 * - Cap formula: 1000 + (level × 900) max 10000
 * - Max level: 10
 *
 * Evolution:
 * - Anger → Rage
 * - Rage max level → Wrath
 */
public class RageSkill extends Skill {

    /**
     * The icon reuses the anger.png texture rather than a rage-specific file.
     */
    public RageSkill() {
        super(
                "rage",
                "Rage",
                new ResourceLocation("aldeto", "textures/gui/skills/anger.png"),
                SkillType.ACTIVE,
                true,
                "Other"
        );
    }

    @Override public int getMaxLevel() { return 10; }
    @Override public int getBaseCost() { return -1; } // Evolution-only skill

    @Override
    public String getDescription() {
        return "Evolved form of Anger. Massively boosts ALL stats while inflicting severe Madness.";
    }

    /**
     * No cooldown - toggleable ability.
     */
    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override public float getBaseGain() { return 1.0f; }
    @Override public float getBaseExp() { return 30.0f; }
    @Override public float getGrowthRate() { return 1.5f; }
    @Override public float getDifficultyModifier() { return 0.9f; }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Returns false without changing anything when either argument is null or the player has
        // no capability data; otherwise it always returns true.
        if (player == null || instance == null) return false;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // The choice comes from the capability data's isRageActive, not from the instance's
        // enabled flag, so the two must stay in step.
        boolean currentlyActive = data.isRageActive(player);

        if (currentlyActive) {
            deactivateRage(player, data, instance);
        } else {
            activateRage(player, data, instance);
        }

        return true;
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        if (player == null) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        // onToggle may receive a null instance; activateRage then treats the level as 1 and
        // neither helper touches an enabled flag.
        if (active) {
            activateRage(player, data, instance);
        } else {
            deactivateRage(player, data, instance);
        }
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // The skill list may toggle Rage whenever an instance exists, with no other check.
        return instance != null;
    }

    private void activateRage(Player player, PlayerSpiderData data, SkillInstance instance) {
        // With no instance the level defaults to 1, giving a 50% boost, a 1900 cap and Madness
        // level 5.
        int level = (instance != null) ? instance.getLevel() : 1;
        int boostPercent = getStatBoostPercent(level);
        int capValue = getCapValue(level);
        int madnessLevel = getMadnessLevel(level);

        if (instance != null) {
            instance.setEnabled(true);
        }

        // Madness is applied after the enabled flag is set, so the skill counts as on even when
        // immunity or a negated amplifier means no effect is added.
        applyMadness(player, madnessLevel);

        // Mark capability dirty for client sync
        if (player instanceof ServerPlayer serverPlayer) {
            SpiderCapability.markDirty(serverPlayer);
        }

        // boostPercent and capValue are read here only to build the message text.
        player.m_5661_(
                Component.m_237113_("§4[Rage] §fALL stats boosted by " + boostPercent + "%! Cap: " + capValue)
                        .m_130940_(ChatFormatting.DARK_RED),
                true
        );
    }

    private void deactivateRage(Player player, PlayerSpiderData data, SkillInstance instance) {
        if (instance != null) {
            instance.setEnabled(false);
        }

        removeMadness(player);

        // Mark capability dirty for client sync
        if (player instanceof ServerPlayer serverPlayer) {
            SpiderCapability.markDirty(serverPlayer);
        }

        player.m_5661_(
                Component.m_237113_("§4[Rage] §fRage subsides...")
                        .m_130940_(ChatFormatting.GRAY),
                true
        );
    }

    /**
     * Formula: 50 + (level-1) x 5 capped at 100%.
     * Level 1: 50%, Level 2: 55%, Level 3: 60%, ..., Level 10: 95%
     */
    public static int getStatBoostPercent(int level) {
        // Level 1 gives 50 and level 10 gives 50 + 9 × 5 = 95, so the 100 ceiling only applies
        // from level 11 up; level 0 would give 45.
        return Math.min(100, 50 + (level - 1) * 5);
    }

    /**
     * Rage cap: 1000 + (level × 900), max at 10,000.
     * Level 10: 10,000
     */
    public static int getCapValue(int level) {
        // Level 1 gives 1000 + 900 = 1900 and level 10 gives 1000 + 9000 = 10000, exactly reaching
        // the ceiling.
        return Math.min(10000, 1000 + (level * 900));
    }

    /**
     * Formula: 5 + (skillLevel-1) capped at 8.
     * Level 1: 5, Level 2: 6, Level 3: 7, Level 4+: 8
     */
    public static int getMadnessLevel(int skillLevel) {
        // Level 1 gives 5 and level 3 gives 7; from level 4 on, 5 + 3 = 8 hits the ceiling.
        return Math.min(8, 5 + (skillLevel - 1));
    }

    /**
     * Applies Madness effect based on madness level.
     *
     * <p>Nothing is applied if the player is immune to Madness or the
     * effective amplifier comes out negative.</p>
     *
     * @param player      the player to apply madness to
     * @param madnessLevel the target madness level (5-8)
     */
    private static void applyMadness(Player player, int madnessLevel) {
        // A non-positive Madness level skips everything, including the immunity check.
        if (player == null || madnessLevel <= 0) return;

        // Check if player has Madness Immunity
        if (MadnessStatCalculator.isMadnessImmune(player)) {
            return; // Completely immune to Madness
        }

        // The level is converted to a zero-based amplifier before adjustment, so Madness level 5
        // is passed in as 4.
        int effectiveAmplifier = MadnessStatCalculator
                .getEffectiveMadnessAmplifier(player, madnessLevel - 1);

        if (effectiveAmplifier < 0) {
            return; // Effect negated
        }

        // Never lower an existing Madness level
        MobEffectInstance current = player.m_21124_(EffectRegistry.MADNESS.get());
        // The existing effect's amplifier is turned back into a one-based level, and no effect
        // counts as level 0.
        int currentLevel = (current != null) ? (current.m_19564_() + 1) : 0;

        // With an existing amplifier of 7 (level 8) and an effective amplifier of 4 (level 5),
        // newLevel stays 8, so the effect is re-added with amplifier 7 for 100 ticks.
        int newLevel = Math.max(currentLevel, effectiveAmplifier + 1);
        player.m_7292_(new MobEffectInstance(
                EffectRegistry.MADNESS.get(),
                100, // 5 seconds
                newLevel - 1,
                false,
                false
        ));
    }

    /**
     * Removes Madness effect from the player.
     *
     * @param player the player to remove the effect from.
     */
    public static void removeMadness(Player player) {
        if (player == null) return;
        // Removes the Madness effect whatever applied it; evolveToWrath uses this too.
        player.m_21195_(EffectRegistry.MADNESS.get());
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Evolution check
        if (player.m_9236_().f_46443_) return;

        // The lookup happens only after the f_46443_ guard, and missing data ends the tick.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance(getId());
        // Evolution needs max level (10) with experience at or above the requirement, then
        // canEvolve(). While these hold, every tick retries, including after an ownership refusal.
        if (instance != null && instance.isMaxLevel()) {
            if (instance.getExperience() >= instance.getRequiredExperience()) {
                if (canEvolve()) {
                    evolveToWrath(player, data, instance);
                }
            }
        }
    }

    private void evolveToWrath(Player player, PlayerSpiderData data, SkillInstance instance) {
        // ── True Unique Ownership lock (only when gamerule is enabled) ──
        if (player instanceof ServerPlayer sp) {
            // With TRUE_UNIQUE on, if another player already owns "wrath" according to
            // ensureAndCheckOwnedByAnother, the method returns before any change and Rage is kept.
            boolean trueUnique = sp.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE);
            if (trueUnique) {
                UniqueSkillOwnershipData ownershipData =
                        UniqueSkillOwnershipData.get(sp.m_20194_());
                if (ownershipData.ensureAndCheckOwnedByAnother(sp.m_20194_(), "wrath",
                        sp.m_20148_())) {
                    return;
                }
            }
        }

        boolean wasEnabled = instance.isEnabled();
        // Madness is cleared only if Rage was active, and this happens before the skill is
        // removed.
        boolean wasActive = data.isRageActive(player);
        if (wasActive) removeMadness(player);

        // Rage is removed before Wrath is added at level 1.
        data.removeSkill(getId());
        data.addSkill("wrath", 1);

        SkillInstance newInstance = data.getSkillInstance("wrath");
        if (newInstance != null) {
            // Wrath always starts disabled, whatever Rage's previous state.
            newInstance.setEnabled(false);
        }

        // ── Register the newly evolved Unique Skill in the ownership data ──
        if (player instanceof ServerPlayer sp) {
            boolean trueUnique = sp.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE);
            if (trueUnique) {
                // The claim is registered only after Wrath has been added, under the same gamerule
                // check as the earlier ownership test.
                UniqueSkillOwnershipData.get(sp.m_20194_()).claimForPlayer("wrath", sp.m_20148_());
            }
        }

        // Grant Taboo skill
        SkillInstance tabooInst = data.getSkillInstance("taboo");
        // Taboo is added at level 1 if missing; otherwise it gains one level with its experience
        // reset to 0, and at its max level it is left unchanged.
        if (tabooInst == null) {
            data.addSkill("taboo", 1);
        } else if (tabooInst.getLevel() < tabooInst.getMaxLevel()) {
            tabooInst.setLevel(tabooInst.getLevel() + 1);
            tabooInst.setExperience(0);
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // For server players, the rage id is also passed to
            // PlayerEventHandler.removeSkillFromCapability before the announcement.
            PlayerEventHandler.removeSkillFromCapability(serverPlayer, getId());

            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);

            MutableComponent change = Component.m_237113_("SKILL [");
            // LV. 10 is fixed text and matches getMaxLevel(), the only level at which onTick
            // evolves.
            change = change.m_7220_(Component.m_237113_("Rage: LV. 10").m_130940_(ChatFormatting.YELLOW));
            change = change.m_7220_(Component.m_237113_("] HAS EVOLVED INTO "));
            change = change.m_7220_(Component.m_237113_("[Wrath: LV. 1]").m_130940_(ChatFormatting.GREEN));


            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(title);
            serverPlayer.m_213846_(change);
            serverPlayer.m_213846_(separator);

            // Marked dirty last, after every capability change made during evolution.
            SpiderCapability.markDirty(serverPlayer);
        }
    }

    @Override
    public List<String> getEvolutionChain() {
        // Lists "wrath", the id that evolveToWrath adds.
        return List.of("wrath");
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Effect: +50%~100% ALL stat boost",
                "           + Severe Madness status (Level 5-8 based on skill level)",
                "",
                "Effect Details:",
                "  • Attack/Defense/Magic/Resistance/Speed boost: 50%+5% per level",
                "  • Cap value: 1000 + 900 per level (max 10000)",
                "  • Madness: Level 5-8, capped at level 8",
                "",
                "Activation: Toggle to activate/deactivate",
                "Duration: Indefinite while active, but Madness accumulates",
                "",
                "Note: Evolves into Wrath at max level with full EXP"
        );
    }
}
