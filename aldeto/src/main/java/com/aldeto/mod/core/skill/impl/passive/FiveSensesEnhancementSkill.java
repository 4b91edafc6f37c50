/*
 * Implements five_senses_enhancement as one skill holding five on/off senses (indices 0–4), whose
 * marks are stored in the player's spider data. completeExecution flips one sense and calls
 * sendModePacket, which sends the matching client packet and, for smell, also registers the player
 * with EntityTrailTracker. onToggle, and an MP shortfall in onTick, resend or cancel the packets
 * for every sense that is marked on. onTick charges 1 MP and grants experience when m_46467_() is
 * a multiple of 20 and some sense is on. It also swaps this skill for
 * five_senses_super_enhancement once the evolution conditions hold. integrateExistingSkills turns
 * the five older sense skills into experience for this one.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * 原版 - 五感增强 (Five Senses Enhancement)
 * 
 * Unified sensory skill combining Vision/Auditory/Olfactory/Tactile/Taste.
 * Features 5 independent toggle modes. Each mode can be toggled on/off,
 * and the skill consumes 1 MP per second while any mode is active.
 * 
 * Modes:
 * 1. Vision: Adjustable entity render distance multiplier
 * 2. Auditory: Sound volume enhancement (1.0 + 0.2 × level)
 * 3. Olfactory: Entity trail range (3 × level blocks)
 * 4. Tactile: Inventory management (sort, swap, quick transfer)
 * 5. Taste: +10% food nutrition passive
 * 
 * Integration: Replaces vision_enhancement, auditory_enhancement,
 * olfactory_enhancement, tactile_enhancement, taste_enhancement.
 * Integrating retains 1/4 EXP from original skills.
 */
public class FiveSensesEnhancementSkill extends Skill {

    // The 5 sub-skill IDs to integrate
    public static final String[] SENSORY_SKILL_IDS = {
            "vision_enhancement",
            "auditory_enhancement",
            "olfactory_enhancement",
            "tactile_enhancement",
            "taste_enhancement"
    };

    // Mode names for toggle display
    private static final String[] MODE_NAMES = {
            "Vision", "Auditory", "Olfactory", "Tactile", "Taste"
    };

    public FiveSensesEnhancementSkill() {
        super("five_senses_enhancement", "Five Senses Enhancement",
                new ResourceLocation("aldeto", "textures/gui/skills/five_senses_enhancement.png"),
                SkillType.ACTIVE, true, "Passive");

        // Register 5 toggle modes
        addMode("Vision");       // mode 0
        addMode("Auditory");     // mode 1
        addMode("Olfactory");    // mode 2
        addMode("Tactile");      // mode 3
        addMode("Taste");        // mode 4
    }

    @Override
    public List<String> getEvolutionChain() {
        // The single next tier; onTick uses the same id when it performs the evolution.
        return List.of("five_senses_super_enhancement");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_)
            return;
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("five_senses_enhancement");
            if (instance == null || !instance.isEnabled())
                return;

            // MP cost: 1 per second while any mode is active
            if (isAnyModeActive(data) && player.m_9236_().m_46467_() % 20 == 0) {
                // If consumeMP(1) fails, the skill shuts off completely. Cancel packets are sent
                // before the marks are cleared, because sendDisablePackets only acts on senses
                // still marked on; clearing first would send nothing.
                if (!data.consumeMP(1)) {
                    // MP insufficient, disable skill
                    instance.setEnabled(false);
                    sendDisablePackets(player, data);
                    disableAllModes(data);
                    return;
                }

                // EXP gain: only while any mode active
                float baseGain = getBaseGain();
                // Higher levels earn less: level 0 gives 3.0 and level 10 gives 1.5, which
                // truncates to 1. The Ruler of Sloth bonus (3.3 and 1.65) does not change either
                // result after truncation.
                float levelFactor = 1.0f / (1.0f + level * 0.1f);
                if (data.hasTitle("Ruler of Sloth"))
                    baseGain *= 1.1f;
                // The int cast drops the fraction on every grant, and the fractions are not
                // carried over to the next grant.
                instance.addExperience((int) (baseGain * levelFactor), player);
            }

            // Evolution check
            if (level >= getMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()
                    && instance.canSkillEvolve()) {
                // This block runs only when level is at least getMaxLevel (10), experience has
                // reached the requirement and canSkillEvolve is true. If the player already has
                // the next tier, nothing happens and this skill stays.
                String nextTierId = "five_senses_super_enhancement";
                if (!data.hasSkill(nextTierId)) {
                    String oldSkillId = getId();
                    // The enabled flag is read before removeSkill so that the new tier starts in
                    // the same on/off state.
                    boolean wasEnabled = instance.isEnabled();
                    data.removeSkill(oldSkillId);
                    // The new tier is added at level 1 and then looked up again; a null lookup
                    // leaves its enabled state as addSkill set it.
                    data.addSkill(nextTierId, 1);
                    SkillInstance nextInst = data.getSkillInstance(nextTierId);
                    if (nextInst != null)
                        nextInst.setEnabled(wasEnabled);

                    if (player instanceof ServerPlayer sp) {
                        // The old skill is removed both from data and, through PlayerEventHandler,
                        // from the capability side before the chat announcement is built.
                        PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);

                        String oldName = SkillManager.getDisplayName(oldSkillId).toUpperCase();
                        String newName = SkillManager.getDisplayName(nextTierId).toUpperCase();

                        net.minecraft.network.chat.Component separator = net.minecraft.network.chat.Component
                                .m_237113_("----------------------------------------")
                                .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY,
                                        net.minecraft.ChatFormatting.STRIKETHROUGH);
                        net.minecraft.network.chat.Component title = net.minecraft.network.chat.Component
                                .m_237113_("SKILL PROFICIENCY REACHED.")
                                .m_130940_(net.minecraft.ChatFormatting.GREEN);
                        // The middle line reads, for example, SKILL [<OLD NAME>: LV. 10] HAS
                        // EVOLVED INTO [<NEW NAME>: LV. 1], with both display names upper-cased.
                        net.minecraft.network.chat.Component change = net.minecraft.network.chat.Component.m_237113_("SKILL [")
                                .m_7220_(net.minecraft.network.chat.Component
                                        .m_237113_(oldName + ": LV. " + level).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                                .m_7220_(net.minecraft.network.chat.Component.m_237113_("] HAS EVOLVED INTO "))
                                .m_7220_(net.minecraft.network.chat.Component.m_237113_("[" + newName + ": LV. 1]")
                                        .m_130940_(net.minecraft.ChatFormatting.GREEN));

                        // The separator is sent before and after the two message lines so that it
                        // frames them.
                        sp.m_213846_(separator);
                        sp.m_213846_(title);
                        sp.m_213846_(change);
                        sp.m_213846_(separator);

                        // markDirty is called only after the removal, addition and messages are
                        // all done.
                        SpiderCapability.markDirty(sp);
                    }
                }
            }
        });
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        if (player.m_9236_().f_46443_)
            return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // setEnabled runs inside ifPresent, so without capability data the toggle changes
            // nothing.
            instance.setEnabled(active);

            // Enabling resends packets only for senses still marked on. Disabling sends cancels
            // and then clears all five marks, so a later re-enable starts with every sense off and
            // sends nothing.
            if (active) {
                // Re-enable: restore sensory packets for all previously active modes
                sendEnablePackets(player, data);
            } else {
                // Disable: send disable packets for all modes and clear mode data
                sendDisablePackets(player, data);
                disableAllModes(data);
            }
        });
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // modeIndex 0 is ignored, 1-5 toggle sense 0-4
        int senseIndex = modeIndex - 1;
        // modeIndex 3 maps to sense 2 (Olfactory). A modeIndex of 0, or above 5, returns false and
        // changes nothing.
        if (senseIndex < 0 || senseIndex >= SENSORY_SKILL_IDS.length)
            return false;

        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null)
            return false;

        // While the skill is disabled the marks cannot be flipped here; only a ServerPlayer is
        // shown the reason.
        if (!instance.isEnabled()) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(
                        net.minecraft.network.chat.Component.m_237113_("§cCannot toggle Five Senses modes while disabled!"),
                        true);
            }
            return false;
        }

        // Toggle the selected mode
        boolean currentState = data.isFiveSensesModeActive(senseIndex);
        boolean newState = !currentState;
        // The new mark is stored before any packet is sent; for a caller that is not a
        // ServerPlayer, only the mark changes.
        data.setFiveSensesMode(senseIndex, newState);

        if (player instanceof ServerPlayer sp) {
            int level = instance.getLevel();
            // The instance's current level sets the packet strength, so the effect does not follow
            // later level-ups until the sense is toggled again.
            sendModePacket(sp, senseIndex, level, newState);

            String status = newState
                    ? "§a[Five Senses] " + MODE_NAMES[senseIndex] + " §aEnabled"
                    : "§c[Five Senses] " + MODE_NAMES[senseIndex] + " §cDisabled";
            sp.m_5661_(net.minecraft.network.chat.Component.m_237113_(status), true);
        }

        return true;
    }

    @Override
    public boolean consumeResources(Player player, SkillInstance instance, int modeIndex) {
        // MP is drained per second in onTick, so no initial consumption
        return true;
    }

    @Override
    public int getMpCost() {
        // Zero, matching consumeResources, which always allows the use.
        return 0;
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return true;
    }

    @Override
    public String getDescription() {
        return "The pinnacle of sensory mastery — a unified command over all five fundamental senses. " +
                "Each sense may be awakened independently, granting its enhanced perception at will. " +
                "Though the power is vast, it demands constant tribute from your mana reserves " +
                "with each sense you maintain active.";
    }

    @Override
    public float getBaseExp() {
        return 50;
    }

    @Override
    public int getBaseCost() {
        return 400;
    }

    @Override
    public float getGrowthRate() {
        return 1.4f;
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    } // No cooldown

    @Override
    public float getDifficultyModifier() {
        return 1.5f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public float getBaseGain() {
        return 3.0f;
    }

    @Override
    public int getMaxLevel() {
        // The evolution check in onTick compares the level against this cap.
        return 10;
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Skill: Combines all 5 sensory skills into one toggleable skill",
                "  • MP Cost: 1 per second while ANY mode is active",
                "  • 5 Modes: Vision, Auditory, Olfactory, Tactile, Taste",
                "  • Component sensory skills are removed upon learning",
                "",
                "Mode Toggle: Use skill to cycle modes on/off independently",
                "",
                "Effects per mode (sent on toggle, not every tick):",
                "  • Vision: Entity render distance multiplier (1.0 + level × 0.25)",
                "  • Auditory: Sound volume multiplier (1.0 + level × 0.2)",
                "  • Olfactory: Entity trail range (level × 3 blocks)",
                "  • Tactile: Inventory management (sort, swap, quick transfer)",
                "  • Taste: +10% food nutrition per level (passive, no toggle packet)",
                "",
                "EXP Sources: Tick-based while ANY mode is active",
                "  • baseGain = 3",
                "  • levelFactor = 1 / (1 + level × 0.1)",
                "  • EXP per second = baseGain × levelFactor",
                "  • Title Bonus: +10% EXP (Ruler of Sloth)",
                "",
                "Integration: Grants EXP from original sensory skill levels",
                "  • EXP = Σ(getExpToLevelUp(i) / 4) for each original skill");
    }

    // ========== Integration ==========

    /**
     * Integrate the 5 original sensory skills into this unified skill.
     * Grants EXP = 1/4 of each integrated skill's total EXP and removes them.
     *
     * @return total EXP granted
     */
    public int integrateExistingSkills(Player player, PlayerSpiderData data) {
        // The body is skipped when f_46443_ is set, and the method then returns 0.
        if (player.m_9236_().f_46443_)
            return 0;

        int totalExp = 0;
        // Each of the five ids is checked. An absent or level-0 skill is left alone, and a skill
        // unknown to SkillManager is skipped and kept.
        for (String skillId : SENSORY_SKILL_IDS) {
            SkillInstance original = data.getSkillInstance(skillId);
            if (original != null) {
                int level = original.getLevel();
                if (level > 0) {
                    Optional<Skill> skillOpt = SkillManager.getSkill(skillId);
                    if (skillOpt.isEmpty())
                        continue;

                    Skill skill = skillOpt.get();
                    // Sums a quarter of getExpToLevelUp for levels 1 through level-1, truncating
                    // each quarter separately. For example, a level-3 skill adds
                    // getExpToLevelUp(1)/4 + getExpToLevelUp(2)/4, while a level-1 skill adds
                    // nothing but is still removed.
                    for (int i = 1; i < level; i++) {
                        totalExp += skill.getExpToLevelUp(i) / 4;
                    }

                    // Remove the original skill
                    data.removeSkill(skillId);
                }
            }
        }

        // Grant EXP directly to this skill
        if (totalExp > 0) {
            // Experience is added only for a ServerPlayer who already has this skill; otherwise
            // the originals are still removed and the total is only returned.
            SkillInstance instance = data.getSkillInstance("five_senses_enhancement");
            if (instance != null && player instanceof ServerPlayer sp) {
                instance.addExperience(totalExp, sp);
            }
        }

        return totalExp;
    }

    // ========== Public Helpers for Other Skills ==========

    /**
     * Check if a specific sense is active on this skill.
     * 
     * @param data      player spider data
     * @param modeIndex 0=Vision, 1=Auditory, 2=Olfactory, 3=Tactile, 4=Taste
     * @return true if the sense mode is active
     */
    public static boolean isSenseActive(PlayerSpiderData data, int modeIndex) {
        // Reads only the stored mark; it does not check whether this skill is learned or enabled.
        return data.isFiveSensesModeActive(modeIndex);
    }

    /**
     * Get the effective level of this skill for a specific sense.
     * Returns the skill level if the mode is active, 0 otherwise.
     *
     * @param data      player spider data
     * @param modeIndex 0=Vision, 1=Auditory, 2=Olfactory, 3=Tactile, 4=Taste
     * @return effective level (0 if mode not active)
     */
    public static int getEffectiveLevel(PlayerSpiderData data, int modeIndex) {
        // Does not check isEnabled: a learned skill whose mark is on yields its level, while an
        // off mark or a missing instance yields 0.
        if (!data.isFiveSensesModeActive(modeIndex))
            return 0;
        SkillInstance instance = data.getSkillInstance("five_senses_enhancement");
        return instance != null ? instance.getLevel() : 0;
    }

    // ========== Private Helpers ==========

    private boolean isAnyModeActive(PlayerSpiderData data) {
        // SENSORY_SKILL_IDS.length (5) stands for the number of senses here and in the other
        // loops, so the id array and the sense indices must stay the same length.
        for (int i = 0; i < SENSORY_SKILL_IDS.length; i++) {
            if (data.isFiveSensesModeActive(i))
                return true;
        }
        return false;
    }

    private void disableAllModes(PlayerSpiderData data) {
        for (int i = 0; i < SENSORY_SKILL_IDS.length; i++) {
            data.setFiveSensesMode(i, false);
        }
    }

    /**
     * level matters only when active is true; the disable path passes 0. Examples at level 4:
     * Vision sends 2.0, Auditory 1.8 and Olfactory 12.0, while Tactile sends the level itself.
     */
    private void sendModePacket(ServerPlayer sp, int senseIndex, int level, boolean active) {
        switch (senseIndex) {
            case 0: // Vision
                if (active) {
                    float visMult = 1.0f + level * 0.25f;
                    com.aldeto.mod.network.NetworkManager.sendToPlayer(sp,
                            new com.aldeto.mod.network.VisionEnhancementPacket(true, visMult));
                } else {
                    com.aldeto.mod.network.NetworkManager.sendToPlayer(sp,
                            new com.aldeto.mod.network.VisionEnhancementPacket(false, 1.0f));
                }
                break;
            case 1: // Auditory
                if (active) {
                    float audMult = 1.0f + level * 0.2f;
                    com.aldeto.mod.network.NetworkManager.sendToPlayer(sp,
                            new com.aldeto.mod.network.AuditoryEnhancementPacket(true, audMult));
                } else {
                    com.aldeto.mod.network.NetworkManager.sendToPlayer(sp,
                            new com.aldeto.mod.network.AuditoryEnhancementPacket(false, 1.0f));
                }
                break;
            case 2: // Olfactory
                if (active) {
                    float range = level * 3.0f;
                    // Adding the player to EntityTrailTracker is what makes the server start
                    // scanning and sending trails. The tracker then re-reads the player's skills
                    // on every record pass.
                    com.aldeto.mod.core.skill.impl.passive.EntityTrailTracker.setActive(sp, true);
                    com.aldeto.mod.network.NetworkManager.sendToPlayer(sp,
                            new com.aldeto.mod.network.OlfactoryEnhancementPacket(true, range));
                } else {
                    com.aldeto.mod.core.skill.impl.passive.EntityTrailTracker.setActive(sp, false);
                    com.aldeto.mod.network.NetworkManager.sendToPlayer(sp,
                            new com.aldeto.mod.network.OlfactoryEnhancementPacket(false, 0));
                }
                break;
            case 3: // Tactile
                // Tactile sends 0 as the level when switching off, alongside the false flag.
                com.aldeto.mod.network.NetworkManager.INSTANCE.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                        new com.aldeto.mod.network.tactile.TactileSyncPacket(active ? level : 0, active));
                break;
            case 4: // Taste — passive, no toggle packet needed
                break;
        }
    }

    private void sendEnablePackets(Player player, PlayerSpiderData data) {
        if (!(player instanceof ServerPlayer sp))
            return;
        SkillInstance instance = data.getSkillInstance("five_senses_enhancement");
        // Falls back to level 1 if the instance is missing.
        int level = instance != null ? instance.getLevel() : 1;
        for (int i = 0; i < SENSORY_SKILL_IDS.length; i++) {
            if (data.isFiveSensesModeActive(i)) {
                sendModePacket(sp, i, level, true);
            }
        }
    }

    private void sendDisablePackets(Player player, PlayerSpiderData data) {
        if (!(player instanceof ServerPlayer sp))
            return;
        for (int i = 0; i < SENSORY_SKILL_IDS.length; i++) {
            if (data.isFiveSensesModeActive(i)) {
                // Level 0 is passed because every disable branch in sendModePacket ignores the
                // level.
                sendModePacket(sp, i, 0, false);
            }
        }
    }
}
