/*
 * Implements a toggleable passive skill that drains MP while switched on and sends the player's
 * client a sync packet whenever it is toggled. Each tick, onTick finds this skill's instance in
 * the player's spider data. Every 20 game ticks on the server side it charges the MP cost, and if
 * the charge fails it switches the skill off and calls onToggle, which sends a TactileSyncPacket.
 * The static helpers read the same instance by SKILL_ID to report ownership, level and toggle
 * state.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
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
     * Must match the id given to the constructor and the literal used in onTick, or the static
     * helpers and the tick logic will look up different instances.
     */
    public static final String SKILL_ID = "tactile_enhancement";

    public TactileEnhancementSkill() {
        super("tactile_enhancement", "Tactile Enhancement",
                new ResourceLocation("aldeto", "textures/gui/skills/tactile_enhancement.png"),
                SkillType.PASSIVE, false, "Passive");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Does nothing when the player has no spider data or no instance of this skill.
        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            PlayerSpiderData data = (PlayerSpiderData) spiderData;
            SkillInstance instance = data.getSkillInstance("tactile_enhancement");

            if (instance != null && instance.isEnabled() && !player.m_9236_().f_46443_) {
                // Consume MP every second (20 ticks)
                if (player.m_9236_().m_46467_() % 20 == 0) {
                    // Math.max stops a negative cost from adding MP. With the cost of 1 set below,
                    // a minute switched on spends 1200 / 20 = 60 MP.
                    int mpCost = Math.max(0, getMpCost());
                    if (!data.consumeMP(mpCost)) {
                        // The instance is disabled before onToggle(false) runs, so the packet it
                        // sends carries level 0 and matches the new state.
                        instance.setEnabled(false);
                        onToggle(player, instance, false);
                    }
                }
            }
        });
    }

    @Override
    public int getCooldown(int level) { return 0; }

    @Override
    public float getBaseGain() { return 2.0f; }

    @Override
    public int getBaseCost() { return 200; }

    @Override
    public int getMpCost() { return 1; }

    @Override
    public String getDescription() {
        return "Heightened sensitivity and dexterity allow intuitive manipulation of items and containers. Sort, transfer, and manage inventory with supernatural ease.";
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
        // Only a ServerPlayer can be addressed by PacketDistributor.PLAYER, so other Player types
        // send nothing.
        if (player.m_9236_().f_46443_) return;
        if (player instanceof ServerPlayer sp) {
            // Switching on at level 6 sends TactileSyncPacket(6, true). Switching off sends (0,
            // false), and switching on with a null instance sends (0, true).
            int level = active && instance != null ? instance.getLevel() : 0;
            NetworkManager.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new TactileSyncPacket(level, active)
            );
        }
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // No level or MP condition applies to toggling from the skill list.
        return true;
    }

    @Override
    public boolean isToggleActive(Player player, SkillInstance instance) {
        // This is the same flag that onTick clears when MP runs out.
        return instance != null && instance.isEnabled();
    }

    public static boolean hasSkill(Player player) {
        // Yields false when the player has no spider data.
        return (Boolean) SpiderCapability.getSpiderData(player).map(spiderData -> {
            PlayerSpiderData data = (PlayerSpiderData) spiderData;
            return data.hasSkill(SKILL_ID);
        }).orElse(false);
    }

    public static int getSkillLevel(Player player) {
        // Returns the stored level even while the skill is switched off, and 0 when the data or
        // instance is missing. Use isEnabled for the toggle state.
        return (Integer) SpiderCapability.getSpiderData(player).map(spiderData -> {
            PlayerSpiderData data = (PlayerSpiderData) spiderData;
            SkillInstance instance = data.getSkillInstance(SKILL_ID);
            return instance != null ? instance.getLevel() : 0;
        }).orElse(0);
    }

    public static boolean isEnabled(Player player) {
        return (Boolean) SpiderCapability.getSpiderData(player).map(spiderData -> {
            PlayerSpiderData data = (PlayerSpiderData) spiderData;
            SkillInstance instance = data.getSkillInstance(SKILL_ID);
            return instance != null && instance.isEnabled();
        }).orElse(false);
    }
}
