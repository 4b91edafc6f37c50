package com.aldeto.mod.core.skill.impl.attack;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Elemental Attack Skill (Tier 1)
 * 
 * - OFF: No buffs, no recoil
 * - ON: Elemental attacks + Recoil damage + Durability penalty
 * - Only one attack effect can be active at a time
 * 
 * At max level with full EXP the skill evolves into its Tier 2
 * (Super-Enhancement) counterpart.
 */
public abstract class ElementalAttackSkill extends Skill {

    public ElementalAttackSkill(String id, String name, ResourceLocation icon) {
        super(id, name, icon, SkillType.ACTIVE, true, "Attack");
    }

    @Override
    public int getBaseCost() {
        return 250;
    }

    @Override
    public float getBaseGain() {
        return 8.0f;
    }

    @Override
    public float getBaseExp() {
        return 60.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.45f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.15f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public int getExpGain() {
        return 0;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // This returns true whether or not spider data or the instance exists, so the caller sees
        // success even when nothing was toggled.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {

            if (instance != null) {
                // Turning on clears every attack effect before setActive(true), so this one ends
                // up the only active effect whatever the disable pass touches. Turning off leaves
                // the other effects alone.
                boolean currentlyActive = isActive(data);

                // Only one attack effect can be active at a time
                if (!currentlyActive) {
                    // Disable all other elemental attack skills
                    data.disableAllAttackEffects();
                }

                // Toggle this skill
                setActive(data, !currentlyActive);
            }
        });

        return true;
    }

    /**
     * Elemental Attack skills can only be toggled from the skill list at Level 10+.
     */
    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // A level of 10 equals getMaxLevel, so the list toggle opens only at max level. A null
        // instance always gives false.
        return instance != null && instance.getLevel() >= 10;
    }

    /**
     * Toggles this skill's effect; turning it on disables the other attack effects.
     */
    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // Here get returns a nullable value; with no data the toggle is ignored. The
        // disable-then-set order matches completeExecution.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data != null) {
            if (active) {
                data.disableAllAttackEffects();
            }
            setActive(data, active);
        }
    }

    @Override
    public boolean isToggleActive(Player player, SkillInstance instance) {
        PlayerSpiderData data = SpiderCapability.get(player);
        return data != null && isActive(data);
    }

    /**
     * Get the elemental type for this skill.
     */
    public abstract DamageElement getElement();

    /**
     * Check if this skill is currently active (Tier 1).
     */
    protected abstract boolean isActive(PlayerSpiderData data);

    /**
     * Set the active state for this skill (Tier 1).
     */
    protected abstract void setActive(PlayerSpiderData data, boolean active);

    /**
     * Get this skill's ID for registry lookups.
     */
    protected abstract String getSkillId();

    /**
     * Get the Tier 2 skill ID for this elemental type.
     */
    public String getTier2SkillId() {
        // Elements not listed fall to default, which lowercases the enum name and appends
        // "_super_attack". The shown switch never yields null; the null check in evolveToTier2
        // covers overrides.
        return switch (getElement()) {
            case FIRE -> "flame_attack";
            case WATER -> "flood_attack";
            case ICE -> "freeze_attack";
            case WIND -> "gale_attack";
            case EARTH -> "terrain_attack";
            case LIGHTNING -> "bolt_attack";
            case LIGHT -> "holy_light_attack";
            case DARK -> "black_attack";
            case POISON -> "deadly_poison_attack";
            case ACID -> "strong_acid_attack";
            case PARALYSIS -> "enhanced_paralysis_attack";
            case HEAVY -> "heavy_super_attack";
            default -> getElement().name().toLowerCase() + "_super_attack";
        };
    }

    /**
     * Calculate recoil percentage based on level.
     * Level 1: 50%, Level 10: 10% (linear formula)
     * Formula: 0.5 - (level - 1) * (0.4 / 9)
     */
    public float getRecoilPercent(int level) {
        // Level 1 = 50% recoil, Level 10 = 10% recoil
        // 0.5 - (level-1) * ((0.5-0.1)/9) = 0.5 - (level-1) * 0.0444
        return 0.5f - ((level - 1) * (0.4f / 9.0f));
    }

    /**
     * Calculate durability penalty based on level.
     * Level 1: 10, Level 10: 1 (linear, never below 1)
     * Formula: 10 - (level - 1)
     */
    public int getDurabilityPenalty(int level) {
        // Level 1 = 10 durability, Level 10 = 1 durability
        // Linear reduction: 10, 9, 8, 7, 6, 5, 4, 3, 2, 1
        return Math.max(1, 10 - (level - 1));
    }

    /**
     * Calculate damage impact for Tier 2 effects.
     * Formula: 0.5 + ((damageDealt / 10.0) * 0.1), capped at 2.5
     */
    public float calculateDamageImpact(float damageDealt) {
        // 20 damage gives 0.5 + 0.2 = 0.7, and the 2.5 cap is reached at 200 damage. There is no
        // lower clamp, so negative damage gives less than 0.5.
        return Math.min(0.5f + (damageDealt / 10.0f) * 0.1f, 2.5f);
    }

    /**
     * Whether this skill can evolve.
     */
    public boolean canSkillEvolve() {
        return true;
    }

    /**
     * Evolve this skill to its Tier 2 counterpart.
     * Preserves the enabled/active state.
     */
    public void evolveToTier2(Player player, PlayerSpiderData data, SkillInstance tier1Instance) {
        String tier2Id = getTier2SkillId();
        if (tier2Id == null) return;

        // Remember the enabled state
        boolean wasEnabled = tier1Instance.isEnabled();
        // Both states are read before removeSkill and setActive(false) below change the Tier 1
        // data.
        boolean wasActive = isActive(data);

        // Remove Tier 1 skill
        data.removeSkill(getSkillId());

        // Clear Tier 1 active state
        setActive(data, false);

        // Register Tier 2 skill
        data.addSkill(tier2Id, 1);

        // Set the Tier 2 skill's enabled state to match Tier 1
        SkillInstance tier2Instance = data.getSkillInstance(tier2Id);
        // Tier 2 always starts at level 1. If its instance is missing, the enabled state is not
        // carried over.
        if (tier2Instance != null) {
            tier2Instance.setEnabled(wasEnabled);
        }

        // If Tier 1 was active, activate Tier 2 instead (using subclass method)
        if (wasActive) {
            // The active state carries over only when the registered skill is a
            // Tier2ElementalAttackSkill. Otherwise Tier 1 is off and Tier 2 stays off. Other
            // effects are disabled first so Tier 2 is the only one active.
            Skill tier2Skill = SkillManager.getSkill(tier2Id).orElse(null);
            if (tier2Skill instanceof Tier2ElementalAttackSkill t2) {
                data.disableAllAttackEffects();
                t2.setActive(data, true);
            }
        }

        // Update capability and sync
        if (player instanceof ServerPlayer serverPlayer) {
            // Capability removal, the chat message and markDirty happen only for a ServerPlayer;
            // other player types get the data changes above without a sync.
            PlayerEventHandler.removeSkillFromCapability(serverPlayer, getSkillId());

            // Announce the evolution in chat
            String t1Name = this.getName();
            // The message hard-codes "LV. 10" and "LV. 1". These match getMaxLevel and the
            // addSkill level only while those stay 10 and 1.
            String t2Name = SkillManager.getDisplayName(tier2Id);

            // Format:
            // ----------------------------------------
            // SKILL PROFICIENCY REACHED.
            // SKILL [Fire Attack: LV. 10] HAS EVOLVED INTO [Flame Attack: LV. 1]
            // ----------------------------------------

            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);

            // Build the description dynamically
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_(t1Name + ": LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[" + t2Name + ": LV. 1]").m_130940_(ChatFormatting.GREEN));

            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(title);
            serverPlayer.m_213846_(change);
            serverPlayer.m_213846_(separator);

            // This runs last so the sync includes every change made above.
            SpiderCapability.markDirty(serverPlayer);
        }
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Check for Tier 2 evolution
        if (!player.m_9236_().f_46443_) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                SkillInstance tier1Instance = data.getSkillInstance(getSkillId());

                // Evolution needs max level, experience at or above the required amount, and the
                // instance's own canSkillEvolve, checked on every server tick.
                if (tier1Instance != null && tier1Instance.isMaxLevel() &&
                        tier1Instance.getExperience() >= tier1Instance.getRequiredExperience() &&
                        tier1Instance.canSkillEvolve()) {
                    evolveToTier2(player, data, tier1Instance);
                }
            });
        }
    }

    @Override
    public String getDescription() {
        String elementName = getElement().getDisplayName().toLowerCase();
        return "Imbues your strikes with the essence of " + elementName + ". The raw elemental power ravages the body when unleashed bare-handed, and corrodes held weapons from within.";
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of(getTier2SkillId());
    }

    @Override
    public List<String> getBehavior() {
        List<String> lines = new ArrayList<>();
        String elemName = getElement().getDisplayName();

        lines.add("Active Skill: " + elemName + " Attack (Toggle)");
        lines.add("");
        lines.add("Effect: Converts your attacks to " + elemName + " damage");
        lines.add("");
        lines.add("Mechanics:");
        lines.add("  Recoil damage when attacking without weapon:");
        // These figures restate getRecoilPercent and getDurabilityPenalty at levels 1 and 10: 0.5
        // - 0 = 50%, 0.5 - 9 × 0.0444 = 10%, and 10 - 9 = 1. Change them together.
        lines.add("    Lv1: 50%, Lv10: 10% of dealt damage");
        lines.add("  Durability penalty when using weapon:");
        lines.add("    Lv1: 10 durability, Lv10: 1 durability");
        lines.add("");
        lines.add("Evolution: Auto-evolves to Super-Enhancement at LV.10 with 100% EXP");
        lines.add("");
        lines.add("Tier 2 (Super-Enhancement):");
        lines.add("  Reduced penalties: Lv1: 25% recoil, Lv10: 5% recoil");
        lines.add("  Durability: Lv1: 5, Lv10: 0");
        lines.add("  Per-skill effects on hit (see specific skill)");

        return lines;
    }
}
