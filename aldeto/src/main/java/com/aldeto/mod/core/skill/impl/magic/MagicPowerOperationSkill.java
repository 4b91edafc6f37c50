package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

/**
 * Magic Power Operation: Toggle skill that trades physical ability for magical power.
 *
 * Active Effects (while toggled on):
 * - Grants Slowness II and cancels sprinting
 * - Drains 2 SP Yellow per second
 * - Grants 100% bonus MP regeneration rate per second
 *
 * Auto-Disable Condition:
 * - Automatically toggles off when SP is 2 or less
 *
 * Charge-and-Pour System:
 * - When enabled + empty hands, charging is possible on magic casts
 * - Hold right-click after casting to pour MP (drain = 1% Magic stat per second)
 * - Max MP cap: 10% x Magic stat
 * - When out of MP, charge closes and attack finalizes immediately
 *
 * Progression:
 * - EXP efficiency decreases with level: 1 / (1 + level x 0.1)
 * - At max level with full EXP: evolves to Precise Magic Power Operation
 *
 * EXP Sources:
 * Tick-based passive: While enabled, grants baseGain EXP per second
 * Title Bonus: +10% EXP per Ruler of Wisdom / Temperance / Diligence title
 */
public class MagicPowerOperationSkill extends Skill {


    public MagicPowerOperationSkill() {
        // The id must match the "magic_power_operation" literal that evolveToPreciseOperation
        // removes.
        super(
            "magic_power_operation",
            "Magic Power Operation",
            new ResourceLocation("aldeto", "textures/gui/skills/magic_power_operation.png"),
            SkillType.PASSIVE,
            true,
            "Magic"
        );
    }

    // ==================== TOGGLE BEHAVIOR ====================

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return true; // Always toggleable from skill list
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        if (instance != null) {
            // With a null instance the toggle is ignored.
            instance.setEnabled(active);
        }
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Everything below changes skill, SP and MP data, so it is skipped on the client side.
        if (player == null || player.m_9236_().f_46443_) return;

        // Always check, regardless of enabled state
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance(getId());
            if (instance == null) return;

            // Skill evolution check (both enabled and disabled)
            // Evolution triggers when: max level + full EXP + skill can still evolve
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() 
                    && instance.canSkillEvolve()) {
                // This is checked before the enabled test, so a disabled skill still evolves. The
                // return keeps this tick from applying effects or EXP to the instance that was
                // just removed.
                evolveToPreciseOperation(player, data, instance);
                return;
            }

            // Effects, drain and EXP apply only while enabled. The evolution check above does not
            // depend on this.
            if (!instance.isEnabled()) return;

            // === TOGGLE ACTIVE EFFECTS ===
            
            // Grant Slowness II (reset duration each tick for smooth toggle UX)
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                5, 1, // duration, amplifier (level II)
                false, false, true
            ));

            // Cancel sprinting immediately (Slowness doesn't remove sprint state)
            if (player.m_20142_()) {
                player.m_6858_(false);
            }

            // === TICK-BASED EFFECTS (once per second) ===
            if (player.f_19797_ % 20 != 0) return;

            // Drain 2 SP Yellow per second
            int currentSp = data.getSPYellow();
            // The strict > 2 means this drain never takes SP below 1. At 3, SP drops to 1. On the
            // next second, 1 fails the check and the skill disables.
            if (currentSp > 2) {
                data.setSPYellow(currentSp - 2);
                data.onAction(); // SP drain counts as active
                
                // MP regeneration bonus: 100% of passive rate as bonus
                int currentMp = data.getMP();
                int maxMp = data.getMaxMP();
                if (currentMp < maxMp) {
                    // The bonus equals one second of passive regen, with a floor of 1 so it still
                    // adds MP when that rate is 0. The sum is capped at maxMp.
                    int regenBonus = Math.max(1, data.getMPRegenPerSecond()); // 100% bonus minimum 1
                    data.setMP(Math.min(maxMp, currentMp + regenBonus));
                }

                // Auto-disable when SP is 2 or less
            } else {
                // There is no return here, so the second in which the skill switches off still
                // awards EXP below. That second grants no MP bonus.
                instance.setEnabled(false);
            }

            // === TICK-BASED EXP GAIN (passive) ===
            // levelFactor used for EXP only
            float levelFactor = 1.0f / (1.0f + level * 0.10f);
            // The amount stays a float until it is added, and the cast there truncates. With
            // baseGain 2.0, level 1 gives 1.81 before title bonuses and level 10 gives 1.0.
            float baseExp = getBaseGain() * levelFactor;

            // Title bonuses
            if (data.hasTitle("Ruler of Wisdom")) baseExp *= 1.1f;
            // Each multiply scales the unrounded float amount; truncation happens only once,
            // when the experience is added.
            if (data.hasTitle("Ruler of Temperance")) baseExp *= 1.1f;
            if (data.hasTitle("Ruler of Diligence")) baseExp *= 1.1f;

            instance.addExperience((int) baseExp, player);
        });
    }
    
    /**
     * Evolves Magic Power Operation to Precise Magic Power Operation.
     * Removes the old skill and adds the new one at Level 1.
     */
    private void evolveToPreciseOperation(Player player, com.aldeto.mod.core.evolution.PlayerSpiderData data, SkillInstance oldInstance) {
        String oldSkillId = "magic_power_operation";
        String newSkillId = "precise_magic_power_operation";
        // Read before removeSkill runs, because the old instance is dropped from the data there.
        boolean wasEnabled = oldInstance.isEnabled();
        
        // Remove old skill, add new skill
        data.removeSkill(oldSkillId);
        // The evolved skill always starts at level 1, whatever this skill's level was.
        data.addSkill(newSkillId, 1);
        
        // Preserve toggle state on new skill
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        // If addSkill produced no instance, the toggle state is not carried over.
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }
        
        // Announce the evolution in chat
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            // Remove old skill from capability so layout updates immediately
            com.aldeto.mod.core.PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);
            
            // The announcement, capability removal and sync run only for a ServerPlayer. For any
            // other Player, only the data change above takes effect.
            net.minecraft.network.chat.Component separator = net.minecraft.network.chat.Component.m_237113_("----------------------------------------")
                    .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
            
            net.minecraft.network.chat.Component msg1 = net.minecraft.network.chat.Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(net.minecraft.ChatFormatting.GREEN);
            
            net.minecraft.network.chat.Component msg2 = net.minecraft.network.chat.Component.m_237113_("SKILL [").m_7220_(
                    net.minecraft.network.chat.Component.m_237113_("Magic Power Operation: LV. 10").m_130940_(net.minecraft.ChatFormatting.YELLOW)
            ).m_7220_(net.minecraft.network.chat.Component.m_237113_("] HAS EVOLVED INTO ")
            ).m_7220_(net.minecraft.network.chat.Component.m_237113_("[Precise Magic Power Operation: LV. 1]").m_130940_(net.minecraft.ChatFormatting.GREEN));
            
            sp.m_213846_(separator);
            sp.m_213846_(msg1);
            sp.m_213846_(msg2);
            sp.m_213846_(separator);
            
            // Mark capability data for sync
            com.aldeto.mod.core.evolution.SpiderCapability.markDirty(sp);
        }
    }

    // ==================== WEAPON INTERACTION ====================

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Always reports success, because this toggle has no execution step of its own.
        return true;
    }

    // ==================== REQUIRED OVERRIDES ====================

    @Override
    public int getCooldown(int level) {
        return 0; // No cooldown — toggle
    }

    @Override
    public float getBaseGain() {
        return 2.0f; // 2 EXP per second before level scaling
    }

    @Override public int getBaseCost() { return 100; }

    @Override
    public String getDescription() {
        return "By consciously controlling the flow of mana within your body, you enter a state of "
                + "heightened magical output at the cost of physical agility. Your movements slow to "
                + "a crawl, but your magical regeneration surges to compensate.";
    }

    // ==================== FORMULA OVERRIDES ====================

    @Override public float getBaseExp()             { return 180.0f; }
    @Override public float getGrowthRate()          { return 1.4f; }
    @Override public float getDifficultyModifier()  { return 1.1f; }
    @Override public float getTypeModifier()        { return 1.15f; } // Toggle = 1.15x

    // ==================== EVOLUTION ====================

    @Override
    public java.util.List<String> getEvolutionChain() {
        // This single entry must name the same id that evolveToPreciseOperation adds.
        return java.util.List.of("precise_magic_power_operation");
    }

    @Override
    public java.util.List<String> getNaturalLearningConditions() {
        return java.util.List.of(
            "Naturally learned by evolving:",
            "Start as Spider (Orthocadinaht grants Lv. 5)",
            "Start as Goblin (Shaman grants Lv. 1)"
        );
    }

    // ==================== BEHAVIOR ====================

    @Override
    public java.util.List<String> getBehavior() {
        return java.util.List.of(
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
            "Charge System (while enabled + empty hands):",
            "  - Hold right-click after casting magic to pour MP for bonus damage",
            "  - Drain rate: 1% Magic stat per second (fixed)",
            "  - Max MP cap: 10% x Magic stat",
            "  - Out of MP: charge stops and damage is finalized immediately",
            "",
            "EXP Sources:",
            "  - Tick-based passive: baseGain = 2 per second when enabled",
            "  - levelFactor = 1 / (1 + level x 0.1)",
            "  - Title Bonus: +10% EXP (Ruler of Wisdom / Ruler of Temperance / Ruler of Diligence)",
            "",
            "Evolution: At Lv10 with full EXP, evolves to Precise Magic Power Operation",
            "  - Tier 2 unlocks: full mobility, no SP cost, configurable charge rate"
        );
    }
}
