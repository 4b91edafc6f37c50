/*
 * Lets a player grab the living entity under their crosshair, hold it at an adjustable distance in
 * front of their eyes, and then throw or release it. Once the skill is fully levelled it replaces
 * itself with psychokinesis. completeExecution picks the target and hands it to liftTarget, which
 * records the lift in three static maps keyed by the player's UUID. onHoldTick then steers the
 * target toward the hold point every tick and drains MP, and handleScroll changes the stored
 * distance. throwTarget or dropLiftedEntity end the hold by clearing those maps and putting back
 * the target's saved gravity flag; because the state is static, every instance sees the same
 * lifts.
 */
package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Telekinesis Skill - Lift and throw entities
 *
 * Active Skill:
 * - Hold to lift - Target follows crosshair at configurable distance
 * - Scroll wheel - Adjust hold distance (1-10 blocks)
 * - Right-click while holding - Throw the entity
 * - MP drain per second while holding, scaled by entity size
 *   Size multiplier = entity bounding box volume / Steve volume (Steve = 1.0x)
 *
 * Evolution: Auto-evolves to Psychokinesis when max level reached
 */
public class TelekinesisSkill extends Skill {

    // Server-side tracking of lifted entities per player
    protected static final Map<UUID, UUID> LIFTED_ENTITIES = new HashMap<>();
    /**
     * Hold distance per player in blocks, kept between MIN_HOLD_DISTANCE and MAX_HOLD_DISTANCE by
     * handleScroll; liftTarget resets it to DEFAULT_HOLD_DISTANCE for each new target.
     */
    protected static final Map<UUID, Float> LIFT_DISTANCE = new HashMap<>();
    /**
     * Gravity flag the target had before liftTarget overwrote it, so a release can put it back; a
     * missing entry is restored as false.
     */
    protected static final Map<UUID, Boolean> LIFTED_GRAVITY_STATE = new HashMap<>();

    /**
     * A new lift starts 4 blocks out, and one scroll unit moves it 0.2 blocks, so reaching the
     * 1-block bound takes 15 units and the 10-block bound takes 30.
     */
    protected static final float DEFAULT_HOLD_DISTANCE = 4.0f;
    protected static final float MIN_HOLD_DISTANCE = 1.0f;
    protected static final float MAX_HOLD_DISTANCE = 10.0f;

    // Steve's bounding box volume: 0.6 × 1.8 × 0.6 = 0.648
    protected static final double STEVE_VOLUME = 0.648;

    /**
     * The protected constructor lets a subclass reuse all the lift logic under its own id and
     * name; every instance registers the single mode "Lift".
     */
    protected TelekinesisSkill(String id, String name, ResourceLocation icon, SkillType type, boolean canEvolve, String category) {
        super(id, name, icon, type, canEvolve, category);
        addMode("Lift");
    }

    public TelekinesisSkill() {
        this("telekinesis",
                "Telekinesis",
                new ResourceLocation("aldeto", "textures/gui/skills/telekinesis.png"),
                SkillType.ACTIVE,
                true,
                "Active");
    }

    @Override
    public List<String> getEvolutionChain() {
        // onTick hard-codes the same "psychokinesis" id, so both places must change together.
        return List.of("psychokinesis");
    }

    // ========== EVOLUTION LOGIC ==========

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        // The instance is looked up by the fixed id rather than passed in, so the level parameter
        // only feeds the chat text below.
        SkillInstance instance = data.getSkillInstance("telekinesis");
        if (instance == null) return;

        // All three conditions must hold: max level, experience at least the requirement, and
        // evolution allowed; the hasSkill check below keeps the swap from repeating.
        if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() && instance.canSkillEvolve()) {
            String nextTierId = "psychokinesis";

            if (!data.hasSkill(nextTierId)) {
                String oldSkillId = getId();
                // The enabled flag is read before removeSkill discards the instance, then copied
                // onto the new level-1 skill, so a disabled skill stays disabled after evolving.
                boolean wasEnabled = instance.isEnabled();

                data.removeSkill(oldSkillId);
                data.addSkill(nextTierId, 1);

                SkillInstance nextInst = data.getSkillInstance(nextTierId);
                if (nextInst != null) {
                    nextInst.setEnabled(wasEnabled);
                }

                if (player instanceof ServerPlayer sp) {
                    // Besides the data change above, the old id is also removed through
                    // PlayerEventHandler, and markDirty at the end flags the changed data.
                    PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);

                    String oldName = SkillManager.getDisplayName(oldSkillId).toUpperCase();
                    String newName = SkillManager.getDisplayName(nextTierId).toUpperCase();

                    Component separator = Component.m_237113_("----------------------------------------")
                            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
                    Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                            .m_130940_(ChatFormatting.GREEN);
                    // Produces one line of the form "SKILL [OLD: LV. 10] HAS EVOLVED INTO [NEW:
                    // LV. 1]", using upper-cased display names and the level passed in.
                    Component change = Component.m_237113_("SKILL [")
                            .m_7220_(Component.m_237113_(oldName + ": LV. " + level).m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                            .m_7220_(Component.m_237113_("[" + newName + ": LV. " + 1 + "]").m_130940_(ChatFormatting.GREEN));

                    sp.m_213846_(separator);
                    sp.m_213846_(title);
                    sp.m_213846_(change);
                    sp.m_213846_(separator);

                    SpiderCapability.markDirty(sp);
                }
            }
        }
    }

    // ========== ACTIVATION ==========

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // On this side the call reports success without spending anything or touching the lift
        // maps.
        if (player.m_9236_().f_46443_) return true;

        PlayerSpiderData spiderData = SpiderCapability.get(player);
        if (spiderData == null) return false;

        // Resources are spent before the target search, so a miss below still costs them and then
        // returns false.
        if (!consumeResources(player, instance, modeIndex)) {
            return false;
        }

        int level = instance != null ? instance.getLevel() : 1;

        // Find target entity the player is looking at
        double range = 5 + level;
        // Reach grows with level: at level 3 the ray ends 5 + 3 = 8 blocks from the eyes along the
        // view vector.
        Vec3 eyePos = player.m_146892_();
        Vec3 viewVec = player.m_20252_(1.0F);
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));

        // The candidate box is the player's box stretched along the whole ray and grown by 1.0 on
        // every side, so entities along the ray fall inside it.
        AABB searchBox = player.m_20191_().m_82369_(viewVec.m_82490_(range)).m_82400_(1.0);

        // Only LivingEntity candidates pass the filter, together with two further checks on each
        // entity; null means nothing qualified.
        EntityHitResult hitResult = ProjectileUtil.m_37304_(
                player.m_9236_(), player, eyePos, endPos, searchBox,
                entity -> !entity.m_5833_() && entity.m_6087_() && entity instanceof LivingEntity);

        // The lift is recorded before channeling starts, so the first onHoldTick already finds the
        // target in LIFTED_ENTITIES.
        if (hitResult != null && hitResult.m_82443_() instanceof LivingEntity target) {
            liftTarget(player, target, instance);
            instance.startChanneling(modeIndex);
            return true;
        }

        player.m_5661_(Component.m_237113_("§c[Telekinesis] §fNo target in range!"), true);
        return false;
    }

    // ========== LIFT TARGET ==========

    protected void liftTarget(Player player, LivingEntity target, SkillInstance instance) {
        UUID playerUUID = player.m_20148_();

        // Release any previously lifted entity
        dropLiftedEntity(player);

        // dropLiftedEntity just above must run first: it restores the previous target's gravity
        // from LIFTED_GRAVITY_STATE before these puts overwrite that entry, otherwise the first
        // target would be left floating.
        LIFTED_ENTITIES.put(playerUUID, target.m_20148_());
        LIFT_DISTANCE.put(playerUUID, DEFAULT_HOLD_DISTANCE);

        // Disable gravity so target floats freely
        LIFTED_GRAVITY_STATE.put(playerUUID, target.m_20068_());
        // The earlier flag is saved on the line above before being forced to true; throwTarget and
        // dropLiftedEntity put it back.
        target.m_20242_(true);

        // Initial small upward lift for feedback
        target.m_5997_(0, 0.5, 0);
        target.f_19864_ = true;

        String name = target.m_6095_().m_20676_().getString();
        player.m_5661_(Component.m_237113_("§a[Telekinesis] §fLifted §e" + name + "§f!"), true);
    }

    // ========== HOLD TICK ==========

    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        UUID playerUUID = player.m_20148_();
        UUID liftedUUID = LIFTED_ENTITIES.get(playerUUID);
        // No entry means no active lift, for example after a throw or drop already cleared it, so
        // the tick does nothing.
        if (liftedUUID == null) return;

        // A target that can't be found or fails the following check ends the lift through
        // dropLiftedEntity, which also restores its gravity if it still exists.
        Entity lifted = findEntityByUUID(player, liftedUUID);
        if (lifted == null || !lifted.m_6084_()) {
            dropLiftedEntity(player);
            player.m_5661_(Component.m_237113_("§c[Telekinesis] §fTarget lost!"), true);
            return;
        }

        // Consume MP per second, scaled by target size
        if (player.f_19797_ % 20 == 0) {
            // Charged once per 20 ticks of the player's counter: at level 3 a target matching the
            // 0.648 reference volume costs round(8 × 1.0) = 8 MP, and a tiny one floored to 0.5x
            // costs 4; failing to pay drops the target.
            float sizeMultiplier = getTargetSizeMultiplier(lifted);
            int mpPerSecond = Math.round((5 + level) * sizeMultiplier);
            if (!data.consumeMP(mpPerSecond)) {
                dropLiftedEntity(player);
                player.m_5661_(Component.m_237113_("§c[Telekinesis] §fOut of MP!"), true);
                return;
            }
        }

        // Attract target toward hold position
        float holdDistance = LIFT_DISTANCE.getOrDefault(playerUUID, DEFAULT_HOLD_DISTANCE);
        // The hold point is holdDistance blocks out along the look vector from the eyes,
        // recomputed every tick so the target tracks the crosshair.
        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20252_(1.0F);
        Vec3 targetPos = eyePos.m_82549_(lookVec.m_82490_(holdDistance));
        Vec3 currentPos = lifted.m_20182_();

        Vec3 dir = targetPos.m_82546_(currentPos);
        double dist = dir.m_82553_();

        // Within 0.05 blocks of the hold point the target is held still instead of moved.
        if (dist > 0.05) {
            // Speed eases in near the hold point: 2 blocks away gives 0.6 per tick, and from about
            // 3.34 blocks outward it is capped at 1.0.
            double speed = Math.min(1.0, dist * 0.3);
            Vec3 velocity = dir.m_82541_().m_82490_(speed);

            // Check for obstacles before applying velocity
            Vec3 checkStart = currentPos.m_82520_(0, lifted.m_20206_() / 2.0f, 0);
            // Both ends of the segment are raised by the same offset taken from the target, so the
            // check runs parallel to the planned move.
            Vec3 checkEnd = currentPos.m_82549_(velocity).m_82520_(0, lifted.m_20206_() / 2.0f, 0);
            HitResult blockHit = player.m_9236_().m_45547_(new ClipContext(
                    checkStart, checkEnd,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, lifted));

            // The velocity is applied only on a clear path; if a block is in the way, the target
            // is stopped for this tick rather than pushed into it.
            if (blockHit.m_6662_() == HitResult.Type.MISS) {
                lifted.m_20334_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
                lifted.f_19864_ = true;
            } else {
                lifted.m_20334_(0, 0, 0);
                lifted.f_19864_ = true;
            }
        } else {
            lifted.m_20334_(0, 0, 0);
            lifted.f_19864_ = true;
        }

        // Action bar info every 10 ticks
        if (player.f_19797_ % 10 == 0) {
            // Shown every 10 ticks; the multiplier is recomputed here because the one above exists
            // only on 20-tick boundaries.
            float sizeMult = getTargetSizeMultiplier(lifted);
            String name = lifted.m_6095_().m_20676_().getString();
            player.m_5661_(
                    Component.m_237113_("§b[Telekinesis] §f" + name
                            + " §7| §bDist: §e" + String.format("%.1f", holdDistance)
                            + " §7| §bSize: §e" + String.format("%.1f", sizeMult) + "x"),
                    true);
        }
    }

    // ========== THROW (called from packet) ==========

    protected void throwTarget(Player player, PlayerSpiderData data, int level) {
        UUID playerUUID = player.m_20148_();
        // All three entries are removed before any check, so even when the target is gone the lift
        // state is cleared, and the later onHoldEnd finds nothing to drop.
        UUID liftedUUID = LIFTED_ENTITIES.remove(playerUUID);
        LIFT_DISTANCE.remove(playerUUID);
        Boolean originalGravity = LIFTED_GRAVITY_STATE.remove(playerUUID);

        if (liftedUUID == null) return;

        Entity lifted = findEntityByUUID(player, liftedUUID);
        if (lifted == null || !lifted.m_6084_()) return;

        // Restore gravity before launching
        lifted.m_20242_(originalGravity != null && originalGravity);
        lifted.f_19789_ = 0;

        // Launch in look direction
        Vec3 look = player.m_20154_();
        // Throw strength grows 0.25 per level: level 4 gives 1.5 + 1.0 = 2.5 times the look
        // vector, with 0.3 added upward.
        double power = 1.5 + level * 0.25;
        lifted.m_20334_(look.f_82479_ * power, look.f_82480_ * power + 0.3, look.f_82481_ * power);
        lifted.f_19864_ = true;

        // Clear channeling
        SkillInstance instance = data.getSkillInstance("telekinesis");
        // Channeling is cleared on the instance found by the fixed id, so the hold ends together
        // with the lift.
        if (instance != null) {
            instance.clearChanneling();
        }

        String name = lifted.m_6095_().m_20676_().getString();
        player.m_5661_(Component.m_237113_("§a[Telekinesis] §fThrew §e" + name + "§f!"), true);
    }

    // ========== HOLD END - ONLY DROP IF THROW DIDN'T HAPPEN ==========

    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        // This also runs after a throw; by then throwTarget has emptied the maps, so
        // dropLiftedEntity finds no UUID and leaves the thrown entity untouched.
        if (player.m_9236_().f_46443_) return;

        // If the entity is still tracked (throw was not called), just drop it
        dropLiftedEntity(player);
    }

    // ========== PACKET HANDLERS ==========

    /**
     * Called from the throw packet.
     * Looks up the active telekinesis lift for this player and throws the target.
     */
    public static void throwFromPacket(Player player) {
        // Does nothing if the player has no data or no telekinesis instance; the throw level comes
        // from that instance.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance("telekinesis");
        if (instance == null) return;

        int level = instance.getLevel();
        // Instantiate a temporary skill object to call throwTarget
        TelekinesisSkill skill = new TelekinesisSkill();
        // A fresh instance works because throwTarget reads only the static maps and its arguments.
        skill.throwTarget(player, data, level);
    }

    /**
     * Adjusts hold distance but only while an entity is actively being lifted.
     */
    public static void handleScroll(Player player, float scrollDelta) {
        UUID playerUUID = player.m_20148_();
        // Scroll input with no active lift is ignored, so the distance can't be preset before
        // grabbing.
        if (!LIFTED_ENTITIES.containsKey(playerUUID)) return;

        float current = LIFT_DISTANCE.getOrDefault(playerUUID, DEFAULT_HOLD_DISTANCE);
        // Each scroll unit moves 0.2 blocks: from 9.9 a delta of 2 gives 10.3, which is clamped to
        // 10.0.
        float adjusted = current + scrollDelta * 0.2f;
        adjusted = Math.max(MIN_HOLD_DISTANCE, Math.min(MAX_HOLD_DISTANCE, adjusted));

        LIFT_DISTANCE.put(playerUUID, adjusted);
    }

    // ========== UTILITY ==========

    public static void dropLiftedEntity(Player player) {
        UUID playerUUID = player.m_20148_();
        // With no active lift these removes change nothing and no entity is touched, which is why
        // liftTarget and onHoldEnd can call this unconditionally.
        UUID liftedUUID = LIFTED_ENTITIES.remove(playerUUID);
        LIFT_DISTANCE.remove(playerUUID);
        Boolean originalGravity = LIFTED_GRAVITY_STATE.remove(playerUUID);

        if (liftedUUID != null) {
            Entity lifted = findEntityByUUID(player, liftedUUID);
            // Unlike throwTarget, gravity is restored whenever the entity can still be found,
            // without the further check.
            if (lifted != null) {
                lifted.m_20242_(originalGravity != null && originalGravity);
                lifted.f_19789_ = 0;
            }
        }
    }

    protected static Entity findEntityByUUID(Player player, UUID uuid) {
        // Use server-side entity lookup, checking players first
        if (player.m_9236_().m_7654_() == null) return null;
        Entity entity = player.m_9236_().m_7654_().m_6846_().m_11259_(uuid);
        if (entity != null) return entity;
        // Fall back to searching all levels on the server
        for (ServerLevel sl : player.m_9236_().m_7654_().m_129785_()) {
            entity = sl.m_8791_(uuid);
            if (entity != null) return entity;
        }
        return null;
    }

    public static float getTargetSizeMultiplier(Entity entity) {
        AABB box = entity.m_20191_();
        double volume = box.m_82362_() * box.m_82376_() * box.m_82385_();
        // Volume relative to 0.648: a 1.2 × 1.8 × 1.2 box of 2.592 gives 4.0x, and anything under
        // 0.324 is raised to 0.5x, so drain never drops below half the base rate.
        return (float) Math.max(0.5, volume / STEVE_VOLUME);
    }

    // ========== SKILL PROPERTIES ==========

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        return 0; // Per-second drain handled in onHoldTick, initial cost is SP
    }

    @Override
    public int getYellowSpCost(SkillInstance instance, int modeIndex) {
        // With getMpCost at 0, this 2 SP is the skill's only up-front cost.
        return 2;
    }

    @Override
    public boolean isHoldToCast() {
        return true;
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        // Cooldown shrinks by 2 ticks per level: level 1 gives 48 and level 10 gives 30; the floor
        // of 20 would take effect only from level 15.
        return Math.max(20, 50 - level * 2);
    }

    @Override
    public int getBaseCost() {
        return 200;
    }

    @Override
    public float getBaseGain() {
        return 8.0f;
    }

    @Override
    public float getBaseExp() {
        return 55.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.45f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.1f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public String getDescription() {
        return "Bend space itself to grasp, hurl, and dominate the living from afar — no hand need touch what the mind commands.";
    }

    @Override
    public List<String> getBehavior() {
        // Player-facing text whose formulas restate the code above; changes to range, drain, throw
        // or cooldown need a matching edit here.
        return List.of(
                "Active Skill: Hold-to-cast — Lift and control entities",
                "",
                "Activation: Raycast target in range (5 + Lv blocks)",
                "  Can target any LivingEntity including players",
                "",
                "While held:",
                "  Target follows your crosshair at hold distance",
                "  Scroll wheel: adjust distance (1-10 blocks)",
                "  Right-click: throw target (extra MP cost)",
                "",
                "Target: any LivingEntity (mobs, players)",
                "  Gravity disabled while lifted",
                "",
                "MP Drain: (5 + Lv) × sizeMultiplier per second",
                "  Size = target bounding box volume / Steve volume",
                "  Steve = 1.0x, bigger = more MP, smaller = less MP",
                "",
                "Throw: launches target, deals fall damage only",
                "",
                "SP Cost: 2 per use",
                "Cooldown: 50 - Lv×2 ticks");
    }
}
