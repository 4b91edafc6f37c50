/*
 * Defines a toggleable passive skill whose state is mirrored to the owning ServerPlayer through
 * TactileSyncPacket: onToggle sends the instance level when turned on and 0 when off. The tick
 * handler charges MP and grants experience on every 20th m_46467_() value. It disables the skill
 * and sends the off packet when MP runs out, and re-sends the on packet after a level-up. The
 * static hasSkill, getSkillLevel and isEnabled checks also accept five_senses_enhancement or
 * five_senses_super_enhancement when their sense index 3 is active, so those skills stand in for
 * this one.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.tactile.TactileSyncPacket;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

public class TactileEnhancementSkill extends Skill {

    /**
     * Single id used for the constructor and every data lookup in this class.
     */
    public static final String SKILL_ID = "tactile_enhancement";

    public TactileEnhancementSkill() {
        super(SKILL_ID,
                "Tactile Enhancement",
                new ResourceLocation("aldeto", "textures/gui/skills/tactile_enhancement.png"),
                SkillType.PASSIVE,
                false,
                "Passive"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance(SKILL_ID);

            if (instance == null || !instance.isEnabled()) return;
            if (player.m_9236_().f_46443_) return;

            // Consume MP passively (1 MP/sec)
            if (player.m_9236_().m_46467_() % 20 == 0) {
                int mpCost = Math.max(0, getMpCost());
                if (!data.consumeMP(mpCost)) {
                    instance.setEnabled(false);
                    // Sending the off packet keeps the player's side from still treating the skill
                    // as on after MP runs out.
                    onToggle(player, instance, false);
                    return;
                }

                // EXP: base_gain=2, applied every 20 ticks
                float baseGain = getBaseGain();
                // Level 0 gives 2 experience, and level 5 gives 2/1.5 = 1.33, truncated to 1. From
                // level 11 the factor drops below 0.5 and the grant becomes 0 unless the title
                // multiplier lifts it to 1.
                float levelFactor = 1.0f / (1 + level * 0.1f);
                if (data.hasTitle("Ruler of Greed")) {
                    baseGain *= 1.1f;
                }
                int levelBefore = instance.getLevel();
                instance.addExperience((int)(baseGain * levelFactor), player);
                // A level change re-sends the on packet so the synced level matches, e.g. reaching
                // level 3 sends 3 for the level-gated features listed in getBehavior.
                if (instance.getLevel() != levelBefore && instance.isEnabled()) {
                    onToggle(player, instance, true);
                }
            }
        });
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of(
                "five_senses_enhancement",
                "five_senses_super_enhancement"
        );
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public float getBaseGain() { return 2.0f; }

    @Override
    public int getBaseCost() { return 200; }

    @Override
    public int getMpCost() { return 1; }

    @Override
    public String getDescription() {
        return "Heightened sensitivity and dexterity allow intuitive manipulation of items " +
                "and containers. Sort, transfer, and manage inventory with supernatural ease.";
    }

    @Override
    public float getBaseExp() { return 50.0f; }

    @Override
    public float getGrowthRate() { return 1.3f; }

    @Override
    public float getDifficultyModifier() { return 1.0f; }

    @Override
    public float getTypeModifier() { return 1.1f; }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Skill: Inventory management through supernatural dexterity",
                "",
                "Level 1 - Sort:",
                "  • Sort button appears in container screens (chests, barrels, etc.)",
                "  • Sorts player inventory and container contents by category",
                "  • Category order: Weapons > Tools > Ranged > Armor > Food > Blocks > Misc",
                "",
                "Level 3 - Hotbar Swap:",
                "  • Press the Swap Hotbar key to swap hotbar with next inventory row (cycles through 3 rows)",
                "  • Hold the Swap Hotbar key + Scroll to swap with a specific row",
                "",
                "Level 6 - Auto Tool Switch:",
                "  • When held tool/weapon breaks, auto-equips the best matching replacement",
                "  • Prioritizes same item type, then same tool category",
                "  • Selects highest tier, then lowest durability",
                "",
                "Level 9 - Quick Transfer:",
                "  • 4 buttons appear in container screens",
                "  • Deposit All: Moves all player inventory items into the container",
                "  • Withdraw All: Moves all container items into player inventory",
                "  • Deposit Match: Moves only items already present in the container",
                "  • Withdraw Match: Moves only items already present in player inventory",
                "",
                "MP Cost: 1 MP per second while toggled on",
                "EXP Gain: 2 EXP per second while toggled on"
        );
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        if (player.m_9236_().f_46443_) return;

        if (player instanceof ServerPlayer sp) {
            // Off packets always carry level 0, and so does an on packet with a null instance.
            int level = active && instance != null ? instance.getLevel() : 0;
            NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> sp),
                    new TactileSyncPacket(level, active)
            );
        }
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return true;
    }

    @Override
    public boolean isToggleActive(Player player, SkillInstance instance) {
        return instance != null && instance.isEnabled();
    }

    /**
     * True when this skill is owned, even if disabled, or when either five-senses skill is owned
     * with sense 3 active; a player without spider data gives false.
     */
    public static boolean hasSkill(Player player) {
        return SpiderCapability.getSpiderData(player).map(data -> {
            return data.hasSkill(SKILL_ID)
                    || (data.hasSkill("five_senses_enhancement")
                        && FiveSensesEnhancementSkill.isSenseActive(data, 3))
                    || (data.hasSkill("five_senses_super_enhancement")
                        && FiveSensesSuperEnhancementSkill.isSenseActive(data, 3));
        }).orElse(false);
    }

    public static int getSkillLevel(Player player) {
        return SpiderCapability.getSpiderData(player).map(data -> {
            SkillInstance instance = data.getSkillInstance(SKILL_ID);
            // An owned instance wins even when disabled, and its level is returned before either
            // five-senses skill is checked.
            if (instance != null) return instance.getLevel();
            if (data.hasSkill("five_senses_enhancement")
                    && FiveSensesEnhancementSkill.isSenseActive(data, 3)) {
                SkillInstance fiveSenses = data.getSkillInstance("five_senses_enhancement");
                // The level comes from the five-senses instance, not from this skill; a missing
                // instance gives 0.
                return fiveSenses != null ? fiveSenses.getLevel() : 0;
            }
            // Reached only when the first five-senses check failed, so that skill takes precedence
            // if both are owned with sense 3 active.
            if (data.hasSkill("five_senses_super_enhancement")
                    && FiveSensesSuperEnhancementSkill.isSenseActive(data, 3)) {
                SkillInstance fiveSensesSuper = data.getSkillInstance("five_senses_super_enhancement");
                return fiveSensesSuper != null ? fiveSensesSuper.getLevel() : 0;
            }
            return 0;
        }).orElse(0);
    }

    public static boolean isEnabled(Player player) {
        return SpiderCapability.getSpiderData(player).map(data -> {
            SkillInstance instance = data.getSkillInstance(SKILL_ID);
            // Unlike getSkillLevel, an owned but disabled instance does not end the check; the
            // five-senses tests still run and can return true.
            if (instance != null && instance.isEnabled()) return true;
            if (data.hasSkill("five_senses_enhancement")
                    && FiveSensesEnhancementSkill.isSenseActive(data, 3)) {
                return true;
            }
            return data.hasSkill("five_senses_super_enhancement")
                    && FiveSensesSuperEnhancementSkill.isSenseActive(data, 3);
        }).orElse(false);
    }
}
