/*
 * Decides whether a player with the enabled concealment skill is hidden from mobs, appraisal and
 * fear, based on that skill's level in the player's spider data. Every static query goes through
 * getConcealmentLevel, which yields 0 on the client side or when the skill is absent or disabled,
 * so any positive level means concealed. Mobs are the exception: a mob holding any listed
 * perception skill may still perceive the player by heat, presence or motion, within ranges that
 * depend on the player's own heatless and stealth levels. While enabled, onTick runs on the
 * server: it drains MP and grants experience once a second, and every ten ticks it makes mobs that
 * should ignore the player drop them as a target.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.impl.perception.MotionPerceptionSkill;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class ConcealmentSkill extends Skill {

    /**
     * Perception skill ids that let a mob see through concealment; hasHighlightingPerceptionSkill
     * only checks whether a mob's skill map holds any of these keys.
     */
    private static final Set<String> HIGHLIGHTING_PERCEPTION_SKILLS =
            new HashSet<>();

    static {

        HIGHLIGHTING_PERCEPTION_SKILLS.add("presence_perception");

        HIGHLIGHTING_PERCEPTION_SKILLS.add("motion_perception");

        HIGHLIGHTING_PERCEPTION_SKILLS.add("heat_perception");
    }

    public ConcealmentSkill() {
        super(
                "concealment",
                "Concealment",
                new ResourceLocation("aldeto", "textures/gui/skills/concealment.png"),
                SkillType.PASSIVE,
                false,
                "Passive"
        );
    }

    /**
     * Returns the concealment level, or 0 for a null player, a client-side world, missing spider
     * data, or an absent or disabled instance.
     */
    public static int getConcealmentLevel(Player player) {
        if (player == null || player.m_9236_().f_46443_) return 0;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 0;

        SkillInstance instance = data.getSkillInstance("concealment");
        if (instance == null || !instance.isEnabled()) return 0;

        return instance.getLevel();
    }

    public static boolean isConcealed(Player player) {
        return getConcealmentLevel(player) > 0;
    }

    /**
     * Appraisal and assassin kills both hinge on the same positive-level test, so they switch on
     * and off together with the skill's enabled flag.
     */
    public static boolean canBeAppraised(Player target) {
        return !isConcealed(target);
    }

    /**
     * Scales incoming fear by the remaining fraction: level 0 gives 1.0, level 3 gives 1.0 - 0.3 =
     * 0.7, and level 10 or above gives 0.0, full immunity.
     */
    public static double getFearResistanceMultiplier(Player player) {
        int level = getConcealmentLevel(player);
        if (level <= 0) {
            return 1.0;
        }

        if (level >= 10) {
            return 0.0;
        }

        double resistance = level / 10.0;
        return 1.0 - resistance;
    }

    /**
     * Any positive level blinds observers that are not mobs, including other players; a mob is
     * decided by shouldMobIgnorePlayer instead.
     */
    public static boolean isPlayerInvisibleTo(LivingEntity observer, Player player) {
        if (observer == null || player == null) return false;

        int concealmentLevel = getConcealmentLevel(player);
        if (concealmentLevel <= 0) return false;

        double distance = observer.m_20270_(player);

        if (observer instanceof Mob mob) {
            return shouldMobIgnorePlayer(mob, player, concealmentLevel);
        }
        return true;
    }

    /**
     * A mob ignores the player unless it holds a listed perception skill and that skill's range
     * actually reaches the player; holding the skill alone is not enough.
     */
    public static boolean shouldMobIgnorePlayer(Mob mob, Player player, int concealmentLevel) {
        if (concealmentLevel <= 0) return false;

        if (hasHighlightingPerceptionSkill(mob)) {

            if (canMobPerceivePlayer(mob, player)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Mobs that are not AldetoMob never perceive. Heat is checked first, then presence, then
     * motion, and the first range that covers the distance wins. A skill at level 0 passes
     * hasHighlightingPerceptionSkill but is skipped here.
     */
    private static boolean canMobPerceivePlayer(Mob mob, Player player) {
        if (!(mob instanceof AldetoMob kumoMob)) {
            return false;
        }

        double distance = mob.m_20270_(player);
        int stealthLevel = StealthSkill.getStealthLevel(player);
        int heatlessLevel = HeatlessSkill.getHeatlessLevel(player);
        Map<String, Integer> skills = kumoMob.getMobSkills();

        Integer heatLevel = skills.get("heat_perception");
        if (heatLevel != null && heatLevel > 0) {
            // The heat range comes from HeatlessSkill, combining the mob's heat level with the
            // player's heatless level.
            double effectiveRange = HeatlessSkill.getEffectiveHeatRange(heatLevel, heatlessLevel, player);
            if (distance <= effectiveRange) {
                return true;
            }
        }

        Integer presenceLevel = skills.get("presence_perception");
        if (presenceLevel != null && presenceLevel > 0) {
            // Presence works the same way, but the player's stealth level is what counters it.
            double effectiveRange = StealthSkill.getEffectivePresenceRange(presenceLevel, stealthLevel, player);
            if (distance <= effectiveRange) {
                return true;
            }
        }

        Integer motionLevel = skills.get("motion_perception");
        if (motionLevel != null && motionLevel > 0) {

            // Motion perception only counts while the player has moved since the last tick, so a
            // standing player is never caught by it.
            if (isPlayerMoving(player)) {
                double effectiveRange = MotionPerceptionSkill.getRange(motionLevel, player);
                if (distance <= effectiveRange) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isPlayerMoving(Player player) {
        // Speed is the straight-line distance between the current and previous-tick positions; a
        // step of 0.005 on x alone gives 0.005, under the 0.01 threshold, so it counts as standing
        // still.
        double dx = player.m_20185_() - player.f_19854_;
        double dy = player.m_20186_() - player.f_19855_;
        double dz = player.m_20189_() - player.f_19856_;
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz);

        return speed > 0.01;
    }

    public static boolean hasHighlightingPerceptionSkill(LivingEntity entity) {
        if (entity instanceof AldetoMob kumoMob) {
            Map<String, Integer> skills = kumoMob.getMobSkills();

            for (String skillId : HIGHLIGHTING_PERCEPTION_SKILLS) {
                if (skills.containsKey(skillId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean canClaimAssassinKill(Player player) {
        return isConcealed(player);
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("concealment");
            if (instance == null || !instance.isEnabled()) return;

            // MP and experience are handled on the server only, so the client never spends MP.
            if (!player.m_9236_().f_46443_) {

                // Every 20 game ticks the skill costs level + 5 MP, e.g. 8 at level 3. When MP
                // runs short, the skill disables itself, and the return also skips experience and
                // the targeting sweep for that tick.
                if (player.m_9236_().m_46467_() % 20 == 0) {

                    int mpCost = level + 5;
                    if (!data.consumeMP(mpCost)) {
                        instance.setEnabled(false);
                        return;
                    }

                    float baseGain = getBaseGain();
                    // Experience falls with level: at level 5 the factor is 1 / 1.5, so 4 * 0.667
                    // = 2.67, which truncates to 2.
                    float levelFactor = 1.0f / (1.0f + level * 0.1f);
                    instance.addExperience((int)(baseGain * levelFactor), player);
                }

                // This uses the player's own tick counter rather than world time, so the sweep
                // keeps its own cadence apart from the MP charge.
                if (player.f_19797_ % 10 == 0) {
                    handleMobTargeting(player, level);
                }
            }
        });
    }

    /**
     * Checks only mobs inside the player's bounding box grown by 48 blocks that currently target
     * this player. Those that should ignore the player have their target cleared through
     * StealthSkill.
     */
    private void handleMobTargeting(Player player, int concealmentLevel) {

        double scanRange = 48.0;

        player.m_9236_().m_6443_(
                Mob.class,
                player.m_20191_().m_82400_(scanRange),
                mob -> mob.m_5448_() == player
        ).forEach(mob -> {

            if (shouldMobIgnorePlayer(mob, player, concealmentLevel)) {
                StealthSkill.clearMobTargetSafely(mob);
            }
        });
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public float getBaseGain() {
        return 4.0f;
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public int getMpCost() {
        return 0;
    }

    @Override
    public int getMaxLevel() {
        // Level 10 is also where getFearResistanceMultiplier reaches full immunity and where
        // EmperorSkill stops treating the player as a target.
        return 10;
    }

    @Override
    public String getDescription() {
        return "The shadow itself learns your name — you who have transcended mere camouflage into true concealment. No mortal eye can pierce your veil, no appraisal pierces your mysteries. Even terror itself recoils from your presence, and at your fullest mastery, fear cannot touch you at all. You are the absence between heartbeats.";
    }

    @Override
    public float getBaseExp() {
        return 60.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.3f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.5f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }
}
