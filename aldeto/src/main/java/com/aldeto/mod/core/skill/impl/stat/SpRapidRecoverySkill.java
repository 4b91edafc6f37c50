/*
 * Passive yellow-SP booster: each tick it adds a share of a per-second bonus to the player's
 * yellow SP, using a larger table after 600 ticks without action, and once per second turns the
 * recorded recovery into skill EXP. onTick loads this player's running ratio sum and tick count
 * from a weak map into two instance fields, changes them inside the capability callback, and
 * writes them back afterwards. The load must come before the callback and the store after it.
 * perTickShare splits the bonus from getRestingBonus or getActiveBonus across the 20 ticks of a
 * second.
 */
package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class SpRapidRecoverySkill extends Skill {

    public SpRapidRecoverySkill() {
        super("sp_rapid_recovery", "SP Rapid Recovery",
                new ResourceLocation("aldeto", "textures/gui/skills/sp_rapid_recovery.png"),
                SkillType.PASSIVE, false, "Stat & Ability");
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
        return -1; // Passive - no cost
    }

    @Override
    public String getDescription() {
        return "Your body becomes an eternal spring of vitality. Even a brief moment of rest restores " +
               "vigor that others would need hours to regain, and even in the heat of battle " +
               "your stamina refuses to waver.";
    }

    @Override
    public float getBaseExp() {
        return 210;
    }

    @Override
    public float getGrowthRate() {
        return 1.40f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.15f;
    }

    @Override
    public float getTypeModifier() {
        return 1.15f;
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: Massive SP recovery boost (Tier 2 evolution)",
            "  • While resting: +60~460 SP per second",
            "  • While active: +15~110 SP per second",
            "",
            "Recovery Per Second by Level:",
            "  • Resting: Lv1=60, Lv2=80, Lv3=100, Lv4=130, Lv5=160,",
            "              Lv6=200, Lv7=250, Lv8=310, Lv9=380, Lv10=460",
            "  • Active: Lv1=15, Lv2=20, Lv3=25, Lv4=30, Lv5=40,",
            "             Lv6=50, Lv7=60, Lv8=75, Lv9=90, Lv10=110",
            "",
            "EXP Sources: Each tick skill recovers SP",
            "",
            "EXP per tick: min(45, max(1, floor(baseGain × levelFactor × recoveryRatio)))",
            "  • baseGain = 3",
            "  • levelFactor = 1 / (1 + skillLevel × 0.15)",
            "  • recoveryRatio = (SP_actually_gained / SP_expected_per_tick) × 10, clamped 0.1~1.5",
            "  • SP_expected_per_tick = skillRecoveryPerSecond / 20"
        );
    }

    // サーバー側実装
    private final Map<Player, float[]> spImpactState = new WeakHashMap<>();
    /**
     * Working copy of the current player's ratio sum, shared by all calls on this skill object, so
     * it only holds this player's value between the load from spImpactState and the write-back at
     * the end of onTick.
     */
    private float spImpactAccum = 0.0f;
    /**
     * Sum of per-tick recovery ratios and the count of ticks that recovered SP. They persist per player
     * across calls and are cleared only when EXP is granted, so ticks cut short by the early
     * returns leave them as they are.
     */
    private int spImpactTicks = 0;

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) {
            return;
        }

        float[] state = spImpactState.computeIfAbsent(player, p -> new float[2]);
        spImpactAccum = state[0];
        spImpactTicks = (int) state[1];

        // Every early return inside this callback skips both the SP change and the EXP step, but
        // the loaded values still reach the write-back below unchanged.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {

            SkillInstance instance = data.getSkillInstance("sp_rapid_recovery");
            if (instance == null || !instance.isEnabled()) return;

            // SP=0のときは無効化
            if (player.m_36324_().m_38702_() <= 0) {
                // Once disabled, later ticks stop at the isEnabled check above, so there is no
                // recovery and no EXP while m_36324_().m_38702_() is zero or less.
                instance.setEnabled(false);
                return;
            }

            boolean isResting = data.getTicksSinceLastAction() >= 600;
            int maxSP = data.getMaxSPYellow();
            int currentSP = data.getSPYellow();
            // At full SP the EXP step is skipped even on a tick divisible by 20, so ratios already
            // collected wait for the next such tick with SP below max.
            if (currentSP >= maxSP) return;

            boolean didRecover = false;

            if (isResting) {
                int bonusPerSec = getRestingBonus(level);
                // The per-second bonus is spread over 20 ticks, so each second adds exactly
                // bonusPerSec SP: 460 gives 23 per tick, 130 gives 7 and 6 in turn.
                int perTick = perTickShare(bonusPerSec, player.f_19797_);
                int spBefore = data.getSPYellow();
                data.setSPYellow(Math.min(maxSP, spBefore + perTick));
                // Read back after the capped set, so actual falls below perTick when the max cuts
                // the top-up: 23 per tick with 5 SP of room gives 5, a ratio of about 0.22.
                int actual = data.getSPYellow() - spBefore;
                if (actual > 0) {
                    // ピーク比で効果度を計算
                    spImpactAccum += perTick > 0 ? (float) actual / perTick : 0;
                    spImpactTicks++;
                }
                didRecover = actual > 0;
            } else {
                int bonusPerSec = getActiveBonus(level);
                if (bonusPerSec > 0) {
                    int perTick = perTickShare(bonusPerSec, player.f_19797_);
                    int spBefore = data.getSPYellow();
                    data.setSPYellow(Math.min(maxSP, spBefore + perTick));
                    int actual = data.getSPYellow() - spBefore;
                    if (actual > 0) {
                        // ピーク比で効果度を計算
                        spImpactAccum += perTick > 0 ? (float) actual / perTick : 0;
                        spImpactTicks++;
                    }
                    didRecover = actual > 0;
                }
            }

            // EXP: 1秒ごと、スキルがSP回復した場合のみ付与
            if (player.f_19797_ % 20 == 0 && spImpactTicks > 0) {
                float baseGain = getBaseGain();
                float levelFactor = 1.0f / (1.0f + level * 0.15f);
                float avgImpact = spImpactAccum / spImpactTicks;
                // A full top-up gives ratio 1, which becomes 10 and is clamped to 1.5; any average
                // of 0.15 or more hits that cap, and the lower clamp is 0.01.
                float impactMultiplier = Math.max(0.01f, Math.min(1.5f, avgImpact * 10.0f));
                // The cast truncates before the clamps: Lv4 with full recovery gives 3 × 0.625 ×
                // 1.5 = 2.81, so 2 EXP.
                int expGain = Math.max(1, Math.min(45, (int)(baseGain * levelFactor * impactMultiplier)));
                instance.addExperience(expGain, player);
                spImpactAccum = 0;
                spImpactTicks = 0;
            }
        });

        // Without this store the next call would reload this player's old values and lose this
        // tick's changes.
        state[0] = spImpactAccum;
        state[1] = spImpactTicks;
    }

    /**
     * Because of integer division the 20 shares telescope: summed over r = 0..19 they equal 20b/20
     * − 0 = b, so any 20 consecutive ticks add exactly b, with the larger shares falling where the
     * floors step up. For b = 60 every tick gets 3.
     */
    private int perTickShare(int bonusPerSec, int tick) {
        int r = tick % 20;
        return (20 - r) * bonusPerSec / 20 - (19 - r) * bonusPerSec / 20;
    }

    /**
     * Levels 1 to 9 are listed; 10 and any other value, including 0 or above 10, fall to the
     * default 460.
     */
    private int getRestingBonus(int level) {
        return switch (level) {
            case 1 -> 60;
            case 2 -> 80;
            case 3 -> 100;
            case 4 -> 130;
            case 5 -> 160;
            case 6 -> 200;
            case 7 -> 250;
            case 8 -> 310;
            case 9 -> 380;
            default -> 460;
        };
    }

    private int getActiveBonus(int level) {
        return switch (level) {
            case 1 -> 15;
            case 2 -> 20;
            case 3 -> 25;
            case 4 -> 30;
            case 5 -> 40;
            case 6 -> 50;
            case 7 -> 60;
            case 8 -> 75;
            case 9 -> 90;
            default -> 110;
        };
    }
}
