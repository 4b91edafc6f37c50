package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.impl.perception.MotionPerceptionSkill;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Passive skill that shrinks the distance at which mobs notice the player. At max level with
 * enough experience it evolves into concealment.
 */
public class CamouflageSkill extends Skill {

    // Detection range base (at level 1) in blocks
    private static final double RANGE_BASE = 32.0;
    // Range reduction per level (max 10 levels)
    private static final double RANGE_PER_LEVEL = 32.0 / 9.0; // ~3.56 blocks

    // Perception skill IDs that can highlight the player despite camouflage
    private static final Set<String> HIGHLIGHTING_PERCEPTION_SKILLS = new HashSet<>();

    static {
        // These keys must match the getMobSkills keys read in canMobPerceivePlayer. A mob holding
        // any of them is checked further before it is made to ignore the player.
        HIGHLIGHTING_PERCEPTION_SKILLS.add("presence_perception");
        HIGHLIGHTING_PERCEPTION_SKILLS.add("motion_perception");
        HIGHLIGHTING_PERCEPTION_SKILLS.add("heat_perception");
    }

    public CamouflageSkill() {
        super("camouflage", "Camouflage",
                new ResourceLocation("aldeto", "textures/gui/skills/camouflage.png"),
                SkillType.PASSIVE, true, "Passive");
    }

    /**
     * Gets the Camouflage skill level for a player.
     * Returns 0 if not active or does not have the skill.
     */
    public static int getCamouflageLevel(Player player) {
        // A null player, or a player whose m_9236_() has f_46443_ set, counts as not camouflaged.
        // All static visibility checks therefore treat such players as plain visible.
        if (player == null || player.m_9236_().f_46443_) {
            return 0;
        }

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) {
            return 0;
        }

        SkillInstance instance = data.getSkillInstance("camouflage");
        if (instance == null || !instance.isEnabled()) {
            return 0;
        }

        return instance.getLevel();
    }

    /**
     * Checks if Camouflage is currently active for a player.
     * @return true if Camouflage skill is enabled and at level > 0
     */
    public static boolean isCamouflageActive(Player player) {
        return getCamouflageLevel(player) > 0;
    }

    /**
     * Calculates the effective detection range for Camouflage at a given level.
     * Level 1: 32 blocks, Level 10: 0 blocks (fully hidden from all)
     *
     * @param level The Camouflage skill level (1-10)
     * @return The effective range in blocks
     */
    public static double getEffectiveRange(int level) {
        // Level 0 or below is full range, the same as having no camouflage.
        if (level <= 0) {
            return RANGE_BASE; // Not active, full range
        }
        // Caps at level 10, so higher levels also give 0.
        if (level >= 10) {
            return 0.0; // Level 10: completely hidden
        }
        // The range drops linearly by 32/9 per level. Level 5 gives 32 - 4 × 3.56 = 17.78 blocks,
        // and level 9 gives 3.56 blocks.
        return RANGE_BASE - (level - 1) * RANGE_PER_LEVEL;
    }

    /**
     * Checks if a player is currently visible to an entity given their Camouflage level.
     *
     * @param observer The entity looking for the player
     * @param player The player who may be camouflaged
     * @return true if the player is visible (detected), false if hidden
     */
    public static boolean isPlayerVisibleTo(LivingEntity observer, Player player) {
        // Missing arguments default to visible, so callers never hide a player because of a null
        // observer.
        if (observer == null || player == null) return true;

        int camouflageLevel = getCamouflageLevel(player);
        if (camouflageLevel <= 0) {
            return true; // Not camouflaged, always visible
        }

        double distance = observer.m_20270_(player);
        double effectiveRange = getEffectiveRange(camouflageLevel);

        // The comparison is inclusive. At level 10 the range is 0, so only an observer at distance
        // exactly 0 still counts as seeing the player.
        return distance <= effectiveRange;
    }

    /**
     * Checks if a Mob should ignore a player due to Camouflage.
     * A mob should ignore the player if:
     * 1. Player's Camouflage level is > 0
     * 2. Distance is outside the effective range
     * 3. Mob does NOT have any highlighting perception skill that can reach the player
     *
     * @param mob The mob checking for the player
     * @param player The player being targeted
     * @param camouflageLevel The player's Camouflage level
     * @return true if the mob should ignore the player
     */
    public static boolean shouldMobIgnorePlayer(Mob mob, Player player, int camouflageLevel) {
        // Outside the range, the mob is ignored unless a perception skill reaches the player. The
        // containsKey test runs first, and canMobPerceivePlayer repeats the instance check and
        // also requires a level above 0.
        if (camouflageLevel <= 0) {
            return false; // Not camouflaged, don't ignore
        }

        double distance = mob.m_20270_(player);
        double effectiveRange = getEffectiveRange(camouflageLevel);

        if (distance <= effectiveRange) {
            return false; // Within perception range, don't ignore
        }

        // Check if mob has a perception skill that can highlight the player
        if (hasHighlightingPerceptionSkill(mob) && canMobPerceivePlayer(mob, player)) {
            return false; // Mob can still see through highlighting perception
        }

        return true; // Mob should ignore the player
    }

    /**
     * Checks if a mob can perceive the player despite Camouflage.
     * This checks if any highlighting perception skill can reach the player.
     *
     * @param mob The mob checking
     * @param player The player partially camouflaged
     * @return true if any highlighting perception skill can detect the player
     */
    private static boolean canMobPerceivePlayer(Mob mob, Player player) {
        // Only AldetoMob instances carry mob skills, so vanilla mobs can never see through
        // camouflage.
        if (!(mob instanceof AldetoMob kumoMob)) {
            return false;
        }

        double distance = mob.m_20270_(player);
        int stealthLevel = StealthSkill.getStealthLevel(player);
        int heatlessLevel = HeatlessSkill.getHeatlessLevel(player);

        // Check Heat Perception
        Integer heatLevel = kumoMob.getMobSkills().get("heat_perception");
        // The checks run in order heat, presence, motion, and the first one whose range covers the
        // distance wins. Each range is adjusted by the player's Heatless or Stealth level, or by
        // the player for motion.
        double heatRange = 0.0;
        if (heatLevel != null && heatLevel > 0) {
            heatRange = HeatlessSkill.getEffectiveHeatRange(heatLevel, heatlessLevel, player);
            if (distance <= heatRange) {
                return true;
            }
        }

        // Check Presence Perception
        Integer presenceLevel = kumoMob.getMobSkills().get("presence_perception");
        double presenceRange = 0.0;
        if (presenceLevel != null && presenceLevel > 0) {
            presenceRange = StealthSkill.getEffectivePresenceRange(presenceLevel, stealthLevel, player);
            if (distance <= presenceRange) {
                return true;
            }
        }

        // Check Motion Perception ONLY if player is moving
        Integer motionLevel = kumoMob.getMobSkills().get("motion_perception");
        // Motion perception only counts while the player moves. A still player beyond the
        // camouflage range stays hidden from motion-only mobs.
        if (motionLevel != null && motionLevel > 0) {
            boolean playerIsMoving = isPlayerMoving(player);
            if (playerIsMoving) {
                double motionRange = MotionPerceptionSkill.getRange(motionLevel, player);
                if (distance <= motionRange) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks if the player is currently moving (has any significant velocity).
     */
    private static boolean isPlayerMoving(Player player) {
        // Uses the distance between m_20185_/m_20186_/m_20189_ and f_19854_/f_19855_/f_19856_. For
        // example, dx 0.006 and dz 0.008 give exactly 0.01, which does not count as moving.
        double dx = player.m_20185_() - player.f_19854_;
        double dy = player.m_20186_() - player.f_19855_;
        double dz = player.m_20189_() - player.f_19856_;
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return speed > 0.01;
    }

    /**
     * Checks if a mob has any of the perception skills that can highlight a camouflaged player.
     *
     * @param entity The entity to check
     * @return true if the entity has presence, motion, or heat perception
     */
    public static boolean hasHighlightingPerceptionSkill(LivingEntity entity) {
        if (!(entity instanceof AldetoMob kumoMob)) {
            return false;
        }

        Map<String, Integer> skills = kumoMob.getMobSkills();
        // Only key presence is checked, so a skill stored at level 0 still counts here.
        for (String skillId : HIGHLIGHTING_PERCEPTION_SKILLS) {
            if (skills.containsKey(skillId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a player kill should count as an assassination.
     *
     * @param player The player who killed the mob
     * @return true if the kill should count as an assassination
     */
    public static boolean canClaimAssassinKill(Player player) {
        return isCamouflageActive(player);
    }

    /**
     * Gets the set of skill IDs that can highlight a camouflaged player.
     */
    public static Set<String> getHighlightingPerceptionSkills() {
        // Returns the live static set, so any change a caller makes alters the highlight checks
        // for every mob.
        return HIGHLIGHTING_PERCEPTION_SKILLS;
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("camouflage");

            // The f_46443_ flag is tested after the capability lookup, so no MP, experience or
            // targeting work happens while it is set.
            if (instance != null && instance.isEnabled() && !player.m_9236_().f_46443_) {
                // EXP grinding
                if (player.m_9236_().m_46467_() % 20 == 0) {
                    // Cost grows with level, so level 10 drains 10 MP per cycle, and getMpCost's 0
                    // is not used here.
                    int mpCost = level; // 1 MP per level per second
                    if (!data.consumeMP(mpCost)) {
                        // Unlike the auditory skills, this disables without calling onToggle.
                        // Returning skips evolution and target clearing for this tick.
                        instance.setEnabled(false);
                        return;
                    }

                    float baseGain = getBaseGain();
                    float levelFactor = 1.0f / (1.0f + level * 0.1f);
                    instance.addExperience((int) (baseGain * levelFactor), player);
                }

                // Evolution is checked every tick, not only on the every-20 cycle. It needs both
                // max level and full experience, plus canSkillEvolve.
                if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                    if (instance.canSkillEvolve()) {
                        evolveToConcealment(player, data, instance);
                    }
                }

                // Periodically clear targeting of nearby mobs
                if (player.f_19797_ % 10 == 0) {
                    // Runs when f_19797_ is a multiple of 10. It uses the level passed in, not the
                    // instance's stored level.
                    handleMobTargeting(player, level, getEffectiveRange(level));
                }
            }
        });
    }

    /**
     * Determines if the player should be visible to ANY mobs based on their Camouflage level.
     * Note: Mobs can still perceive the player through other perception skills if in range.
     *
     * @param player The player with Camouflage
     * @param camouflageLevel The player's Camouflage skill level
     */
    private void handleVisibilityAndTargeting(Player player, int camouflageLevel) {
        double effectiveRange = getEffectiveRange(camouflageLevel);

        if (effectiveRange <= 0.0) {
            // Level 10: completely hidden from everything
            player.m_6842_(true);
            player.m_20340_(false);
            handleMobTargeting(player, camouflageLevel, effectiveRange);
            return;
        }

        // Check if ANY entity can see the player (not just target logic)
        // This ensures player visibility only changes when NO entity can see them
        boolean anyEntityCanSeePlayer = false;

        // Use a broad scan range to check all potential observers
        double scanRange = effectiveRange + 64.0;
        List<LivingEntity> nearbyEntities = player.m_9236_().m_6443_(
                LivingEntity.class,
                player.m_20191_().m_82400_(scanRange),
                entity -> entity != player
        );

        for (LivingEntity entity : nearbyEntities) {
            double distance = entity.m_20270_(player);

            // Check basic visibility (distance vs Camouflage range)
            if (isPlayerVisibleTo(entity, player)) {
                anyEntityCanSeePlayer = true;
                break;
            }

            // Check if entity can see through other perception skills
            if (entity instanceof Mob mob) {
                if (hasHighlightingPerceptionSkill(entity) && canMobPerceivePlayer(mob, player)) {
                    anyEntityCanSeePlayer = true;
                    break;
                }
            }
        }

        if (anyEntityCanSeePlayer) {
            // Something can see the player, make them visible
            player.m_6842_(false);
            player.m_20340_(player.m_7770_() != null);
        } else {
            // Nothing can see the player, keep them invisible
            player.m_6842_(true);
            player.m_20340_(false);
        }

        // Handle targeting for nearby mobs
        handleMobTargeting(player, camouflageLevel, effectiveRange);
    }

    /**
     * Actively clears targeting on mobs that are within scan range but cannot perceive the player.
     */
    private void handleMobTargeting(Player player, int camouflageLevel, double effectiveRange) {
        // Use a larger scan range to catch mobs that may have aggroed at ranged distance
        double scanRange = Math.max(effectiveRange, 48.0);

        player.m_9236_().m_6443_(
                Mob.class,
                player.m_20191_().m_82400_(scanRange),
                mob -> mob.m_5448_() == player
        ).forEach(mob -> {
            if (shouldMobIgnorePlayer(mob, player, camouflageLevel)) {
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
        return 3f;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public int getMpCost() {
        return 0;
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }


    @Override
    public String getDescription() {
        return "Become one with your surroundings — blend into the shadows, merge with the undergrowth, let your silhouette dissolve into the background. The world narrows to a hunter's awareness: if even one creature's gaze finds you, all will know of your presence. But master this art, and that gaze finds nothing at all.";
    }

    @Override
    public float getBaseExp() { return 40f; }

    @Override
    public float getGrowthRate() { return 1.3f; }

    @Override
    public float getDifficultyModifier() { return 1.5f; }

    @Override
    public float getTypeModifier() { return 1.1f; }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("concealment");
    }

    /**
     * Evolve Camouflage Lv.10 -> Concealment Lv.1
     */
    private void evolveToConcealment(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // Turns camouflage into concealment at level 1, keeps its on/off state, and sends the
        // evolution chat lines to server players.
        String oldSkillId = "camouflage";
        String newSkillId = "concealment";

        // Preserve enabled state before evolution
        boolean wasEnabled = oldInstance.isEnabled();

        // 1. Remove old skill
        data.removeSkill(oldSkillId);

        // 2. Add new skill at Lv.1
        data.addSkill(newSkillId, 1);

        // 3. Restore enabled state
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        if (newInstance != null) {
            // If addSkill produced no instance, the new skill keeps whatever default enabled state
            // it has.
            newInstance.setEnabled(wasEnabled);
        }

        // 4. Send evolution message
        if (player instanceof ServerPlayer sp) {
            // Remove from capability
            PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);

            // Send chat message
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);

            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Camouflage: LV. 10")
                            .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Concealment: LV. 1]")
                            .m_130940_(ChatFormatting.GREEN));

            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            // Marked dirty after the skill swap and messages, so the removal and addition are
            // already in data when it is marked.
            SpiderCapability.markDirty(sp);
        }
    }
}
