package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * Toggleable skill that lets the player switch to human form.
 *
 * <p>In human form the race model is hidden and vanilla player rendering is
 * restored at a 1.0 size multiplier. The player is able to hold items and
 * wear armor.</p>
 *
 * <p><b>Cooldown:</b> 20 ticks (1 second) per toggle.</p>
 */
public class HumanificationSkill extends Skill {

    /**
     * ACTIVE skill with a single level. The toggled state lives in PlayerSpiderData, not in the
     * skill instance.
     */
    public HumanificationSkill() {
        super(
                "humanification",
                "Humanification",
                new ResourceLocation("aldeto", "textures/gui/skills/humanification.png"),
                SkillType.ACTIVE,
                false,
                "Other"
        );
    }

    @Override public int getMaxLevel() { return 1; }
    @Override public int getBaseCost() { return 5000; }

    /**
     * 20-tick cooldown (1 second).
     */
    @Override
    public int getCooldown(int level) { return 20; }

    /**
     * Every mode index gets the same 20-tick cooldown as the level-only overload.
     */
    @Override
    public int getCooldown(int modeIndex, int level) { return getCooldown(level); }

    @Override public float getBaseGain() { return 1.0f; }
    @Override public float getBaseExp() { return 80.0f; }
    @Override public float getGrowthRate() { return 1.5f; }
    @Override public float getDifficultyModifier() { return 1.25f; }
    @Override public float getTypeModifier() { return 1.1f; }

    @Override
    public String getDescription() {
        return "Harness the power to assume human form. Toggle between your current race form and a human appearance.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Toggle human form",
                "Hides race model, restores vanilla player rendering",
                "Allows holding items and wearing armor",
                "Size forced to 1.0"
        );
    }

    /**
     * Toggles human-form mode on the player's capability data.
     *
     * <p>On toggle (server side):
     * <ul>
     *   <li>Toggles {@link PlayerSpiderData#setHumanForm(boolean)}</li>
     *   <li>Marks capability dirty for client sync</li>
     *   <li>Sends actionbar feedback and sound</li>
     * </ul></p>
     *
     * @param player    the executing player
     * @param instance  this skill's instance (only null-checked — state lives in SpiderData)
     * @param modeIndex current signature mode index (unused)
     * @return {@code false} if player, instance or data is missing, otherwise {@code true}
     */
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        if (player == null || instance == null) return false;
        // When f_46443_ is set, this reports success but changes nothing. The toggle, sync and
        // feedback happen only on calls where it is clear.
        if (player.m_9236_().f_46443_) return true;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // The old value is kept so the feedback below describes the new state. False here means
        // the player has just become human.
        boolean currentlyHuman = data.isHumanForm();
        data.setHumanForm(!currentlyHuman);
        // Marked dirty after the flag changes, so the synced value is the new one.
        SpiderCapability.markDirty(player);

        if (!currentlyHuman) {
            player.m_5661_(
                    Component.m_237113_("\u00a76[Humanification] \u00a7fHuman form assumed."), true);
            // Entering human form plays at pitch 1.2 and leaving at 0.8, both at volume 0.5.
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 0.5f, 1.2f);
        } else {
            player.m_5661_(
                    Component.m_237113_("\u00a76[Humanification] \u00a7fReverting to original form."), true);
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_144242_, SoundSource.PLAYERS, 0.5f, 0.8f);
        }

        return true;
    }
}
