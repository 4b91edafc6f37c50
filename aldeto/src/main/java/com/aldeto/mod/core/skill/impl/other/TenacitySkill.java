/*
 * Defines a ten-level skill that cannot be cast and whose only per-tick job is evolution. On the
 * server, onTick looks up the player's instance. Once it is at max level with full experience and
 * canEvolve allows it, evolveToPerseverance replaces it with Perseverance at level 1. Under the
 * TRUE_UNIQUE game rule, the swap is skipped while another player owns Perseverance, and
 * Perseverance is claimed for this player when the swap goes through.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.UniqueSkillOwnershipData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class TenacitySkill extends Skill {

    public TenacitySkill() {
        super("tenacity", "Tenacity",
            new ResourceLocation("aldeto", "textures/gui/skills/tenacity.png"),
            SkillType.ACTIVE, true, "Other");
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public int getBaseCost() {
        // The -1 base cost leaves evolution from Grit, as listed in getNaturalLearningConditions,
        // as the route to this skill.
        return -1;
    }

    @Override
    public String getDescription() {
        return "An unyielding will that refuses to fall. Survives fatal hits by consuming all MP. " +
               "When HP drops to 30% or lower, damage redirects to MP instead.";
    }

    @Override
    public int getCooldown(int level) {
        // 3600 ticks is 180 seconds at 20 ticks per second, matching the three-minute cooldown in
        // getBehavior. The value is the same at every level.
        return 3600;
    }

    @Override
    public int getMpCost() {
        return 0;
    }

    @Override
    public float getBaseGain() {
        return 50.0F;
    }

    @Override
    public float getBaseExp() {
        return 50.0F;
    }

    @Override
    public float getGrowthRate() {
        return 1.5F;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.0F;
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("perseverance");
    }

    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        // Always returns false, so the skill has no manual cast.
        return false;
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Client-side ticks return early, so evolution runs only on the server.
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance(getId());
        // After evolution, Tenacity is removed from the data, so this returns on later ticks and
        // the swap happens only once.
        if (instance == null) return;

        // Evolution check: LV.10 with 100% EXP
        if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() && canEvolve()) {
            // All three conditions must hold on the same tick. Experience at or above the
            // requirement at level 10 triggers the swap on the first tick where canEvolve is true.
            evolveToPerseverance(player, data, instance);
        }
    }

    private void evolveToPerseverance(Player player, PlayerSpiderData data, SkillInstance instance) {
        // True unique: check Perseverance ownership
        if (player instanceof ServerPlayer serverPlayer) {
            boolean trueUnique = serverPlayer.m_9236_().m_46469_()
                .m_46207_(ModGameRules.TRUE_UNIQUE);
            if (trueUnique) {
                UniqueSkillOwnershipData ownershipData = UniqueSkillOwnershipData.get(serverPlayer.m_20194_());
                // If another player already owns Perseverance, the method returns before any
                // change and Tenacity stays in place. onTick then tries again on each following
                // tick.
                if (ownershipData.ensureAndCheckOwnedByAnother(serverPlayer.m_20194_(), "perseverance", serverPlayer.m_20148_())) {
                    return;
                }
            }
        }

        // Read before removeSkill drops the old instance, then copied onto the new one so the
        // toggle state carries over.
        boolean wasEnabled = instance.isEnabled();

        data.removeSkill(getId());
        data.addSkill("perseverance", 1);

        SkillInstance newInstance = data.getSkillInstance("perseverance");
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // True unique: auto-claim perseverance
        if (player instanceof ServerPlayer serverPlayer) {
            boolean trueUnique = serverPlayer.m_9236_().m_46469_()
                .m_46207_(ModGameRules.TRUE_UNIQUE);
            if (trueUnique) {
                // Claimed only after the skill has been added, so the recorded ownership matches
                // what the player now holds.
                UniqueSkillOwnershipData.get(serverPlayer.m_20194_())
                    .claimForPlayer("perseverance", serverPlayer.m_20148_());
            }
        }

        // Remove from capability
        if (player instanceof ServerPlayer serverPlayer) {
            // Tenacity is also removed from the separate skill capability, so both stores agree.
            PlayerEventHandler.removeSkillFromCapability(serverPlayer, getId());

            Component separator = Component.m_237113_("----------------------------------------")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                .m_130940_(ChatFormatting.GREEN);

            Component change = Component.m_237113_("SKILL [")
                .m_7220_(Component.m_237113_("Tenacity: LV. 10").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                .m_7220_(Component.m_237113_("[Perseverance: LV. 1]").m_130940_(ChatFormatting.GREEN));

            // Four lines are sent in order: separator, title, change line, separator again.
            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(title);
            serverPlayer.m_213846_(change);
            serverPlayer.m_213846_(separator);

            // markDirty runs last, so the saved and synced data includes the removal and the new
            // skill.
            SpiderCapability.markDirty(serverPlayer);
        }
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: Survives fatal damage + MP damage redirect",
            "",
            "Pop Effect (same as Grit):",
            "  • Triggers when HP would drop to 0 from damage",
            "  • Consumes ALL current MP, heals by MP amount",
            "  • 3-minute cooldown after each activation",
            "",
            "Passive MP Redirect:",
            "  • When HP <= 30% of max HP, damage redirects to MP",
            "  • Rate: 2 MP consumed per 1 HP of damage",
            "  • MP drains first; HP damage only after MP depleted",
            "",
            "Evolution: Auto-evolves to Perseverance at LV.10 with 100% EXP",
            "",
            "Note: MP acts as a second health bar for this skill.",
            "  MP consumption reduction skills do NOT apply."
        );
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Skill evolution from Grit:",
            "Reach LV. 10 with 100% EXP on Grit"
        );
    }
}
