/*
 * Implements a skill with a single level and three parts: a toggled fear aura, a directed fear
 * strike and a flat effect multiplier. While the skill is enabled, onTick on the server charges MP
 * once a second and, on every tick, gives FEAR at amplifier 10 for 100 ticks to living entities
 * within 32 blocks. completeExecution casts the same fear along the player's look direction out to
 * 48 blocks for 1200 ticks and tells the player in chat. Both paths use isValidTarget and give
 * fear only to targets that lack it at amplifier 10 or above.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.effect.EffectHelper;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.impl.leadership.CooperationSkill;
import com.aldeto.mod.data.EffectRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EmperorSkill extends Skill {

    /**
     * Durations are in ticks, so the aura's 100 lasts five seconds and the strike's 1200 lasts one
     * minute.
     */
    private static final double AURA_RANGE = 32.0;
    private static final double RAYCAST_RANGE = 48.0;
    private static final int RAYCAST_DURATION = 1200;
    private static final int AURA_DURATION = 100;

    public EmperorSkill() {
        super(
                "emperor",
                "Emperor",
                new ResourceLocation("aldeto", "textures/gui/skills/emperor.png"),
                SkillType.ACTIVE,
                false,
                "Passive"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance(getId());
            if (instance == null || !instance.isEnabled()) return;

            if (!player.m_9236_().f_46443_) {

                // MP is charged every 20 ticks of the player's own counter, and the cost equals
                // the level. A failed payment disables the skill and returns before the aura is
                // applied.
                if (player.f_19797_ % 20 == 0) {

                    int mpCost = level;
                    if (!data.consumeMP(mpCost)) {
                        instance.setEnabled(false);
                        return;
                    }
                }

                // Runs on every server tick while the skill is enabled, not only on the tick that
                // charges MP.
                applyAura(player);
            }
        });
    }

    private void applyAura(Player player) {
        List<LivingEntity> entities = player.m_9236_().m_6443_(
                LivingEntity.class,
                player.m_20191_().m_82400_(AURA_RANGE),
                entity -> entity != player && isValidTarget(player, entity)
        );

        MobEffectInstance emperorEffect = new MobEffectInstance(
                EffectRegistry.FEAR.get(),
                AURA_DURATION,
                10,
                false,
                true,
                true
        );

        for (LivingEntity target : entities) {
            MobEffectInstance currentFear = target.m_21124_(EffectRegistry.FEAR.get());
            // Skips targets already under fear at amplifier 10 or more, which leaves their maximal
            // fear and its remaining time alone. Targets with no fear or weaker fear get it
            // through EffectHelper, with the player passed as the source.
            if (currentFear == null || currentFear.m_19564_() < 10) {
                EffectHelper.applyEffect(
                        player,
                        target,
                        EffectRegistry.FEAR.get(),
                        AURA_DURATION,
                        10,
                        false,
                        false,
                        true
                );
            }
        }
    }

    /**
     * Server only. This method itself checks neither MP, cooldown nor the enabled flag, so it does
     * not depend on the aura toggle.
     */
    public void completeExecution(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        // The ray starts at eye height and runs 48 blocks along the look vector.
        Vec3 start = player.m_20182_().m_82520_(0, player.m_20192_(), 0);
        Vec3 look = player.m_20154_();
        Vec3 end = start.m_82549_(look.m_82490_(RAYCAST_RANGE));

        // The search box is the ray's bounding box padded by 2 on every axis, and isInRaycastPath
        // then narrows these coarse hits. Looking straight along +x from x=0 gives x from -2 to 50
        // and a band 4 wide in y and z.
        AABB searchBox = new AABB(
                Math.min(start.f_82479_, end.f_82479_) - 2, Math.min(start.f_82480_, end.f_82480_) - 2, Math.min(start.f_82481_, end.f_82481_) - 2,
                Math.max(start.f_82479_, end.f_82479_) + 2, Math.max(start.f_82480_, end.f_82480_) + 2, Math.max(start.f_82481_, end.f_82481_) + 2
        );

        List<LivingEntity> entities = player.m_9236_().m_6443_(
                LivingEntity.class,
                searchBox,
                entity -> entity != player && isValidTarget(player, entity) && isInRaycastPath(start, end, entity)
        );

        for (LivingEntity target : entities) {
            MobEffectInstance currentFear = target.m_21124_(EffectRegistry.FEAR.get());
            if (currentFear == null || currentFear.m_19564_() < 10) {
                EffectHelper.applyEffect(
                        player,
                        target,
                        EffectRegistry.FEAR.get(),
                        RAYCAST_DURATION,
                        10,
                        false,
                        false,
                        true
                );
            }
        }

        if (player instanceof ServerPlayer sp) {
            Component msg = Component.m_237113_("Emperor's intimidating presence strikes fear into distant foes!")
                    .m_130940_(ChatFormatting.DARK_PURPLE);
            sp.m_213846_(msg);
        }
    }

    /**
     * Measures how far the entity's point at half its eye height lies from the ray. The point is
     * projected onto the normalized direction, rejected if it falls behind the start or past the
     * end, and accepted when it is under 3 blocks from the ray. An entity 10 ahead and 2 to the
     * side projects to 10 and lies 2 away, so it is hit.
     */
    private boolean isInRaycastPath(Vec3 start, Vec3 end, LivingEntity entity) {
        Vec3 entityPos = entity.m_20182_().m_82520_(0, entity.m_20192_() / 2.0F, 0);

        Vec3 rayDir = end.m_82546_(start);
        double rayLength = rayDir.m_82553_();
        // Guards the normalization against a zero-length ray.
        if (rayLength < 0.001) return false;
        rayDir = rayDir.m_82541_();

        Vec3 toEntity = entityPos.m_82546_(start);
        double projection = toEntity.m_82526_(rayDir);

        if (projection < 0 || projection > rayLength) return false;

        Vec3 projected = start.m_82549_(rayDir.m_82490_(projection));
        double distance = projected.m_82554_(entityPos);

        return distance < 3.0;
    }

    /**
     * Every living entity that is not a player is valid. Players are excluded when
     * CooperationSkill puts them on the owner's team, or when their concealment level is 10 or
     * more.
     */
    private boolean isValidTarget(Player owner, LivingEntity target) {
        if (target instanceof Player targetPlayer) {

            if (CooperationSkill.areInSameTeam(owner, targetPlayer)) {
                return false;
            }

            int concealmentLevel = com.aldeto.mod.core.skill.impl.passive.ConcealmentSkill.getConcealmentLevel(targetPlayer);
            if (concealmentLevel >= 10) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 1.20 whenever the player owns an emperor instance, enabled or not, and 1.0 for a
     * null player, missing data or no instance.
     */
    public static double getEffectBonus(Player player) {
        if (player == null) return 1.0;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 1.0;

        SkillInstance instance = data.getSkillInstance("emperor");
        if (instance != null) {
            return 1.20;
        }

        return 1.0;
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return true;
    }

    @Override
    public int getCooldown(int level) {
        return 60;
    }

    @Override
    public float getBaseGain() {
        return 5.0f;
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public int getMpCost() {
        return 20;
    }

    @Override
    public int getMaxLevel() {
        return 1;
    }

    @Override
    public String getDescription() {
        return "The pinnacle of intimidation — an Emperor's mere presence is enough to break the spirits of all nearby. Your overwhelming aura crushes the will of enemies, while your active ability strikes fear into those beyond its reach. You have transcended mere intimidation into true psychological dominion.";
    }

    @Override
    public float getBaseExp() {
        return 80.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.4f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.5f;
    }

    @Override
    public float getTypeModifier() {
        return 1.2f;
    }

    /**
     * Toggling only sets the enabled flag; onTick reads that flag each tick to start or stop the
     * aura and its MP drain.
     */
    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        instance.setEnabled(active);
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of();
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Skill (Toggleable): Emperor's Dominion",
                "",
                "Passive Effect: Enhances all skill effects",
                "  Increases amplifier and duration of all applied effects",
                "  (Always active, no toggle required)",
                "",
                "Toggleable Aura: Fear effect on enemies within 32m radius",
                "  Only active when skill is toggled ON",
                "  Fear Amplifier: 10 (MAX) - 20% stat reduction",
                "  Duration: 5 seconds",
                "",
                "Active Ability (Independent): Raycast Fear attack",
                "  Can be used without toggling the skill",
                "  Range: 48m, Duration: 60 seconds",
                "",
                "Max Level: 1 (no level scaling)"
        );
    }
}
