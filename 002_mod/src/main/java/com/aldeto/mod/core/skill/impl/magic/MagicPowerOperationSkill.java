/*
 * Implements a toggle skill that trades movement for magic regeneration. onToggle stores the
 * enabled flag on the instance, and onTick reads it on each tick past its guard. A maxed instance
 * with full experience is evolved into precise_magic_power_operation. Otherwise, while enabled,
 * each tick applies a short slowing effect and stops sprinting, and every 20 ticks the skill
 * spends SP to add MP and grants a little experience. completeExecution does no work, because the
 * whole effect runs through the toggle and onTick.
 */
package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.PlayerEventHandler;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

public class MagicPowerOperationSkill extends Skill {

    public MagicPowerOperationSkill() {
        super("magic_power_operation", "Magic Power Operation",
                new ResourceLocation("aldeto", "textures/gui/skills/magic_power_operation.png"), SkillType.PASSIVE, true, "Magic");
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // Always returns true, so the toggle can be flipped from the skill list whatever the
        // player's state.
        return true;
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // A null instance makes the toggle do nothing. The flag set here is the one onTick checks
        // before applying any effect.
        if (instance != null) {
            instance.setEnabled(active);
        }
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player == null || player.m_9236_().f_46443_) return;
        
        SpiderCapability.getSpiderData(player).ifPresent(d -> {
            PlayerSpiderData data = (PlayerSpiderData) d;
            SkillInstance instance = data.getSkillInstance(getId());
            if (instance == null) return;

            // Check for evolution: At Lv10 with full EXP
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() && instance.canSkillEvolve()) {
                evolveToPreciseOperation(player, data, instance);
                return;
            }

            if (instance.isEnabled()) {
                // 1. Apply Slowness II and No Sprint
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 1, false, false, true));
                if (player.m_20142_()) {
                    player.m_6858_(false);
                }

                // 2. SP Cost: 2 per second
                if (player.f_19797_ % 20 == 0) {
                    int currentSp = data.getSPYellow();
                    // SP must exceed 2, so at exactly 2 the skill switches itself off instead of
                    // draining to zero. onAction is called only on a successful payment.
                    if (currentSp > 2) {
                        data.setSPYellow(currentSp - 2);
                        data.onAction();
                        // Mana Regen: +100%
                        int currentMp = data.getMP();
                        int maxMp = data.getMaxMP();
                        if (currentMp < maxMp) {
                            // Add one extra second of the regular regen (at least 1)
                            int regenBonus = Math.max(1, data.getMPRegenPerSecond()); 
                            data.setMP(Math.min(maxMp, currentMp + regenBonus));
                        }
                    } else {
                        // Auto-disable if SP too low
                        instance.setEnabled(false);
                    }
                    
                    // 3. Passive EXP Gain: baseGain = 2 per second
                    // levelFactor = 1 / (1 + level * 0.1)
                    float levelFactor = 1.0f / (1.0f + (level * 0.1f));
                    // Uses the level argument, not the instance level. Example: level 1 gives 2 /
                    // 1.1 = 1.82, truncated to 1 when it is added.
                    float exp = getBaseGain() * levelFactor;
                    
                    // Ruler of Wisdom title bonus
                    if (data.hasTitle("Ruler of Wisdom")) {
                        exp *= 1.1f;
                    }
                    
                    // Experience is granted at each 20-tick boundary, even on the one where the SP
                    // branch has just disabled the skill. The title multiplies before truncation:
                    // level 5 gives 2 / 1.5 × 1.1 = 1.47, added as 1.
                    instance.addExperience((int) exp, player);
                }
            }
        });
    }

    private void evolveToPreciseOperation(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        String oldSkillId = "magic_power_operation";
        String newSkillId = "precise_magic_power_operation";
        
        // The enabled flag is read before removeSkill runs and is copied onto the new level-1
        // instance, so the toggle state survives the evolution.
        boolean wasEnabled = oldInstance.isEnabled();
        
        data.removeSkill(oldSkillId);
        data.addSkill(newSkillId, 1);
        
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }
        
        if (player instanceof ServerPlayer sp) {
            // For a ServerPlayer the old id is also removed through PlayerEventHandler, then the
            // chat lines are sent and the data is marked dirty. Other Player types get only the
            // data change.
            PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);
            
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Magic Power Operation: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Precise Magic Power Operation: LV. 1]").m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);
            SpiderCapability.markDirty(sp);
        }
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Toggle automatically handles execution
        return true;
    }

    @Override
    public int getCooldown(int level) {
        // Passive, no cooldown for toggle itself
        return 0;
    }

    @Override
    public float getBaseGain() {
        return 2.0f;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public String getDescription() {
        return "By consciously controlling the flow of mana within your body, you enter a state of heightened magical output at the cost of physical agility. Your movements slow to a crawl, but your magical regeneration surges to compensate.";
    }

    @Override
    public float getBaseExp() {
        return 180f;
    }

    @Override
    public float getGrowthRate() {
        return 1.4f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.1f;
    }

    @Override
    public float getTypeModifier() {
        return 1.15f;
    }

    @Override
    public List<String> getEvolutionChain() {
        // Names the skill that evolveToPreciseOperation swaps in for this one.
        return List.of("precise_magic_power_operation");
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
                "Naturally learned by evolving:",
                "Start as Spider (Orthocadinaht grants Lv. 5)",
                "Start as Goblin (Shaman grants Lv. 1)"
        );
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Toggle Skill: Enhanced mana regeneration at the cost of mobility",
            "  - Enable/disable from skill list",
            "",
            "Passive Effect (while enabled):",
            "  - Grants Slowness II",
            "  - Disables sprinting",
            "  - SP Cost: 2 per second",
            "  - Effect: 100% bonus mana regen per second",
            "  - Auto-disables when SP drops below 2",
            "",
            "EXP Sources:",
            "  - Tick-based passive: baseGain = 2 per second when enabled",
            "  - levelFactor = 1 / (1 + level x 0.1)",
            "  - Title Bonus: +10% EXP (Ruler of Pride)",
            "",
            "Evolution: At Lv10 with full EXP, auto-evolves to Precise Magic Power Operation"
        );
    }
}
