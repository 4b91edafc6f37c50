/*
 * Runs a passive skill that, while its instance is enabled, deletes one randomly chosen skill from
 * the player's spider data each time the tick counter reaches a multiple of 6000. Candidates
 * exclude the skill itself, any skill SkillManager reports as unique, and every id in
 * excludedSkills. Once no candidate remains, the skill removes itself. Each deletion sets a flag
 * on the player data, and onToggle reads that flag when the skill is switched off to grant an
 * advancement. Every change goes through PlayerSpiderData and is then published with
 * SpiderCapability.markDirty.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

public class SkillEliminationSkill extends Skill {

    /**
     * onTick compares this with the player's tick counter, so at 20 ticks per second one skill is
     * removed about every five minutes.
     */
    private static final int TICKS_PER_ELIMINATION = 6000;

    /**
     * Skill ids shielded from elimination on top of unique skills and this skill itself; matching
     * is exact string equality against the ids in data.getSkills().
     */
    private String[] excludedSkills = {
            "fire_wyrm",
            "earth_wyrm",
            "earth_dragon",
            "fire_dragon",
            "light_wyrm",
            "light_dragon",
            "dark_wyrm",
            "dark_dragon",
            "water_wyrm",
            "water_dragon",
            "wind_wyrm",
            "wind_dragon",
            "n_i_w",
            "height_of_occultism",
            "celestial_power",
            "enma",
            "conquest",
            "sublimation",
            "harmony",
            "hades",
            "vampire",
            "higher_vampire",
            "ice_wyrm",
            "ice_dragon",
            "lightning_wyrm",
            "lightning_dragon",
            "conviction",
            "wisdom",
            "wrath",
            "pride",
            "gluttony",
            "lust",
            "envy",
            "sloth",
            "greed",
            "diligence",
            "charity",
            "humility",
            "chastity",
            "temperance",
            "mercy",
            "perseverance"
    };

    public SkillEliminationSkill() {
        super(
                "skill_elimination",
                "Skill Elimination",
                new ResourceLocation("aldeto", "textures/gui/skills/skill_elimination.png"),
                SkillType.PASSIVE,
                false,
                "Other"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // This level flag gates the whole method: when it is set, nothing is read or removed.
        if (player.m_9236_().f_46443_) return;

        // ifPresent skips players without spider data. The instance is looked up again here
        // because onTick's level and mode arguments do not say whether the skill is enabled.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("skill_elimination");
            if (instance == null || !instance.isEnabled()) return;

            // Only run when enabled, once every TICKS_PER_ELIMINATION ticks
            if (player.f_19797_ % TICKS_PER_ELIMINATION != 0) return;

            // Collect the skills that may be eliminated
            List<String> eliminatable = new ArrayList<>();
            // A skill qualifies only if it passes all three filters; with data holding
            // skill_elimination, snatch and wrath, only snatch is eligible.
            for (String skillId : data.getSkills()) {
                if (!skillId.equals("skill_elimination") &&
                        !SkillManager.isUniqueSkill(skillId) &&
                        !List.of(excludedSkills).contains(skillId)) {
                    eliminatable.add(skillId);
                }
            }

            // Self-removal happens at the first interval after the last candidate is gone, and
            // this path does not call setHasEliminatedSkills.
            if (eliminatable.isEmpty()) {
                // No skills left to eliminate - remove this skill itself
                data.removeSkill("skill_elimination");
                if (player instanceof ServerPlayer sp) {
                    sp.m_5661_(
                            Component.m_237113_("§7§oThe whispers fall silent... §r§d[Skill Elimination]§7 has fulfilled its purpose and departed."),
                            true
                    );
                    sp.m_9236_().m_6263_(
                            null,
                            sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                            SoundEvents.f_12228_,
                            SoundSource.PLAYERS,
                            0.5f, 0.5f
                    );
                }
                // markDirty publishes the removal of this skill from the data.
                SpiderCapability.markDirty((ServerPlayer) player);
                return;
            }

            // Pick a random skill to eliminate
            String victim = eliminatable.get(player.m_9236_().f_46441_.m_188503_(eliminatable.size()));
            // The display name is resolved by id through SkillManager for the chat message below.
            String victimName = SkillManager.getDisplayName(victim);

            // Remove the skill
            data.removeSkill(victim);
            // The flag is sticky: nothing in this class clears it, and onToggle only reads it.
            data.setHasEliminatedSkills(true);

            // Notify player
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(
                        Component.m_237113_("§7§oA faint whisper echoes... §r§c[" + victimName + "]§7 has faded from your memory."),
                        true
                );
            }

            SpiderCapability.markDirty((ServerPlayer) player);
        });
    }

    /**
     * With one level, no cooldown and zero cost, nothing about the effect scales or is charged.
     */
    @Override
    public int getMaxLevel() {
        return 1;
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public int getBaseCost() {
        return 0;
    }

    @Override
    public String getDescription() {
        return "A peculiar skill of unknown origin. Whispers speak of its power to untangle the threads of learned abilities, though at what cost remains unclear. Some say it was crafted by a forgotten sage seeking to return to a blank slate. Others claim it is merely a test of willpower.";
    }

    /**
     * After the base toggle handling, a switch to inactive grants the got_tricked criterion of
     * aldeto:got_tricked_by_the_price. It does so only for a ServerPlayer whose data records at
     * least one elimination.
     */
    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        super.onToggle(player, instance, active);

        if (!active) {
            // Skill is being disabled - check if it removed anything
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && data.hasEliminatedSkills() && player instanceof ServerPlayer sp) {
                // Try to grant the advancement
                Advancement advancement = sp.f_8924_.m_129889_().m_136041_(
                        new ResourceLocation("aldeto", "got_tricked_by_the_price")
                );
                // A missing advancement is skipped quietly instead of failing the toggle.
                if (advancement != null) {
                    sp.m_8960_().m_135988_(advancement, "got_tricked");
                }
            }
        }
    }

    /**
     * Display text only; the interval figure here is written out by hand and does not read
     * TICKS_PER_ELIMINATION.
     */
    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: When enabled, slowly erases other skills over time",
                "  • Elimination Interval: 6000 ticks (3 in-game days ≈ 5 min real-time)",
                "  • Targets random skill (never self or unique skills)",
                "  • Player must disable to stop erosion",
                "",
                "MP Cost: 0 (free while active)",
                "Note: Irreversible - deleted skills are lost forever"
        );
    }


}
