/*
 * Implements a three-tier passive skill chain in one class, with the tier field selecting the
 * values each tier uses. getActiveDragonScalesBonus reports a flat bonus from the highest enabled
 * tier the player holds, so tier 3 wins over 2 and 2 wins over 1. While enabled, onTick charges MP
 * and grants experience once a second on the server. When a skill is at its level cap, has filled
 * its experience bar and may evolve, it replaces itself with the next tier at level 1, keeps its
 * enabled state and announces the change in chat.
 */
package com.aldeto.mod.core.skill.impl.passive;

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

public class DragonScalesSkill extends Skill {

    /**
     * Tiers 2 and 3 pick their own values in each switch; in the description and experience
     * switches any other value falls back to tier-1 values.
     */
    private final int tier;

    private final double baseBonus;

    private final double bonusPerLevel;

    /**
     * Per-instance cap returned by getMaxLevel, which also gates evolution in onTick.
     */
    private final int maxLevel;

    public static final String T1_ID = "dragon_scales";
    public static final String T2_ID = "imperial_scales";
    public static final String T3_ID = "divine_scales";

    public DragonScalesSkill(int tier, String id, String name,
                             double baseBonus, double bonusPerLevel, int maxLevel,
                             boolean canEvolve) {
        super(
                id,
                name,
                new ResourceLocation("aldeto", "textures/gui/skills/" + id + ".png"),
                SkillType.PASSIVE,
                canEvolve,
                "Passive"
        );
        this.tier = tier;
        this.baseBonus = baseBonus;
        this.bonusPerLevel = bonusPerLevel;
        this.maxLevel = maxLevel;
    }

    /**
     * The bonus grows linearly from a tier base, and levels below 1 count as 1: tier 1 at level 5
     * gives 10 + 10 * 4 = 50, tier 2 at level 3 gives 300, tier 3 at level 1 gives 1000.
     */
    public static double getBonus(int tier, int level) {
        return switch (tier) {
            case 2 -> 100.0 + 100.0 * (Math.max(1, level) - 1);
            case 3 -> 1000.0 + 1000.0 * (Math.max(1, level) - 1);

            default -> 10.0 + 10.0 * (Math.max(1, level) - 1);
        };
    }

    /**
     * Checks tiers from highest to lowest and returns the first enabled one's bonus, truncated to
     * int. A disabled higher tier is passed over rather than blocking lower ones, and the result
     * is 0 for a null player, missing data or no enabled tier.
     */
    public static int getActiveDragonScalesBonus(Player player) {
        if (player == null) return 0;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 0;

        SkillInstance t3 = data.getSkillInstance(T3_ID);
        if (t3 != null && t3.isEnabled()) {
            return (int) getBonus(3, t3.getLevel());
        }

        SkillInstance t2 = data.getSkillInstance(T2_ID);
        if (t2 != null && t2.isEnabled()) {
            return (int) getBonus(2, t2.getLevel());
        }

        SkillInstance t1 = data.getSkillInstance(T1_ID);
        if (t1 != null && t1.isEnabled()) {
            return (int) getBonus(1, t1.getLevel());
        }

        return 0;
    }

    /**
     * Any enabled tier yields at least 10, so this is true exactly when some tier is enabled.
     */
    public static boolean isAnyDragonScalesActive(Player player) {
        return getActiveDragonScalesBonus(player) > 0;
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // Looks up the instance by its own id, so each tier only ticks while that tier's skill
            // is enabled.
            SkillInstance instance = data.getSkillInstance(getId());
            if (instance == null || !instance.isEnabled()) return;

            if (!player.m_9236_().f_46443_) {

                if (player.m_9236_().m_46467_() % 20 == 0) {

                    // Each second the MP cost equals the level, e.g. 4 MP at level 4. Failing to
                    // pay disables the skill and also skips the evolution check for that tick.
                    int mpCost = level;
                    if (!data.consumeMP(mpCost)) {
                        instance.setEnabled(false);
                        return;
                    }

                    float baseGain = getBaseGain();
                    float levelFactor = 1.0f / (1.0f + level * 0.1f);
                    instance.addExperience((int)(baseGain * levelFactor), player);
                }

                // Evolution needs all three: the level at this tier's cap, experience at or past
                // the requirement, and the instance's own permission to evolve.
                if (level >= getMaxLevel() &&
                        instance.getExperience() >= instance.getRequiredExperience() &&
                        instance.canSkillEvolve()) {

                    String nextTierId = switch (this.tier) {
                        case 1 -> T2_ID;
                        case 2 -> T3_ID;
                        default -> null;
                    };

                    // Tier 3 has no successor, and a player who already owns the next tier keeps
                    // the current skill unchanged.
                    if (nextTierId != null && !data.hasSkill(nextTierId)) {

                        String oldSkillId = getId();
                        // Read before removeSkill, so the new tier inherits the old one's enabled
                        // state.
                        boolean wasEnabled = instance.isEnabled();

                        data.removeSkill(oldSkillId);
                        // The new tier always starts at level 1, whatever level the old tier
                        // reached.
                        data.addSkill(nextTierId, 1);

                        SkillInstance nextInst = data.getSkillInstance(nextTierId);
                        if (nextInst != null) {
                            nextInst.setEnabled(wasEnabled);
                        }

                        // Only a ServerPlayer also gets the PlayerEventHandler removal, the
                        // four-line chat notice and the dirty mark; any other player gets only the
                        // data swap.
                        if (player instanceof ServerPlayer sp) {

                            PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);

                            String oldName = SkillManager.getDisplayName(oldSkillId).toUpperCase();
                            String newName = SkillManager.getDisplayName(nextTierId).toUpperCase();

                            Component separator = Component.m_237113_("----------------------------------------")
                                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

                            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                                    .m_130940_(ChatFormatting.GREEN);

                            // Shows the upper-cased old name and level in yellow and the new name
                            // at LV. 1 in green.
                            Component change = Component.m_237113_("SKILL [")
                                    .m_7220_(Component.m_237113_(oldName + ": LV. " + level).m_130940_(ChatFormatting.YELLOW))
                                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                                    .m_7220_(Component.m_237113_("[" + newName + ": LV. 1]").m_130940_(ChatFormatting.GREEN));

                            sp.m_213846_(separator);
                            sp.m_213846_(title);
                            sp.m_213846_(change);
                            sp.m_213846_(separator);

                            // Flags the spider data as changed once the tiers have been swapped.
                            SpiderCapability.markDirty(sp);
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public float getBaseGain() {
        return 3.0f;
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public int getMpCost() {
        return 0;
    }

    @Override
    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public String getDescription() {
        return switch (tier) {
            case 2 -> "The scales of emperors — forged in the fires of ancient wyrms, each layer adds another barrier against harm. Where once a blade could find purchase, now it slides across imperial protection. At its apex, you stand as immovable as a mountain.";
            case 3 -> "Shed the mortal shell entirely — crystalline scales harder than diamond emerge, each one a fortress unto itself. Your body becomes a living bastion, immovable and resolute against any assault that dares to reach you. At its peak, you could Weather a dragon's fury without flinching.";
            default -> "The first shedding reveals draconic potential — scales harder than mortal steel begin to form. Each layer hardens your flesh against blow and spell alike, until enemies find their weapons failing against your growing hide. Master this, and greater transformations await.";
        };
    }

    @Override
    public float getBaseExp() {
        // Base experience, growth rate and difficulty all rise with tier, and tier 3 doubles both
        // growth and difficulty.
        return switch (tier) {
            case 2 -> 60.0f;
            case 3 -> 150.0f;
            default -> 40.0f;
        };
    }

    @Override
    public float getGrowthRate() {
        return switch (tier) {
            case 2 -> 1.35f;
            case 3 -> 2.0f;
            default -> 1.3f;
        };
    }

    @Override
    public float getDifficultyModifier() {
        return switch (tier) {
            case 2 -> 1.3f;
            case 3 -> 2.0f;
            default -> 1.2f;
        };
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public List<String> getEvolutionChain() {
        return switch (tier) {
            case 2 -> List.of(T3_ID);
            case 3 -> List.of();
            default -> List.of(T2_ID, T3_ID);
        };
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of();
    }
}
