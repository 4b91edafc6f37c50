/*
 * Keeps a High-Speed Flight skill that, while enabled, charges the player for flying, turns
 * distance flown into skill EXP and raises fly speed while sprinting. onTick does all per-tick
 * work on the server side. It pays MP each second, or yellow SP every ten seconds for an evolution
 * that can already fly, then measures movement against the position stored on the previous flying
 * tick. Three static maps keyed by player UUID carry that state between ticks for every player at
 * once; onToggle with false and onPlayerLeave are what remove a player's entries.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class HighSpeedFlightSkill extends Skill {

    /**
     * Distance below one EXP step, carried over between ticks; all three maps are shared by every
     * player and keep an entry until onToggle(false) or onPlayerLeave removes it.
     */
    private static final Map<UUID, Double> DISTANCE_FLOWN = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_POSITIONS = new HashMap<>();
    /**
     * Dimension seen on the last flying tick, compared each tick so that a jump between dimensions
     * is never counted as distance.
     */
    private static final Map<UUID, ResourceKey<Level>> LAST_DIMENSION = new HashMap<>();

    private static final int MP_COST_PER_SECOND = 1;
    private static final int FLYING_RACE_SP_COST = 1;
    /**
     * Blocks flown per point of EXP, despite the name: every full 10 blocks yields 1 EXP.
     */
    private static final double EXP_PER_BLOCK = 10.0;

    /**
     * Fly speed restored whenever the player is not sprinting and whenever the skill is toggled
     * either way.
     */
    private static final float BASE_FLY_SPEED = 0.05f;

    public HighSpeedFlightSkill() {
        super(
            "high_speed_flight",
            "High-Speed Flight",
            new ResourceLocation("aldeto", "textures/gui/skills/high_speed_flight.png"),
            SkillType.PASSIVE,
            false,
            "Passive"
        );
    }

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public float getBaseExp() { return 150.0f; }

    @Override
    public float getGrowthRate() { return 1.5f; }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public boolean isHoldToCast(int modeIndex) { return false; }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Only run server-side logic
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance("high_speed_flight");
        if (instance == null) return;
        if (!instance.isEnabled()) return;

        // Costs and distance tracking apply only while the player is actually flying; a player who
        // may fly but stands on the ground pays nothing.
        if (player.m_150110_().f_35935_) {

            Evolution evolution = data.getCurrentEvolution();
            boolean hasInherentFlight = evolution != null && evolution.canFly();

            if (!hasInherentFlight) {

                // Payment falls on ticks whose count is a multiple of 20, so once per second of
                // flight.
                if (player.f_19797_ % 20 == 0) {
                    if (!data.consumeMP(MP_COST_PER_SECOND)) {

                        // onToggle(false) revokes flight and clears this player's tracking maps;
                        // the early return also skips the speed update at the end of the method.
                        instance.setEnabled(false);
                        onToggle(player, instance, false);
                        return;
                    }
                }
            } else {

                // Races that fly by nature pay 1 yellow SP every 200 ticks instead of MP, and lose
                // the skill the same way if they cannot pay.
                if (player.f_19797_ % 200 == 0) {
                    if (!data.consumeSPYellow(FLYING_RACE_SP_COST)) {

                        instance.setEnabled(false);
                        onToggle(player, instance, false);
                        return;
                    }
                }
            }

            Vec3 currentPos = player.m_20182_();
            Vec3 previousPos = PREVIOUS_POSITIONS.get(player.m_20148_());

            // Check dimension changes to avoid incorrect distance calculations
            ResourceKey<Level> currentDimension = player.m_9236_().m_46472_();
            ResourceKey<Level> lastDim = LAST_DIMENSION.get(player.m_20148_());

            // After a dimension change the new position becomes the baseline and carried distance
            // resets to zero, so a portal jump earns nothing.
            if (lastDim != null && !lastDim.equals(currentDimension)) {
                PREVIOUS_POSITIONS.put(player.m_20148_(), currentPos);
                DISTANCE_FLOWN.put(player.m_20148_(), 0.0);
                LAST_DIMENSION.put(player.m_20148_(), currentDimension);
                return;
            }

            if (lastDim == null) {
                LAST_DIMENSION.put(player.m_20148_(), currentDimension);
            }

            if (previousPos != null) {
                // Straight-line distance since the previous flying tick, so climbing and diving
                // count as much as level flight.
                double actualDistThisTick = currentPos.m_82554_(previousPos);
                double totalDist = DISTANCE_FLOWN.getOrDefault(player.m_20148_(), 0.0) + actualDistThisTick;
                DISTANCE_FLOWN.put(player.m_20148_(), totalDist);

                // Worked example: 7.0 carried plus 16.5 this tick gives 23.5, which awards 2 EXP
                // and keeps 3.5 for later ticks.
                if (totalDist >= EXP_PER_BLOCK) {
                    int expGained = (int)(totalDist / EXP_PER_BLOCK);
                    instance.addExperience(expGained, player);
                    DISTANCE_FLOWN.put(player.m_20148_(), totalDist % EXP_PER_BLOCK);
                }
            }

            PREVIOUS_POSITIONS.put(player.m_20148_(), currentPos);
        } else {
            // Not flying: drop the stored position so ground movement is never counted as flown.
            PREVIOUS_POSITIONS.remove(player.m_20148_());
        }

        // Apply speed bonus when sprinting
        if (player.m_20142_()) {
            // At level 10 the multiplier is 5.0, so sprinting flight speed becomes 0.25; this runs
            // every tick, flying or not, unless an early return above skipped it.
            float speedMultiplier = getSpeedMultiplier(level);
            float newFlySpeed = BASE_FLY_SPEED * speedMultiplier;
            setFlyingSpeed(player, newFlySpeed);
        } else {
            setFlyingSpeed(player, BASE_FLY_SPEED);
        }
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        if (active) {

            // Enabling allows flight without starting it, and the abilities update sends the
            // change; disabling below also grounds the player.
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();

            setFlyingSpeed(player, BASE_FLY_SPEED);
        } else {

            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();

            setFlyingSpeed(player, BASE_FLY_SPEED);
            // Clearing the maps on disable means the next enable starts with no baseline position
            // and no carried distance.
            DISTANCE_FLOWN.remove(player.m_20148_());
            PREVIOUS_POSITIONS.remove(player.m_20148_());
            LAST_DIMENSION.remove(player.m_20148_());
        }
    }

    @Override
    public String getDescription() {
        return "Not merely flight but mastered flight — the wind itself becomes your instrument." +
               " Where others merely soar, you dance among the clouds, moving at speeds that leave trails in the air." +
               " Your wings slice through resistance like butter, and even the swiftest creature seems to hang motionless compared to your aerial mastery.";
    }

    /**
     * Returns the speed multiplier for flying based on level.
     * Formula: 1.0 + 0.4 * level
     * Level 0: 1.0x (no boost)
     * Level 1: 1.4x
     * Level 10: 5.0x
     */
    public static float getSpeedMultiplier(int level) {
        // Level 0 gives 1.0, so the sprint branch then leaves speed at the base value.
        return 1.0f + (0.4f * level);
    }

    /**
     * Returns the base flying speed in vanilla Minecraft.
     */
    public static float getBaseFlySpeed() {
        return BASE_FLY_SPEED;
    }

    private static void setFlyingSpeed(Player player, float speed) {
        player.m_150110_().m_35943_(speed);
    }

    /**
     * Call when a player leaves; otherwise the static maps keep that player's entries unless the
     * skill was disabled first.
     */
    public static void onPlayerLeave(UUID uuid) {
        DISTANCE_FLOWN.remove(uuid);
        PREVIOUS_POSITIONS.remove(uuid);
        LAST_DIMENSION.remove(uuid);
    }
}
