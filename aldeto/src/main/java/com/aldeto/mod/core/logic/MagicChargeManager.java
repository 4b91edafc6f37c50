/*
 * Tracks one pending magic charge per player in a static map keyed by player.m_20148_().
 * startCharge opens a session, addMp tops it up within its cap, and finalizeCharge removes it and
 * turns the stored MP into damage through calculateChargeDamage. cancelCharge and onPlayerRemoved
 * drop a session without computing damage. Charging also awards experience to whichever
 * magic-operation skill is enabled.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class MagicChargeManager {

    /**
     * Shared by all players; a second startCharge for the same player replaces the earlier
     * session.
     */
    private static final Map<UUID, ChargeSession> sessions = new HashMap<>();

    public static ChargeSession startCharge(Player player, String skillId, int modeIndex,
                                            float baseDamage, int baseMpCost, int maxMpAllowed,
                                            boolean hasHeightOfOccultism) {
        // Returns null and stores nothing when player.m_9236_().f_46443_ is true, so sessions
        // exist only where that flag is false.
        if (player == null || player.m_9236_().f_46443_) return null;
        ChargeSession session = new ChargeSession(skillId, modeIndex, baseDamage, baseMpCost, maxMpAllowed, hasHeightOfOccultism);
        sessions.put(player.m_20148_(), session);
        return session;
    }

    public static int addMp(Player player, int mpToAdd) {
        if (player == null || player.m_9236_().f_46443_) return 0;
        ChargeSession session = sessions.get(player.m_20148_());
        // Returns 0 with no session or a non-positive amount, so MP is never withdrawn.
        if (session == null || mpToAdd <= 0) return 0;
        int oldAdded = session.mpAdded;
        // Clamps at the cap and returns only what fit: mpAdded 90, cap 100, adding 30 gives 100
        // and returns 10.
        session.mpAdded = Math.min(session.mpAdded + mpToAdd, session.maxMpAllowed);
        int actualAdded = session.mpAdded - oldAdded;
        return actualAdded;
    }

    public static float finalizeCharge(Player player) {
        if (player == null || player.m_9236_().f_46443_) return -1f;
        // Removing before computing means each session is finalized at most once; a repeat call
        // returns -1.
        ChargeSession session = sessions.remove(player.m_20148_());
        if (session == null) return -1f;
        return calculateChargeDamage(session.baseDamage, session.baseMpCost, session.mpAdded, session.hasHeightOfOccultism);
    }

    public static void cancelCharge(Player player) {
        if (player == null ) return;
        sessions.remove(player.m_20148_());
    }

    public static ChargeSession getSession(Player player) {
        if (player == null || player.m_9236_().f_46443_) return null;
        return sessions.get(player.m_20148_());
    }

    public static float calculateChargeDamage(float baseDamage, int baseMpCost, int mpAdded, boolean noFallOff) {
        // With no added MP, or a non-positive cost that would divide by zero, the base damage is
        // returned unchanged.
        if (mpAdded <= 0 || baseMpCost <= 0) return baseDamage;

        float damage;
        if (noFallOff) {
            // Linear scaling: base 10, cost 20, added 50 gives 10 + 10 × 2.5 = 35.
            damage = baseDamage + baseDamage * ((float) mpAdded / baseMpCost);
        } else {
            damage = baseDamage;
            int remainingMp = mpAdded;
            int segment = 0;

            // Each further baseMpCost-sized segment of added MP counts slightly less
            while (remainingMp > 0) {
                int mpThisSegment = Math.min(remainingMp, baseMpCost);
                float efficiency = getSegmentEfficiency(segment);
                // Same inputs with falloff: segments of 20, 20 and 10 at efficiencies 1.0, 0.99
                // and 0.98 add 10 + 9.9 + 4.9, giving 34.8.
                damage += baseDamage * ((float) mpThisSegment / baseMpCost) * efficiency;
                remainingMp -= mpThisSegment;
                segment++;
            }
        }

        // Caps damage at 99999 whatever the charge.
        return Math.min(damage, 99999.0F);
    }

    private static float getSegmentEfficiency(int segment) {
        return switch (segment) {
            case 0 -> 1.0F;
            default -> {
                // Drops by 0.01 per segment: segment 1 gives 0.99, and from segment 99 on the
                // floor of 0.01 applies.
                float eff = 1.0F - 0.01F * segment;
                yield Math.max(0.01F, eff);
            }
        };
    }

    public static void awardChargeTickExp(Player player, int mpAdded, int baseMpCost) {
        if (mpAdded <= 0 || baseMpCost <= 0) return;
        if (player.m_9236_().f_46443_) return;

        // Charge as a fraction of the base cost; adding 10 MP against a cost of 20 gives 0.5.
        float chargePercent = (float) mpAdded / baseMpCost;
        awardChargeExp(player, chargePercent);
    }

    private static void awardChargeExp(Player player, float chargePercent) {
        SpiderCapability.getSpiderData(player).ifPresent(d -> {

            SkillInstance preciseOp = d.getSkillInstance("precise_magic_power_operation");
            SkillInstance magicOp = d.getSkillInstance("magic_power_operation");

            SkillInstance targetSkill = null;
            // The precise skill takes priority; if neither is enabled, no experience is given.
            if (preciseOp != null && preciseOp.isEnabled()) {
                targetSkill = preciseOp;
            } else if (magicOp != null && magicOp.isEnabled()) {
                targetSkill = magicOp;
            }

            if (targetSkill != null) {
                // Higher levels earn less: level 10 halves the gain.
                float levelFactor = 1.0F / (1.0F + targetSkill.getLevel() * 0.1F);
                Skill skillDef = targetSkill.getCachedSkillDef();
                // Falls back to a gain of 2 when the skill definition is unavailable.
                float baseGain = skillDef != null ? skillDef.getBaseGain() : 2.0f;
                // Rounded and floored at 1: gain 2, level 0, charge 3 gives 6; the title below
                // raises it to round(6.6) = 7.
                int exp = Math.max(1, Math.round(baseGain * levelFactor * chargePercent));

                if (d.hasTitle("Ruler of Wisdom")) {
                    exp = Math.round(exp * 1.1F);
                }

                targetSkill.addExperience(exp, player);
            }
        });
    }
    public static class ChargeSession {
        public final String skillId;
        public final int modeIndex;
        public final float baseDamage;
        public final int baseMpCost;
        /**
         * Starts at 0 and only addMp raises it, never past maxMpAllowed.
         */
        public int mpAdded;
        public int maxMpAllowed;
        public boolean hasHeightOfOccultism;

        public ChargeSession(String skillId, int modeIndex, float baseDamage, int baseMpCost,
                             int maxMpAllowed,
                             boolean hasHeightOfOccultism) {
            this.skillId = skillId;
            this.modeIndex = modeIndex;
            this.baseDamage = baseDamage;
            this.baseMpCost = baseMpCost;
            this.mpAdded = 0;
            this.maxMpAllowed = maxMpAllowed;
            this.hasHeightOfOccultism = hasHeightOfOccultism;
        }
    }

    /**
     * Drops any pending charge so the static map does not keep entries for departed players.
     */
    public static void onPlayerRemoved(UUID playerUuid) {
        sessions.remove(playerUuid);
    }
}
