package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.UniqueSkillOwnershipData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Dignity - Passive.
 *
 * Boosts all skill EXP gains by 15% to 30% depending on skill level.
 * Boosts player EXP gains by 15% to 30% depending on skill level.
 *
 * EXP sources:
 * - Same as Desire: defeating enemies without stealth/surprise attacks
 * - Same threat level: 1 EXP
 * - 2x threat level: 10 EXP
 * - Stronger enemies grant exponentially more EXP
 *
 * Restriction: Does not apply if used stealth skills (Stealth, Camouflage, Concealment) in the fight.
 *
 * Evolves into Pride at LV.10 with 100% EXP.
 */
public class DignitySkill extends Skill {

    public DignitySkill() {
        super(
            "dignity",
            "Dignity",
            new ResourceLocation("aldeto", "textures/gui/skills/dignity.png"),
            SkillType.PASSIVE,
            true,
            "Other"
        );
    }

    /**
     * Get the player's Dignity skill level.
     */
    public static int getDignityLevel(Player player) {
        // Returns the level whether or not Dignity is enabled, and 0 when the player, data or
        // skill is absent.
        if (player == null) return 0;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 0;
        SkillInstance instance = data.getSkillInstance("dignity");
        return instance != null ? instance.getLevel() : 0;
    }

    /**
     * Get the Dignity skill EXP multiplier for the player.
     * Returns 1.15 + (level * 0.015) if Dignity is enabled, otherwise 1.0.
     * Ranges from 1.165 (LV.1) to 1.30 (LV.10).
     */
    public static float getSkillExpMultiplier(Player player) {
        // A disabled skill gives 1.0, so enabling it jumps straight to at least 1.165. Uses the
        // same formula as getPlayerExpMultiplier; getBehavior lists both as 15% to 30%.
        if (player == null) return 1.0f;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 1.0f;
        SkillInstance instance = data.getSkillInstance("dignity");
        if (instance != null && instance.isEnabled()) {
            return 1.15f + (instance.getLevel() * 0.015f);
        }
        return 1.0f;
    }

    /**
     * Get the Dignity player EXP multiplier for the player.
     * Returns 1.15 + (level * 0.015) if Dignity is enabled, otherwise 1.0.
     * Ranges from 1.165 (LV.1) to 1.30 (LV.10).
     */
    public static float getPlayerExpMultiplier(Player player) {
        // Same formula as getSkillExpMultiplier; changing one without the other makes the two
        // boosts diverge.
        if (player == null) return 1.0f;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 1.0f;
        SkillInstance instance = data.getSkillInstance("dignity");
        if (instance != null && instance.isEnabled()) {
            return 1.15f + (instance.getLevel() * 0.015f);
        }
        return 1.0f;
    }

    /**
     * Check if the player has the Dignity skill.
     */
    public static boolean hasDignity(Player player) {
        // Also true for a disabled Dignity, since only the level is checked.
        return getDignityLevel(player) > 0;
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("pride");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Returns early when f_46443_ is set. While max level, full EXP and canEvolve() hold, this
        // retries every tick.
        if (player.m_9236_().f_46443_) return;

        var data = SpiderCapability.get(player);
        if (data != null) {
            var instance = data.getSkillInstance(getId());
            if (instance != null && instance.isMaxLevel() &&
                instance.getExperience() >= instance.getRequiredExperience() &&
                canEvolve()) {
                evolveToPride(player, data, instance);
            }
        }
    }

    private void evolveToPride(Player player, PlayerSpiderData data,
                                SkillInstance oldInstance) {
        // Pride is unique — check true_unique rule before evolving
        if (player instanceof ServerPlayer serverPlayer) {
            // The ownership check runs before anything changes. A blocked evolution leaves Dignity
            // at max level and is checked again on the next tick. A player that is not a
            // ServerPlayer skips the check entirely.
            boolean trueUnique = serverPlayer.m_9236_().m_46469_()
                    .m_46207_(ModGameRules.TRUE_UNIQUE);

            if (trueUnique) {
                var ownershipData = UniqueSkillOwnershipData.get(
                        serverPlayer.m_20194_());
                if (ownershipData.ensureAndCheckOwnedByAnother(serverPlayer.m_20194_(),
                        "pride", serverPlayer.m_20148_())) {
                    return;
                }
            }
        }

        // The skill swap happens only after the ownership check passes, and pride is claimed only
        // after it has been added.
        boolean wasEnabled = oldInstance.isEnabled();

        data.removeSkill(getId());
        data.addSkill("pride", 1);

        SkillInstance newInstance = data.getSkillInstance("pride");
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // Claim ownership if true_unique is enabled
        if (player instanceof ServerPlayer serverPlayer) {
            // Reads the game rule again, since the earlier trueUnique is scoped to its own block.
            boolean trueUnique = serverPlayer.m_9236_().m_46469_()
                    .m_46207_(ModGameRules.TRUE_UNIQUE);
            if (trueUnique) {
                UniqueSkillOwnershipData.get(serverPlayer.m_20194_())
                        .claimForPlayer("pride", serverPlayer.m_20148_());
            }
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // The old id is dropped from capability sync before the message and markDirty.
            PlayerEventHandler.removeSkillFromCapability(serverPlayer, getId());

            var separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            var title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);
            var change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Dignity: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Pride: LV. 1]").m_130940_(ChatFormatting.GREEN));

            // The message hardcodes LV. 10 to match getMaxLevel.
            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(title);
            serverPlayer.m_213846_(change);
            serverPlayer.m_213846_(separator);

            SpiderCapability.markDirty(serverPlayer);
        }
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public float getBaseGain() {
        return 1.0f;
    }

    @Override
    public float getBaseExp() {
        return 30.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.5f;
    }

    @Override
    public float getDifficultyModifier() {
        return 0.9f;
    }

    @Override
    public String getDescription() {
        return "A refined hunger for strength. Boosts all skill and player EXP gain, scaling with level. The mark of one who has transcended mere desire.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: Boosts all skill EXP gain by 15% to 30% (scales with level)",
            "Passive Effect: Boosts player EXP gain by 15% to 30% (scales with level)",
            "",
            "EXP Gain: Defeat enemies without using stealth skills",
            "  • Same threat level as you: 1 EXP",
            "  • 2x your threat level: 10 EXP",
            "  • Stronger enemies grant exponentially more EXP",
            "",
            "Restriction: Does not apply if you use Stealth,",
            "Camouflage, or Concealment skills in the fight"
        );
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Evolve from Desire at max level",
            "Cannot be learned through combat or purchase"
        );
    }
}
