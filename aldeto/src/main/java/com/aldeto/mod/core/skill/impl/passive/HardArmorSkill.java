/*
 * Toggleable passive "hard_armor" skill that drains MP while enabled, earns EXP from each payment
 * and evolves into "heavy_armor" at level 10. getDefensePlusCorrection gives the flat defense
 * value for a level. onTick works only on the server and only when the player's spider data is
 * present and the skill instance is enabled. On ticks where the tick count is a multiple of 20 it
 * charges MP and grants EXP, or disables the skill if MP is short. On every tick it then checks
 * for evolution, which removes this tier, adds the next at level 1 with the same enabled state,
 * sends a chat announcement and marks the data dirty.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class HardArmorSkill extends Skill {

    public static final String T1_ID = "hard_armor";
    public static final String T2_ID = "heavy_armor";
    private static final int TIER_MAX_LEVEL = 10;

    public HardArmorSkill() {
        super(T1_ID, "Hard Armor", new ResourceLocation("aldeto", "textures/gui/skills/hard_armor.png"), SkillType.PASSIVE, true, "Passive");
    }

    /** Flat защита (очки) на level. 25 + 25*(level-1). */
    public static int getDefensePlusCorrection(int level) {
        // Levels below 1 are treated as 1; each level adds 25, so level 4 gives 100 and level 10
        // gives 250.
        int l = Math.max(1, level);
        return 25 + (25 * (l - 1));
    }

    /** MP 3/s на lv1, +0.5/lvl. Расход каждые 20 тиков = 1 секунду. */
    public static int getMpCostPerSecond(int level) {
        int l = Math.max(1, level);
        // Integer division makes the cost step up every second level; levels of 0 or below are
        // treated as 1 and cost 3.
        return 3 + (l / 2); // lv1:3, lv2:4, lv3:4, ..., lv10:8
    }

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public int getMpCost() { return 0; }

    @Override
    public float getBaseExp() { return 40.0f; }

    @Override
    public float getGrowthRate() { return 1.3f; }

    @Override
    public int getMaxLevel() { return TIER_MAX_LEVEL; }

    @Override
    public float getDifficultyModifier() { return 1.5f; }

    @Override
    public float getTypeModifier() { return 1.1f; }

    @Override
    public int getCooldown(int level) { return 0; }

    @Override
    public List<String> getEvolutionChain() { return List.of(T2_ID); }

    @Override
    public String getDescription() { return "Forge your flesh into something harder than mortal skin — each use of this art adds another layer of hardened integument. Your body becomes a weapon in its own right, turning aside blows that would stagger lesser warriors. Master this hardening, and even your skin becomes armor."; }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player == null || player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {

            SkillInstance instance = data.getSkillInstance(T1_ID);
            // The enabled state is read from the player's own instance, while the level used for
            // costs and EXP comes from the caller.
            if (instance == null || !instance.isEnabled()) return;

            int mpPerSecond = getMpCostPerSecond(level);
            if (player.f_19797_ % 20 == 0) {
                // On shortfall the skill is switched off and the tick ends, so no EXP is granted
                // and no evolution check runs.
                if (!data.consumeMP(mpPerSecond)) {
                    // Нет MP — автоматически выключаем навык
                    instance.setEnabled(false);
                    return;
                }
                // Gain EXP: 3 * (1 / (1 + level * 0.1))
                float baseGain = 3.0f;
                float levelFactor = 1.0f / (1.0f + level * 0.1f);
                // The cast truncates: level 1 gives 3 / 1.1 ≈ 2.73, so 2 EXP; level 10 gives 3 / 2
                // = 1.5, so 1 EXP.
                instance.addExperience((int) (baseGain * levelFactor), player);
            }

            // Checked on every tick, not only on charging ticks, using the caller's level against
            // the tier cap of 10.
            if (level >= getMaxLevel()
                    && instance.getExperience() >= instance.getRequiredExperience()
                    && instance.canSkillEvolve()) {
                if (data.hasSkill(T2_ID)) return;

                String oldSkillId = T1_ID;
                String nextTierId = T2_ID;
                // Read before removal so the next tier starts in the same on/off state.
                boolean wasEnabled = instance.isEnabled();

                // Removal comes before adding so the new tier is added and then looked up on its
                // own.
                data.removeSkill(oldSkillId);
                data.addSkill(nextTierId, 1);

                SkillInstance nextInst = data.getSkillInstance(nextTierId);
                if (nextInst != null) nextInst.setEnabled(wasEnabled);

                if (player instanceof ServerPlayer sp) {
                    PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);

                    // Display names are upper-cased for the announcement, matching its all-caps
                    // wording.
                    String oldName = SkillManager.getDisplayName(oldSkillId).toUpperCase();
                    String newName = SkillManager.getDisplayName(nextTierId).toUpperCase();

                    Component separator = Component.m_237113_("----------------------------------------")
                            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
                    Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                            .m_130940_(ChatFormatting.GREEN);
                    Component change = Component.m_237113_("SKILL [")
                            .m_7220_(Component.m_237113_(oldName + ": LV. " + level).m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                            .m_7220_(Component.m_237113_("[" + newName + ": LV. 1]").m_130940_(ChatFormatting.GREEN));

                    sp.m_213846_(separator);
                    sp.m_213846_(title);
                    sp.m_213846_(change);
                    sp.m_213846_(separator);

                    // Marked dirty after the swap so the new skill set is saved or synced.
                    SpiderCapability.markDirty(sp);
                }
            }
        });
    }
}
