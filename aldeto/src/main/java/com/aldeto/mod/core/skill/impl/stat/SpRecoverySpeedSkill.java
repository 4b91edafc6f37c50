/*
 * Adds a per-tick share of a small per-second bonus to the player's yellow SP, using a larger
 * table after 600 ticks without action, and once per second converts the recorded recovery ratios
 * into EXP. onTick keeps each player's ratio sum and tick count in a weak map and copies them into
 * instance fields for the callback, then back afterwards. After the EXP step the same tick checks
 * for evolution, and evolveToRapidRecovery replaces this skill with sp_rapid_recovery at level 1
 * and announces the change in chat.
 */
package com.aldeto.mod.core.skill.impl.stat;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class SpRecoverySpeedSkill extends Skill {

    public SpRecoverySpeedSkill() {
        super("sp_recovery_speed", "SP Recovery Speed",
                new ResourceLocation("aldeto", "textures/gui/skills/sp_recovery_speed.png"),
                SkillType.PASSIVE, true, "Stat & Ability");
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public float getBaseGain() {
        // Used as baseGain in onTick, scaled by levelFactor and by a multiplier of at most 1.5: at
        // Lv1 a full recovery gives floor(2 × 0.8696 × 1.5) = 2, and at Lv10 it gives floor(2 ×
        // 0.4 × 1.5) = 1.
        return 2.0F;
    }

    @Override
    public int getBaseCost() {
        return 200;
    }

    @Override
    public String getDescription() {
        return "The rhythm of your heartbeat draws stamina back into your weary limbs. " +
               "In moments of stillness, your body drinks deeply from the wellspring of endurance.";
    }

    @Override
    public float getBaseExp() {
        return 180;
    }

    @Override
    public float getGrowthRate() {
        return 1.4f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.05f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: SP recovery boost (Tier 1)",
            "  • While resting: +2~40 SP per second",
            "  • While active: +1~8 SP per second",
            "",
            "Recovery Per Second by Level:",
            "  • Resting: Lv1=2, Lv2=4, Lv3=6, Lv4=9, Lv5=12,",
            "              Lv6=16, Lv7=20, Lv8=25, Lv9=30, Lv10=40",
            "  • Active: Lv1-2=1, Lv3-4=2, Lv5-6=3, Lv7=4, Lv8=5, Lv9=6, Lv10=8",
            "",
            "EXP Formula: clamp(2 × levelFactor × efficiency, 1, 45)",
            "  • levelFactor = 1 / (1 + level × 0.15)",
            "  • efficiency = clamp(avg(actualRecovery / skillRecoveryRate) × 10, 0.01, 1.5)",
            "  • actualRecovery = SP gained this tick",
            "  • skillRecoveryRate = recovery per tick from skill bonus",
            "  • Level scaling: Lv1=100%, Lv5=77%, Lv10=40%"
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("sp_rapid_recovery");
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Naturally learned by resting:",
            "Rest for 30 cycles when SP is low"
        );
    }

    // サーバー側実装
    private final Map<Player, float[]> spImpactState = new WeakHashMap<>();
    /**
     * Shared by all calls on this skill object; onTick reloads it from this player's entry in
     * spImpactState on entry and stores it back on exit.
     */
    private float spImpactAccum = 0.0f;
    /**
     * Ratio sum and count of recovering ticks. They persist per player across calls and are cleared
     * only when EXP is granted.
     */
    private int spImpactTicks = 0;

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) {
            return;
        }

        // Weak keys let a player's {sum, count} pair be dropped once the Player object is
        // otherwise unreachable; the count is stored as a float.
        float[] state = spImpactState.computeIfAbsent(player, p -> new float[2]);
        spImpactAccum = state[0];
        spImpactTicks = (int) state[1];

        SpiderCapability.getSpiderData(player).ifPresent(data -> {

            SkillInstance instance = data.getSkillInstance("sp_recovery_speed");
            if (instance == null || !instance.isEnabled()) return;

            // SP=0のときは無効化
            if (player.m_36324_().m_38702_() <= 0) {
                // After this, later ticks end at the isEnabled check, so neither recovery nor the
                // evolution check runs until the instance is enabled again.
                instance.setEnabled(false);
                return;
            }

            boolean isResting = data.getTicksSinceLastAction() >= 600;
            int maxSP = data.getMaxSPYellow();
            int currentSP = data.getSPYellow();
            // This return also skips the evolution check below, so a skill at max level evolves
            // only on a tick when SP is below max.
            if (currentSP >= maxSP) return;

            boolean didRecover = false;

            if (isResting) {
                int bonusPerSec = getRestingBonus(level);
                // The per-second bonus is spread over 20 ticks, so each second adds exactly
                // bonusPerSec SP. Lv10 gives 2 per tick.
                int perTick = perTickShare(bonusPerSec, player.f_19797_);
                int spBefore = data.getSPYellow();
                data.setSPYellow(Math.min(maxSP, spBefore + perTick));
                int actual = data.getSPYellow() - spBefore;
                // Ticks with a share of 0 are not counted, so they don't pull the average down: at
                // Lv1 while resting, b = 2 fills only the ticks with r = 0 and r = 10.
                if (actual > 0) {
                    // ピーク比で効果度を計算
                    spImpactAccum += perTick > 0 ? (float) actual / perTick : 0;
                    spImpactTicks++;
                }
                didRecover = actual > 0;
            } else {
                int bonusPerSec = getActiveBonus(level);
                // At Lv1 and Lv2 the active bonus is 1, so perTickShare returns 1 only when tick %
                // 20 == 0, which is the tick the EXP step runs on; the other 19 ticks add nothing.
                if (bonusPerSec > 0) {
                    // The per-second bonus is spread over 20 ticks, so each second adds exactly
                    // bonusPerSec SP.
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
                float impactMultiplier = Math.max(0.01f, Math.min(1.5f, avgImpact * 10.0f));
                // Worked example: at Lv1, active, with one full tick, 2 × 0.8696 × 1.5 = 2.61,
                // truncated to 2 EXP.
                int expGain = Math.max(1, Math.min(45, (int)(baseGain * levelFactor * impactMultiplier)));
                instance.addExperience(expGain, player);
                spImpactAccum = 0;
                spImpactTicks = 0;
            }

            // 進化アップグレード: Lv10到達 + EXP満杯 → SP Rapid Recoveryに昇格
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()
                    && instance.canSkillEvolve()) {
                // Checked on every tick that gets past the early returns; the swap does not remove
                // this player's entry in spImpactState, and the write-back after the callback
                // still runs.
                evolveToRapidRecovery(player, data, instance);
            }
        });

        state[0] = spImpactAccum;
        state[1] = spImpactTicks;
    }

    /**
     * The enabled flag is read from the old instance before removeSkill, so the level-1
     * sp_rapid_recovery instance that replaces it starts in the same state.
     */
    private void evolveToRapidRecovery(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        String oldSkillId = "sp_recovery_speed";
        String newSkillId = "sp_rapid_recovery";
        boolean wasEnabled = oldInstance.isEnabled();

        data.removeSkill(oldSkillId);
        data.addSkill(newSkillId, 1);

        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        // If the lookup returns null the flag is not copied, but for a ServerPlayer the messages
        // and markDirty below still run.
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // For a Player that is not a ServerPlayer the skill is still swapped, but no message is
        // sent and markDirty is not called.
        if (player instanceof ServerPlayer sp) {
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("SP Recovery Speed: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[SP Rapid Recovery: LV. 1]").m_130940_(ChatFormatting.GREEN));

            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            SpiderCapability.markDirty(sp);
        }
    }

    /**
     * Telescoping integer split: the shares over any 20 consecutive ticks sum to exactly b. For b
     * = 40 (Lv10, resting) each tick gets 2; for b = 9 the shares are 0s and 1s totalling 9.
     */
    private int perTickShare(int bonusPerSec, int tick) {
        int r = tick % 20;
        return (20 - r) * bonusPerSec / 20 - (19 - r) * bonusPerSec / 20;
    }

    /**
     * Levels 1 to 9 are listed; 10 and any other value fall to the default, 40.
     */
    private int getRestingBonus(int level) {
        return switch (level) {
            case 1 -> 2;
            case 2 -> 4;
            case 3 -> 6;
            case 4 -> 9;
            case 5 -> 12;
            case 6 -> 16;
            case 7 -> 20;
            case 8 -> 25;
            case 9 -> 30;
            default -> 40;
        };
    }

    private int getActiveBonus(int level) {
        return switch (level) {
            case 1 -> 1; case 2 -> 1;
            case 3 -> 2; case 4 -> 2;
            case 5 -> 3; case 6 -> 3;
            case 7 -> 4;
            case 8 -> 5;
            case 9 -> 6;
            default -> 8;
        };
    }
}
