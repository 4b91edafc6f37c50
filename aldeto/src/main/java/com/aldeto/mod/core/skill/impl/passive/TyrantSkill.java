/*
 * Runs a server-side fear aura once every 20 ticks of the player's own tick counter. Each pulse
 * collects nearby living entities that pass isValidTarget and gives each one Fear with an
 * amplifier derived from the skill level, unless it already has Fear at least that strong. The
 * same pulse also adds damped EXP. On every tick, not just on pulses, it checks whether the skill
 * is at max level with full experience and allowed to evolve. If so, it swaps itself for the first
 * id in getEvolutionChain at level 1, carries over the enabled flag and, for a ServerPlayer,
 * strips the old skill from the capability and posts a chat notice.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.effect.EffectHelper;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.impl.leadership.CooperationSkill;
import com.aldeto.mod.data.EffectRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Tyrant - Intimidation's evolution
 *
 * Passive Effect: Stronger Fear effect on enemies within 24-block radius
 * - Fear amplifier starts at 5 and scales to 10
 * - Formula: min(10, max(5, level + 4))
 * - Auto-evolves to Emperor at max level
 *
 * Upgrade Path: Intimidation -> Tyrant -> Emperor
 */
public class TyrantSkill extends Skill {

    // Evolution chain - only evolves to Emperor at level 10
    public static final String T1_ID = "intimidation";
    /**
     * This id is passed to the superclass as the skill's id, and onTick looks the instance up
     * again through getId().
     */
    public static final String T2_ID = "tyrant";
    /**
     * The only entry of getEvolutionChain; onTick reads index 0 of that list as the skill to
     * evolve into.
     */
    public static final String T3_ID = "emperor";

    public TyrantSkill() {
        super(
                T2_ID,
                "Tyrant",
                new ResourceLocation("aldeto", "textures/gui/skills/tyrant.png"),
                SkillType.PASSIVE,
                true,
                "Passive"
        );
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public float getBaseGain() {
        return 4.0f;
    }

    @Override
    public int getCooldown(int level) {
        return 0; // No cooldown for passive aura
    }

    @Override
    public int getMpCost() {
        return 0; // Passive - no tick cost
    }

    @Override
    public int getMaxLevel() {
        // onTick uses this as the level threshold for evolution, so raising it delays the swap.
        return 10; // Evolves at max level
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of(T3_ID);
    }

    @Override
    public void onTick(net.minecraft.world.entity.player.Player player, int level, int modeIndex) {
        // The enabled check runs before the client-side check, but both simply return, so the
        // order changes no outcome.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance(getId());
            if (instance == null || !instance.isEnabled()) return;

            // Only run on server
            if (player.m_9236_().f_46443_) return;

            // Check every 20 ticks (once per second)
            if (player.f_19797_ % 20 == 0) {
                // The player's bounding box is grown by this amount on every side, so the search
                // area is a box, not a sphere.
                double radius = 24.0;

                // Find all entities within radius
                List<LivingEntity> nearbyEntities = player.m_9236_().m_6443_(
                        LivingEntity.class,
                        player.m_20191_().m_82400_(radius),
                        entity -> {
                            // The player's own box always contains the player, so it must be
                            // excluded before the team and concealment checks.
                            if (entity == player) return false;
                            return isValidTarget(player, entity);
                        }
                );

                // Calculate Fear amplifier based on skill level
                // Cap at 10 (Fear X = 20% stat reduction)
                // Formula: min(10, max(5, level + 4))
                // Lv1→5, Lv2→6, Lv3→7, Lv4→8, Lv5→9, Lv6-10→10
                int fearAmplifier = Math.min(10, Math.max(5, level + 4));
                // 100 ticks outlasts the 20-tick pulse, so Fear stays unbroken while a target
                // remains in range.
                int duration = 100; // 5 seconds

                // Apply stronger Fear to nearby entities
                for (LivingEntity target : nearbyEntities) {
                    // Don't override stronger Fear
                    MobEffectInstance existingFear = target.m_21124_(EffectRegistry.FEAR.get());
                    // Equal or stronger Fear is left alone. For example, existing amplifier 10
                    // against ours of 7 is skipped, while existing 6 or no Fear at all is replaced
                    // with 7.
                    if (existingFear != null && existingFear.m_19564_() >= fearAmplifier) {
                        continue;
                    }

                    // Apply Fear effect
                    EffectHelper.applyEffect(player, target, EffectRegistry.FEAR.get(),
                            duration, fearAmplifier, false, false, true);
                }

                // Passive EXP gain
                float baseGainPerSecond = getBaseGain();
                // Level 1: 4 / 1.1 ≈ 3.64, truncated to 3 EXP; level 10: 4 / 2 = 2 EXP per pulse.
                float levelDamper = 1.0f / (1.0f + level * 0.1f);
                int expGain = (int) (baseGainPerSecond * levelDamper);
                instance.addExperience(expGain, player);
            }

            // [Evolution] Logic to evolve to Emperor
            if (level >= getMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                // Even at max level with full experience, nothing happens unless the instance
                // reports it may evolve.
                if (instance.canSkillEvolve()) {
                    String nextTierId = getEvolutionChain().get(0);

                    // If the player already owns the next tier, the skill stays at max level and
                    // this check repeats every tick.
                    if (nextTierId != null && !data.hasSkill(nextTierId)) {
                        String oldSkillId = getId();
                        // The flag is read before removal because the instance is gone after
                        // removeSkill.
                        boolean wasEnabled = instance.isEnabled();

                        // Remove Tyrant
                        data.removeSkill(oldSkillId);

                        // Add Emperor at Lv1
                        data.addSkill(nextTierId, 1);
                        // addSkill returns nothing here, so the new instance is fetched by id
                        // before copying the enabled flag.
                        SkillInstance nextInst = data.getSkillInstance(nextTierId);
                        if (nextInst != null) nextInst.setEnabled(wasEnabled);

                        // Remove from capability
                        if (player instanceof ServerPlayer sp) {
                            // The capability removal, the chat notice and markDirty happen only
                            // for a ServerPlayer; for other players only the data swap is done.
                            PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);

                            String oldDisplayName = SkillManager.getDisplayName(oldSkillId).toUpperCase();
                            String newDisplayName = SkillManager.getDisplayName(nextTierId).toUpperCase();

                            Component separator = Component.m_237113_("----------------------------------------")
                                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

                            Component mainTitle = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                                    .m_130940_(ChatFormatting.GREEN);

                            // Shows the level argument of this tick, which is at least getMaxLevel
                            // when this branch is reached.
                            Component evolutionMsg = Component.m_237113_("SKILL [")
                                    .m_7220_(Component.m_237113_(oldDisplayName + ": LV. " + level)
                                            .m_130940_(ChatFormatting.YELLOW))
                                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                                    .m_7220_(Component.m_237113_("[" + newDisplayName + ": LV. 1]")
                                            .m_130940_(ChatFormatting.GREEN));

                            // The same separator object is sent before and after the two message
                            // lines to frame them.
                            sp.m_213846_(separator);
                            sp.m_213846_(mainTitle);
                            sp.m_213846_(evolutionMsg);
                            sp.m_213846_(separator);

                            SpiderCapability.markDirty(sp);
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks if an entity is a valid target for Tyrant Fear effect
     */
    private boolean isValidTarget(net.minecraft.world.entity.player.Player owner, LivingEntity target) {
        // Only players are filtered; every other living entity in range is a valid target.
        if (target instanceof net.minecraft.world.entity.player.Player targetPlayer) {
            // Don't apply to allies (same team)
            if (CooperationSkill.areInSameTeam(owner, targetPlayer)) {
                return false;
            }

            // Level 10 Concealment blocks auto-targeting entirely
            int targetConcealmentLevel = ConcealmentSkill.getConcealmentLevel(targetPlayer);
            // Only level 10 or higher hides a player; lower concealment levels give no protection
            // from this aura.
            if (targetConcealmentLevel >= 10) {
                return false; // Cannot detect this player at all
            }
        }
        return true;
    }

    @Override
    public String getDescription() {
        return "Your presence becomes an oppressive force — the very air grows heavy with dread. Where Intimidation merely unsettled, the Tyrant's dominion crushes the will of all nearby. This evolved presence reaches further and strikes harder, breaking even the bravest souls.";
    }

    @Override
    public float getBaseExp() {
        return 50.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.35f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.25f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Skill: Tyrant Aura",
                "",
                "Effect: Stronger Fear effect on enemies within 24m radius",
                "",
                "Fear Amplifier: Starts at 5 (10%), scales to 10 (20% at Lv10)",
                "  Lv1: 10% stat reduction (inherits +4 from evolution)",
                "  Lv10: 20% stat reduction (MAX)",
                "",
                "Duration: 5 seconds",
                "",
                "Auto-Evolution: Evolves to Emperor at max level"
        );
    }
}
