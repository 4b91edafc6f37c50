package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OpenPreciseMagicChargeGuiPacket;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Tier 2: Precise Magic Power Operation
 * <p>
 * Toggled from the skill list; while enabled it adds one more second of MP regen each second
 * and slowly gains experience.
 * <p>
 * Active Effect:
 * - Opens the Magic Charge configuration GUI
 * <p>
 * This is the final tier — it cannot evolve further.
 */
public class PreciseMagicPowerOperationSkill extends Skill {

    /**
     * The id passed here is what getId() returns, and onTick uses it to look up this skill's
     * instance.
     */
    public PreciseMagicPowerOperationSkill() {
        super("precise_magic_power_operation", "Precise Magic Power Operation",
                new ResourceLocation("aldeto", "textures/gui/skills/precise_magic_power_operation.png"), SkillType.ACTIVE, false, "Magic");
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return true; // Can always toggle precise magic power operation
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // Only change enabled state, don't modify other skills
        if (instance != null) {
            // A null instance is ignored, so toggling without an instance changes nothing.
            instance.setEnabled(active);
        }
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player == null || player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance(getId());
            // Experience and the MP bonus only accrue while an instance exists and is enabled, so
            // onToggle alone starts and stops the gain.
            if (instance == null || !instance.isEnabled()) return;

            // Once per second: the MP bonus, and slowly increasing experience
            if (player.f_19797_ % 20 == 0) {
                // Tier 1's MP regen bonus, without its SP cost: one more second of the regular
                // regen (at least 1), capped at max MP.
                int currentMp = data.getMP();
                int maxMp = data.getMaxMP();
                if (currentMp < maxMp) {
                    data.setMP(Math.min(maxMp, currentMp + Math.max(1, data.getMPRegenPerSecond())));
                }

                // Higher levels gain less and the result is truncated once, when it is added:
                // level 0 gives 3 * 1.0 = 3, level 5 gives 3 * 0.667 = 2, level 10 gives 3 * 0.5 =
                // 1.5, which becomes 1.
                float levelFactor = 1.0f / (1.0f + level * 0.1f);
                float exp = getBaseGain() * levelFactor;
                if (data.hasTitle("Ruler of Wisdom")) {
                    exp *= 1.1f;
                }
                instance.addExperience((int) exp, player);
            }

            if (instance.isCasting()) {
            }
        });
    }


    @Override
    public void onActivate(Player player, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        // Send packet to open Magic Charge GUI
        if (player instanceof ServerPlayer sp) {
            // The GUI is opened by a packet, and only a ServerPlayer can be sent one.
            NetworkManager.sendToPlayer(sp, new OpenPreciseMagicChargeGuiPacket());
        }
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        return super.completeExecution(player, instance, modeIndex);
    }

    @Override
    public int getCooldown(int level) {
        return 0; // No cooldown
    }

    @Override
    public float getBaseGain() {
        return 3.0f; // Passive EXP gained every second while enabled
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public String getDescription() {
        return "Through relentless training, you have refined your mana control to an art form. "
                + "The clumsiness of your earlier technique vanishes — no longer do you sacrifice movement "
                + "for magical power. You weave mana through your body with surgical precision, maintaining "
                + "full mobility while channeling immense arcane energy.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Toggle Skill: Enhanced mana regeneration + magic charge config",
                "  • Enable/disable from skill list",
                "",
                "Passive Effect (while enabled):",
                "  • Grants full mobility (no Slowness)",
                "  • No SP cost for mana regen",
                "  • Maintains enhanced mana regeneration from Tier 1",
                "",
                "Activation Effect:",
                "  • Opens Magic Charge configuration GUI",
                "  • Configure MP drain rate for hold-to-charge magic",
                "",
                "Charge System (while enabled + empty hands):",
                "  • Hold right-click after casting magic to pour MP for bonus damage",
                "  • Configurable drain rate (percent or flat mode)",
                "  • Max MP cap: Level x 10% x Magic stat (or unlimited at Lv10/Height of Occultism)",
                "  • Out of MP: charge stops and damage is finalized immediately",
                "",
                "Improvement over Tier 1:",
                "  • Tier 1: Slows movement, costs SP, fixed 1% magic/sec charge rate",
                "  • Tier 2: Full mobility, no SP cost, configurable charge rate",
                "",
                "Note: Final tier - cannot evolve further"
        );
    }

    @Override
    public float getBaseExp() {
        return 210.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.4f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.15f;
    }

    @Override
    public float getTypeModifier() {
        return 1.15f;
    }
}
