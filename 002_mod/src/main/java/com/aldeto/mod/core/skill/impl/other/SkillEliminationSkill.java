/*
 * Runs a passive skill that, on the server, deletes one randomly chosen other skill from the
 * player's spider data at fixed tick intervals while it is enabled. Once only this skill remains,
 * it removes itself instead. onTick sets a flag in the player data whenever it deletes a skill,
 * and onToggle reads that flag when the skill is disabled to award an advancement criterion.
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

    // Ticks between each skill elimination (about 5 min real-time)
    private static final int TICKS_PER_ELIMINATION = 6000;

    public SkillEliminationSkill() {
        super("skill_elimination", "Skill Elimination",
                new ResourceLocation("aldeto", "textures/gui/skills/skill_elimination.png"),
                SkillType.PASSIVE, false, "Other");
    }

    @Override
    public void onTick(Player player, int level, int mode) {
        // Returns early on the client level, so skills are removed and saved only on the server.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("skill_elimination");
            // A missing instance also stops the loop after this skill has removed itself, because
            // the lookup then finds nothing.
            if (instance == null || !instance.isEnabled()) return;

            // Uses the player's own tick counter rather than time since enabling, so eliminations
            // fire at ticks 6000, 12000 and so on. The first one can come anywhere from 1 to 6000
            // ticks after the skill is turned on.
            if (player.f_19797_ % TICKS_PER_ELIMINATION != 0) return;

            // Collect all skills except itself
            List<String> candidates = new ArrayList<>();
            // Builds a separate list so the random pick can never land on this skill, and so
            // removal does not happen while the skill collection is being iterated.
            for (String skillId : data.getSkills()) {
                if (!skillId.equals("skill_elimination")) {
                    candidates.add(skillId);
                }
            }

            // Player is skill-less now (only elimination left) — delete the skill itself
            if (candidates.isEmpty()) {
                // Removing itself ends all future eliminations, since the instance check above
                // then fails.
                data.removeSkill("skill_elimination");

                if (player instanceof ServerPlayer sp) {
                    sp.m_5661_(
                            Component.m_237113_("\u00a77\u00a7oThe whispers fall silent... \u00a7r\u00a7d[Skill Elimination]\u00a77 has fulfilled its purpose and departed.")
                                    , true);
                    sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                            SoundEvents.f_12228_, SoundSource.PLAYERS, 0.5f, 0.5f);
                }
                // Marks the data dirty so the removal reaches persistence and sync before
                // returning.
                SpiderCapability.markDirty((ServerPlayer) player);
                return;
            }

            // Randomly pick one to eliminate
            String victim = candidates.get(player.m_9236_().f_46441_.m_188503_(candidates.size()));
            // Looks up the display name before removal, so the message can still name the deleted
            // skill.
            String victimName = SkillManager.getDisplayName(victim);

            data.removeSkill(victim);
            data.setHasEliminatedSkills(true); // Checked on disable to grant the advancement

            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(
                        Component.m_237113_("\u00a77\u00a7oA faint whisper echoes... \u00a7r\u00a7c[" + victimName + "]\u00a77 has faded from your memory."), true);
            }
            SpiderCapability.markDirty((ServerPlayer) player);
        });
    }

    @Override
    public int getMaxLevel() {
        // A single level means there is no level-based scaling.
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

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean enabled) {
        // Calls the base toggle handling before the advancement check.
        super.onToggle(player, instance, enabled);
        
        // When disabling the skill after it has eliminated others, grant the Got Tricked advancement
        if (!enabled) {
            PlayerSpiderData data = SpiderCapability.get(player);
            // Only server players who actually lost a skill qualify; disabling before the first
            // elimination awards nothing.
            if (data != null && data.hasEliminatedSkills() && player instanceof ServerPlayer sp) {
                Advancement advancement = sp.f_8924_.m_129889_()
                        .m_136041_(new ResourceLocation("aldeto", "got_tricked_by_the_price"));
                if (advancement != null) {
                    // Awards only the named criterion, and skips this when the advancement is not
                    // loaded.
                    sp.m_8960_().m_135988_(advancement, "got_tricked");
                }
            }
        }
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: When enabled, slowly erases other skills over time",
                "  • Elimination Interval: 6000 ticks (3 in-game days ≈ 5 min real-time)",
                "  • Targets random skill (never self)",
                "  • Player must disable to stop erosion",
                "",
                "MP Cost: 0 (free while active)",
                "Note: Irreversible - deleted skills are lost forever"
        );
    }
}
