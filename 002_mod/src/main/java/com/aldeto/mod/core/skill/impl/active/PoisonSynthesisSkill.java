/*
 * Defines the poison-crafting active skill. On the server, casting it only sends the caster a
 * packet that opens the synthesis GUI, and the cast itself spends no MP and has no cooldown.
 * Static helpers turn a skill level into allowed parameter ranges, turn chosen percentages into
 * damage from the magic stat, and price a crafted poison in MP and experience impact. In onTick, a
 * held skill at level 10 or higher grants Medicine Synthesis at level 1, copies the enabled flag,
 * and announces it in chat with a sound.
 */
package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OpenPoisonSynthesisGuiPacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * Poison Synthesis Skill - Craft poison items with customizable effects
 * Level 10 condition: derives "Medicine Synthesis"
 */
public class PoisonSynthesisSkill extends Skill {
    public PoisonSynthesisSkill() {
        super("poison_synthesis", "Poison Synthesis",
                new ResourceLocation("aldeto", "textures/gui/skills/poison_synthesis.png"),
              SkillType.ACTIVE, false, "Active");
    }

    // Level-based parameter scaling
    public static float getMaxDamagePercent(int level) {
        // Lv1: 28%, Lv10: 100%
        return Math.min(1.0f, 0.20f + 0.08f * level);
    }

    /**
     * Lower bound for the impact damage percent, equal to the level-0 value of
     * getMaxDamagePercent. At level 1 the allowed range is 0.20 to 0.28, and at Lv5 it is 0.20 to
     * 0.60 (0.20 + 0.08 × 5). From level 10 up, the Math.min clamp holds the maximum at 1.0.
     */
    public static float getMinDamagePercent() {
        return 0.20f; // 20% minimum
    }

    public static float getMaxDpsPercent(int level) {
        // Lv1: 15%, Lv10: 60%
        return Math.min(0.6f, 0.10f + 0.05f * level);
    }

    /**
     * Lower bound for the DOT percent, matching the level-0 value of getMaxDpsPercent. At Lv4 the
     * range is 0.10 to 0.30, and levels past 10 stay capped at 0.60 by Math.min.
     */
    public static float getMinDpsPercent() {
        return 0.10f; // 10% minimum
    }

    /**
     * Unlike the two percent limits, the duration has no cap, so it keeps rising by one second per
     * level: Lv10 gives 13 seconds and Lv15 gives 18.
     */
    public static float getMaxDotDuration(int level) {
        // Lv1: 4s, Lv10: 13s (3 + level)
        return 3.0f + 1.0f * level;
    }

    /**
     * Paralysis depends only on level: true from 8 upward, false below.
     */
    public static boolean isParalysisUnlocked(int level) {
        return level >= 8;
    }
    
    // Calculate actual poison values based on percentages and player stats
    public static float getActualDamage(float damagePercent, float playerMagicStat) {
        // Damage = (Magic stat / 10) * damagePercent
        return (playerMagicStat / 10.0f) * damagePercent;
    }

    /**
     * Uses the same magic/10 scaling as getActualDamage. A magic stat of 50 with a 0.30 DPS
     * percent gives 5 × 0.30 = 1.5 per second, and a zero magic stat gives zero for both helpers.
     */
    public static float getActualDps(float dpsPercent, float playerMagicStat) {
        // DPS = (Magic stat / 10) * dpsPercent
        return (playerMagicStat / 10.0f) * dpsPercent;
    }

    // MP cost calculation based on actual values
    public static int calculateMpCost(float actualDamage, boolean dotEnabled, float dotDuration, float actualDps, boolean paralysis) {
        // Each point of damage costs three MP. The DOT block adds a flat 10 plus duration and DPS
        // terms only when DOT is on, so duration and DPS are ignored otherwise. Example: damage 3,
        // DOT of 5 s at 1.5 DPS, and paralysis give 9 + 10 + 10 + 6 + 20 = 55.
        float cost = actualDamage * 3.0f;
        if (dotEnabled) {
            cost += 10.0f;
            cost += dotDuration * 2.0f;
            cost += actualDps * 4.0f;
        }
        if (paralysis) {
            cost += 20.0f;
        }
        // Rounding happens after the sum, and the floor of 1 means a tiny poison is never free.
        // Damage 0.1 with nothing else gives 0.3, which rounds to 0 and is raised to 1.
        return Math.max(1, Math.round(cost));
    }

    // Calculate impact strength for EXP based on actual values
    public static float calculateCraftImpact(float actualDamage, boolean dotEnabled, float dotDuration, float actualDps, boolean paralysis) {
        // Takes the same inputs as calculateMpCost but weights them differently, with no rounding
        // and no cap. The DOT term multiplies DPS by duration, so it follows total DOT damage.
        // With the MP example above: 0.9 + 1.5 × 5 × 0.2 + 5 = 7.4.
        float impact = actualDamage * 0.3f; // Base impact from damage
        if (dotEnabled) {
            impact += actualDps * dotDuration * 0.2f; // Additional impact from DOT
        }
        if (paralysis) {
            impact += 5.0f; // Bonus for paralysis
        }
        return impact;
    }

    @Override
    public void onTick(Player player, int level, int mode) {
        // Only the server side goes on; on the client this tick does nothing.
        if (player.m_9236_().f_46443_) return;

        // ifPresent turns the whole check into a no-op when the player has no spider data.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance poisonSkill = data.getSkillInstance("poison_synthesis");
            // A poison_synthesis instance must exist for the check to run, but the level compared
            // below comes from the caller's argument, not from that instance.
            if (poisonSkill == null) return;

            // Check Level 10 condition for auto-derive
            if (level >= 10 && !data.hasSkill("medicine_synthesis")) {
                // The hasSkill guard is what stops this from running again on later ticks once
                // medicine_synthesis exists. Nothing here removes poison_synthesis.
                deriveMedicineSynthesis(player, data, poisonSkill);
            }
        });
    }

    private void deriveMedicineSynthesis(Player player, PlayerSpiderData data, SkillInstance oldSkill) {
        // Add Medicine Synthesis, keeping the enabled state of the old skill
        data.addSkill("medicine_synthesis", 1);
        // The new instance is fetched again after adding and null-checked, so if addSkill produced
        // none, the enabled state is simply not copied.
        SkillInstance newSkill = data.getSkillInstance("medicine_synthesis");
        if (newSkill != null) {
            newSkill.setEnabled(oldSkill.isEnabled());
        }

        // Chat feedback, the sound and markDirty run only for a ServerPlayer. Any other Player
        // gets the skill added without them.
        if (player instanceof ServerPlayer sp) {
            Component line = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            
            Component header = Component.m_237113_("CONDITION SATISFIED.")
                    .m_130940_(ChatFormatting.GREEN);
            
            MutableComponent s1 = Component.m_237113_("Poison Synthesis Lv.10 has ");
            Component s2 = Component.m_237113_("DERIVED").m_130940_(ChatFormatting.YELLOW);
            Component s3 = Component.m_237113_(" into [");
            Component s4 = Component.m_237113_("Medicine Synthesis Lv.1").m_130940_(ChatFormatting.AQUA);
            Component s5 = Component.m_237113_("]");
            
            // Each piece is appended as a sibling, so the colours set on s2 and s4 stay on those
            // pieces, while s1, s3 and s5 keep the default style.
            Component fullMsg = s1.m_7220_(s2).m_7220_(s3).m_7220_(s4).m_7220_(s5);

            // The divider line is sent before and after the two message lines so that it frames
            // the announcement.
            sp.m_213846_(line);
            sp.m_213846_(header);
            sp.m_213846_(fullMsg);
            sp.m_213846_(line);
            
            // Passing null as the excluded player plays the sound to every nearby player,
            // including this one, at the player's position with a raised pitch of 1.5.
            sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), 
                SoundEvents.f_11871_, 
                SoundSource.PLAYERS, 1.0f, 1.5f);
            SpiderCapability.markDirty(sp);
        }
    }

    @Override
    public void onActivate(Player player, int mode) {
        // Nothing happens on activation
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance skill, int mode) {
        // Both branches return false. The method's only effect is the GUI packet, sent on the
        // server to this one player.
        if (player.m_9236_().f_46443_) return false;

        if (player instanceof ServerPlayer serverPlayer) {
            // Send open GUI packet to client
            NetworkManager.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> serverPlayer),
                new OpenPoisonSynthesisGuiPacket()
            );
        }

        // No MP is consumed here
        return false;
    }

    /**
     * This method does not consult calculateMpCost, and getCooldown also returns 0, so the cast is
     * free and can be repeated at once.
     */
    @Override
    public int getMpCost(SkillInstance skill, int mode) {
        return 0;
    }

    @Override
    public int getCooldown(int mode, int level) {
        return 0; // No cooldown
    }

    @Override
    public int getBaseCost() {
        return 500;
    }

    @Override
    public float getBaseGain() {
        return 15.0f;
    }

    @Override
    public float getBaseExp() {
        return 100.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.5f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.0f;
    }

    @Override
    public float getTypeModifier() {
        return 1.2f;
    }

    @Override
    public String getDescription() {
        return "Weave death from the essence of venom — purify and shape poison into precise instruments of suffering. " +
               "Each level extends your mastery over these dark arts, letting you craft poisons of greater potency and duration. " +
               "At its height, you can imbue paralysis itself into your victims, freezing them in the moment before death.";
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Unlock title: Poison Technique User",
            "(Auto-grants Poison Synthesis Lv. 1)"
        );
    }

    /**
     * The tooltip lines are fixed text, not computed from the helpers above, so changing a formula
     * does not change what is shown here.
     */
    @Override
    public List<String> getBehavior() {
        return List.of(
            "Active Skill: Craft modular poisons (opens GUI)",
            "",
            "Effect: Opens a crafting GUI to create poison items",
            "  EXP is awarded based on crafted item strength",
            "",
            "Parameters (scale with level):",
            "  Impact Damage %: 20% base + 8%/Lv (max 100% at Lv10)",
            "  DOT Duration: 3 + 1/Lv seconds (max 12s at Lv10)",
            "  DOT DPS %: 10% base + 5%/Lv (max 60% at Lv10)",
            "  Paralysis: Unlocks at Lv8, +20 MP cost",
            "",
            "MP Cost: Damage × 3 + 10 (DOT) + Duration × 2 + DPS × 4 + 20 (Paralysis)",
            "  Formula: actualDmg×3 + (dotEnabled?10+dur×2+dps×4:0) + (paralysis?20:0)"
        );
    }
}
