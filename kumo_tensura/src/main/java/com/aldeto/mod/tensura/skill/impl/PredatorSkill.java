package com.aldeto.mod.tensura.skill.impl;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillBanConfig;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.SkillCastingStatePacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * <h2>Predator — Active Skill</h2>
 *
 * <p>Three modes, selected via key bindings.
 *
 * <h3>Mode 1 — Mist <span style="color:gray">(hold)</span></h3>
 * <p>Hold to send black mist out in a cone in front of you.
 * A sub-mode can be adjusted via Ctrl+slot key:
 * <ul>
 *   <li><b>None</b> (default) — pure pull + damage</li>
 *   <li><b>Blocks</b> — also pulls in and consumes blocks inside the cone</li>
 *   <li><b>Fluid</b> — also pulls in and consumes fluid blocks inside the cone</li>
 *   <li><b>All</b> — pulls in and consumes everything inside the cone</li>
 * </ul>
 * <ul>
 *   <li>MP Cost: <b>2 MP/tick per level</b></li>
 *   <li>Damage: <b>+5 damage per tick per level</b></li>
 *   <li>Cooldown: <b>max(200, 400 − level × 40) ticks</b></li>
 * </ul>
 *
 * <h3>Mode 2 — Absorb <span style="color:green">(instant)</span></h3>
 * <p>Instantly absorbs all nearby item entities.
 * <ul>
 *   <li>MP Cost: <b>30 + level × 10</b></li>
 *   <li>Cooldown: <b>max(100, 200 − level × 20) ticks</b></li>
 *   <li>Range: <b>10 blocks</b></li>
 *   <li>EXP: <b>+3 per level</b> per use</li>
 * </ul>
 *
 * <h3>Mode 3 — Spatial <span style="color:cyan">(instant)</span></h3>
 * <p>Opens a stomach-storage screen, emulating a spatial storage dimension.
 * <ul>
 *   <li>Container slots = <b>level × 9</b> (capped at 54)</li>
 *   <li>MP Cost: <b>40 + level × 10</b></li>
 *   <li>Cooldown: <b>0</b></li>
 *   <li>Unlocked: <b>Level 3</b></li>
 *   <li>EXP: <b>+5 per level</b> per use</li>
 * </ul>
 *
 * <h3>Predator's Feast — Passive</h3>
 * <p>While Mist is actively channeled, any kill steals all non-race-specific
 * skills from the victim (player data, AldetoMob, or Minecraft Villager).
 *
 * <h3>Unlocks</h3>
 * <ul>
 *   <li>Level 2 → Mode 2 (Absorb)</li>
 *   <li>Level 3 → Mode 3 (Spatial)</li>
 * </ul>
 */
public class PredatorSkill extends Skill {

    // ── Mode indices ───────────────────────────────────────────────────────
    /** Mist — hold: channels a black mist cone. */
    private static final int MODE_MIST    = 1;
    /** Absorb — instant: pulls in all nearby items. */
    private static final int MODE_ABSORB  = 2;
    /** Spatial — instant: opens the stomach storage. */
    private static final int MODE_SPATIAL = 3;

    // ── Mist sub-mode indices ──────────────────────────────────────────────
    /** Pull items + damage only. */
    private static final int SUB_NONE    = 0;
    /** Pull + consume blocks in cone range. */
    private static final int SUB_BLOCKS  = 1;
    /** Pull + consume fluid blocks in cone range. */
    private static final int SUB_FLUID   = 2;
    /** Pull + consume everything in cone range. */
    private static final int SUB_ALL     = 3;

    // ── Constants ──────────────────────────────────────────────────────────
    /** Mist cone range in blocks. */
    private static final double MIST_RANGE     = 8.0;
    /** Mist cone full opening angle in radians (70°). */
    private static final double MIST_ANGLE     = Math.toRadians(70.0);
    /** Absorb radius in blocks. */
    private static final double ABSORB_RANGE   = 10.0;
    /** MP drained per tick per level. */
    private static final int    MP_PER_TICK_PER_LEVEL = 2;

    /** Gamerule ID that disables the mist's block and fluid consumption. */
    private static final String NO_GRIEFING_RULE_ID = "noGriefing";
    /** Gamerule lookup key for {@link #NO_GRIEFING_RULE_ID}. */
    private static final net.minecraft.world.level.GameRules.Key<net.minecraft.world.level.GameRules.BooleanValue>
            NO_GRIEFING_RULE_LOOKUP = new net.minecraft.world.level.GameRules.Key<>(
            NO_GRIEFING_RULE_ID, net.minecraft.world.level.GameRules.Category.PLAYER);

    public PredatorSkill() {
        super(
                "predator",
                "Predator",
                new ResourceLocation("kumo_tensura", "textures/gui/skills/predator.png"),
                SkillType.ACTIVE,
                false,
                "Other"
        );
        // The mode constants are 1-based and assume Mist, Absorb and Spatial are added in this
        // order. The Mist sub-modes likewise map 0 to 3 in the order added.
        addMode("Mist");
        addMode("Absorb");
        addMode("Spatial");

        // Mist sub-modes
        addSubMode(MODE_MIST, "None");
        addSubMode(MODE_MIST, "Blocks");
        addSubMode(MODE_MIST, "Fluid");
        addSubMode(MODE_MIST, "All");
    }
    // ── Mode Configuration ─────────────────────────────────────────────────

    @Override
    public boolean isHoldToCast(int modeIndex) {
        return modeIndex == MODE_MIST; // only Mist requires holding
    }

    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        return switch (modeIndex) {
            case MODE_ABSORB  -> level >= 2;
            case MODE_SPATIAL -> level >= 3;
            // Mist, and any index not listed, is always unlocked.
            default           -> true;
        };
    }

    @Override
    public int getCastingTime(int modeIndex, int level) {
        // Mist has a 2-tick casting time before holding starts. The instant modes have none.
        return modeIndex == MODE_MIST ? 2 : 0;
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance is priced as level 1, so Absorb costs 40 and Spatial costs 50. At level
        // 10 they cost 130 and 140.
        int level = instance != null ? instance.getLevel() : 1;
        return switch (modeIndex) {
            // Mist is charged per tick in onHoldTick
            case MODE_ABSORB  -> 30 + level * 10;
            case MODE_SPATIAL -> 40 + level * 10;
            default           -> 0;
        };
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        return switch (modeIndex) {
            // Absorb reaches its 100-tick floor at level 5. For example, level 3 gives 200 − 60 =
            // 140.
            case MODE_ABSORB  -> Math.max(100, 200 - level * 20);
            case MODE_SPATIAL -> 0;
            // Mist reaches its 200-tick floor at level 5. For example, level 2 gives 400 − 80 =
            // 320.
            case MODE_MIST    -> Math.max(200, 400 - level * 40);
            // Any other index gets 300 ticks.
            default           -> 300;
        };
    }

    // ── Metadata ───────────────────────────────────────────────────────────

    @Override public int   getBaseCost()              { return 5000; }
    @Override public int   getMaxLevel()               { return 10; }
    @Override public float getBaseExp()                { return 60.0f; }
    @Override public float getGrowthRate()             { return 1.5f; }
    @Override public float getDifficultyModifier()     { return 1.3f; }
    @Override public float getTypeModifier()           { return 1.0f; }

    // ── Execution ──────────────────────────────────────────────────────────

    /**
     * Hold-to-cast tick for Mist mode only.
     * <ul>
     *   <li>Region: a cone reaching 8 blocks from the player's eyes along the view direction.</li>
     *   <li>Damage: every mob/player in the cone takes {@code 5 × level} per tick.</li>
     *   <li>Item Entities: "Ferrofluid" suction using ADDITIVE velocity (does NOT instantly teleport items).</li>
     * </ul>
     */
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (modeIndex != MODE_MIST) return;

        Vec3 eyePos  = player.m_146892_();
        Vec3 lookVec = player.m_20252_(1.0f);

        // ── Server-only logic ─────────────────────────────────────────────
        if (player.m_9236_().f_46443_) return;

        // Drain 2 MP per tick per level
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance("predator");
        if (instance == null) return;

        int mpPerTick = MP_PER_TICK_PER_LEVEL * level;
        // When MP runs out, channeling is cleared, the dissipation message is shown and an empty
        // casting-state packet is sent, so the client stops holding as well. Without the packet
        // the client would keep sending hold ticks that fail here each tick.
        if (!data.consumeMP(mpPerTick)) {
            // Not enough MP — auto-stop channeling
            instance.clearChanneling();
            onHoldEnd(player, level, modeIndex);

            if (player instanceof ServerPlayer sp) {
                NetworkManager.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> sp),
                        new SkillCastingStatePacket("", 0, 0, false, false, 0));
            }
            return;
        }

        // At least 1 damage even at level 0. Level 10 deals 50 per tick.
        int dmgPerTick = Math.max(1, level * 5);
        int subMode    = instance.getSubModeIndex();
        // Reached only after the client-side return, where the player is a ServerPlayer.
        ServerPlayer sp = (ServerPlayer) player;
        ServerLevel serverLevel = sp.m_284548_();

        // Compute cone base radius (roughly the spread at MIST_RANGE)
        double baseSpread = MIST_RANGE * Math.tan(MIST_ANGLE / 2.0);
        // Coarse prefilter for the entity search. With a 35° half-angle, baseSpread = 8 × tan(35°)
        // ≈ 5.6, so the box is the eye ±5.6 stretched 8 blocks along the look direction. isInCone
        // then makes the exact test.
        AABB coneBox = new AABB(
                eyePos.f_82479_ - baseSpread, eyePos.f_82480_ - baseSpread, eyePos.f_82481_ - baseSpread,
                eyePos.f_82479_ + baseSpread, eyePos.f_82480_ + baseSpread, eyePos.f_82481_ + baseSpread)
                .m_82369_(lookVec.m_82490_(MIST_RANGE));

        // ── Damage entities in the cone ──────────────────────────────────────
        List<LivingEntity> targets = serverLevel.m_6443_(LivingEntity.class, coneBox,
                e -> e != player && e.m_6084_()
                     && isInCone(eyePos, lookVec, e.m_20191_().m_82399_(), MIST_RANGE));

        for (LivingEntity target : targets) {
            // Players whose m_7500_ or m_5833_ is true are never damaged by the mist.
            if (target instanceof Player targetPlayer
                    && (targetPlayer.m_7500_() || targetPlayer.m_5833_())) continue;

            float healthBefore = target.m_21223_();
            target.m_6469_(DamageTypeRegistry.impact(player, target), dmgPerTick);

            // Predator's Feast: steal skills if the mist killed the entity
            if (healthBefore > 0 && !target.m_6084_()) {
                stealSkillsOnKill(sp, target);
            }
        }

        // ── Item Entity Suction — applied continuously each tick ───────────
        pullItemEntities(serverLevel, player, eyePos, lookVec, MIST_RANGE);

        // ── Sub-mode effects (block/fluid attraction + consumption) ───────────
        // Skip all griefing when noGriefing gamerule is true
        if (!isNoGriefingEnabled(serverLevel)) {
            if (subMode == SUB_BLOCKS || subMode == SUB_ALL) {
                breakBlocksInCone(serverLevel, player);
            }
            if (subMode == SUB_FLUID || subMode == SUB_ALL) {
                consumeFluidsInCone(serverLevel, player, eyePos, lookVec);
            }
        }

        // Award 2 EXP per second of holding
        if (player.f_19797_ % 20 == 0) {
            instance.addExperience(2, player);
        }
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Server-only execution — the entire gameplay logic must run authoritatively on the server!
        if (player.m_9236_().f_46443_) return true;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // consume costs
        if (!consumeResources(player, instance, modeIndex)) return false;

        switch (modeIndex) {
            case MODE_MIST    -> { return true; } // hold-to-cast; the work happens in onHoldTick
            case MODE_ABSORB  -> executeAbsorb(player, data, instance);
            case MODE_SPATIAL -> executeSpatial(player, instance);
            default           -> { return false; }
        }
        return true;
    }

    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        // Server-only
        if (player.m_9236_().f_46443_) return;

        if (modeIndex == MODE_MIST) {
            player.m_5661_(
                    Component.m_237113_("§5[Predator] §fMist dissipated."), true);
        }
    }

    // ── MODE 2: Absorb ────────────────────────────────────────────────────

    private void executeAbsorb(Player player, PlayerSpiderData data, SkillInstance instance) {
        int lvl = instance.getLevel();
        ServerPlayer sp = (ServerPlayer) player;
        ServerLevel serverLevel = sp.m_284548_();
        // The search is centred at half eye height above the feet, which is the same point
        // pullItemEntities pulls toward.
        Vec3 playerPos        = player.m_20182_().m_82520_(0, player.m_20192_() * 0.5, 0);
        AABB area = new AABB(
                playerPos.f_82479_ - ABSORB_RANGE, playerPos.f_82480_ - ABSORB_RANGE, playerPos.f_82481_ - ABSORB_RANGE,
                playerPos.f_82479_ + ABSORB_RANGE, playerPos.f_82480_ + ABSORB_RANGE, playerPos.f_82481_ + ABSORB_RANGE);

        List<net.minecraft.world.entity.item.ItemEntity> items =
                serverLevel.m_6443_(net.minecraft.world.entity.item.ItemEntity.class,
                        area, e -> e.m_6084_() && !e.m_32055_().m_41619_());

        if (items.isEmpty()) {
            player.m_5661_(
                    Component.m_237113_("§5[Predator] §fNo items found nearby."), true);
            return;
        }

        int absorbed = 0;
        for (net.minecraft.world.entity.item.ItemEntity itemEntity : items) {
            net.minecraft.world.item.ItemStack stack = itemEntity.m_32055_();
            if (stack.m_41619_()) continue;

            // The inventory is offered a copy, so the entity's own stack changes only through the
            // shrink below. On success the count that fit is taken, and the entity is discarded once
            // its stack is empty. Items that did not fit stay in the world.
            net.minecraft.world.item.ItemStack offered = stack.m_41777_();
            if (sp.m_150109_().m_36054_(offered)) {
                int count = stack.m_41613_() - offered.m_41613_();
                stack.m_41774_(count);
                absorbed += count;
            }
            if (stack.m_41619_()) itemEntity.m_146870_();
        }

        serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12019_, SoundSource.PLAYERS, 0.5f, 1.0f);

        int expReward = Math.round(3 * lvl);
        instance.addExperience(expReward, player);

        player.m_5661_(
                Component.m_237113_("§5[Predator] §fAbsorbed " + absorbed + " items. (+ " + expReward + " EXP)"), true);
    }

    // ── MODE 3: Spatial ───────────────────────────────────────────────────

    private void executeSpatial(Player player, SkillInstance instance) {
        int lvl = instance.getLevel();

        // Container rows = level (1 row per level), 9 slots per row, capped at 6 rows (54 slots)
        int rows = Math.min(lvl, 6);
        int slots = rows * 9;

        player.m_5661_(
                Component.m_237113_("§5[Predator] §fAccessing stomach dimension... (" + slots + " slots)"), true);

        if (player instanceof ServerPlayer sp) {
            net.minecraftforge.network.NetworkHooks.openScreen(
                    sp,
                    new net.minecraft.world.SimpleMenuProvider(
                            (containerId, playerInv, playerEnt) -> com.aldeto.mod.tensura.client.gui.StomachStorageMenu.createServer(containerId, playerInv, rows),
                            Component.m_237113_("Stomach Storage")
                    ),
                    buf -> buf.writeByte((byte) rows)
            );
        }

        int expReward = Math.round(5 * lvl);
        instance.addExperience(expReward, player);
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /**
     * Returns true if {@code point} is within the conical area defined by
     * the origin, look direction, maximum range, and half-angle {@code MIST_ANGLE / 2}.
     */
    private boolean isInCone(Vec3 origin, Vec3 lookVec, Vec3 point, double maxRange) {
        Vec3 toPoint = point.m_82546_(origin);
        double distSq = toPoint.m_82556_();
        if (distSq > maxRange * maxRange) return false;
        // Points within about 0.32 blocks of the origin are rejected, which also keeps a near-zero
        // vector from being normalised.
        if (distSq < 0.1) return false; // too close / inside eye

        double dot = toPoint.m_82541_().m_82526_(lookVec.m_82541_());
        // Rounding can push the dot product of two unit vectors slightly outside [-1, 1], and acos
        // would then return NaN, so it is clamped first.
        double angle = Math.acos(Math.min(1.0, Math.max(-1.0, dot)));
        return angle <= MIST_ANGLE / 2.0;
    }

    /**
     * Pulls in all item entities inside the mist area by applying additive velocity.
     * This produces a natural "scooping up" motion like a ferrofluid effect.
     */
    private void pullItemEntities(ServerLevel level, Player player,
                                   Vec3 origin, Vec3 lookVec, double range) {
        // Only a box test, with no cone check. Any item within 8 blocks of the eye, or inside the
        // box stretched 8 blocks forward, is pulled, including items beside or behind the player.
        AABB pullArea = new AABB(
                origin.f_82479_ - range, origin.f_82480_ - range, origin.f_82481_ - range,
                origin.f_82479_ + range, origin.f_82480_ + range, origin.f_82481_ + range)
                .m_82369_(lookVec.m_82490_(range));

        List<net.minecraft.world.entity.item.ItemEntity> items =
                level.m_6443_(
                        net.minecraft.world.entity.item.ItemEntity.class,
                        pullArea,
                        e -> e.m_6084_() && !e.m_32055_().m_41619_());

        Vec3 pullTarget = player.m_20182_().m_82520_(0, player.m_20192_() * 0.5, 0);

        for (net.minecraft.world.entity.item.ItemEntity item : items) {
            Vec3 toPlayer = pullTarget.m_82546_(item.m_20182_());
            double dist = toPlayer.m_82553_();
            // A near-zero offset cannot be normalised into a direction, so such items are left
            // alone.
            if (dist <= 0.1) continue;
            // Ferrofluid pull: strength proportional to proximity (closer = stronger)
            double strength = 0.4 * Math.min(1.0, MIST_RANGE / dist);
            // Velocity is added to the item's current motion rather than replacing it, so the pull
            // builds up over consecutive ticks while the item keeps its own momentum.
            Vec3 pullVec = toPlayer.m_82541_().m_82490_(strength);
            item.m_20256_(item.m_20184_().m_82549_(pullVec));
            item.f_19812_ = true;
        }
    }

    /** True if the {@code noGriefing} gamerule is present and enabled in the given level. */
    private static boolean isNoGriefingEnabled(ServerLevel level) {
        // A missing rule counts as disabled, so block and fluid consumption then go ahead.
        var rule = level.m_46469_().m_46170_(NO_GRIEFING_RULE_LOOKUP);
        return rule != null && rule.m_46223_();
    }

    /**
     * Breaks blocks in the same cone area as the mist and adds them to
     * the stomach. Respects spawn protection and unbreakable blocks.
     */
    private void breakBlocksInCone(ServerLevel level, Player player) {
        Vec3 eyePos  = player.m_146892_();
        Vec3 lookVec = player.m_20252_(1.0f);

        Set<BlockPos> blocksToBreak = new HashSet<>();
        double tanHalf = Math.tan(MIST_ANGLE / 2.0);

        // Step from player out to mist edge in 0.8-block increments
        for (double d = 0.8; d <= MIST_RANGE; d += 0.8) {
            Vec3 point = eyePos.m_82549_(lookVec.m_82490_(d));
            BlockPos centerPos = BlockPos.m_274446_(point);

            // Bounding radius at this distance d
            double currentRadius = d * tanHalf;
            // The half-angle is 35°, so the radius is about 0.7 × d. At d = 8 that is ≈ 5.6, which
            // gives blockRadius 6 and a 13×13×13 scan at the last step.
            int blockRadius = (int) Math.ceil(currentRadius);

            // Iterate over local cubic bounding boxes
            for (int dx = -blockRadius; dx <= blockRadius; dx++) {
                for (int dy = -blockRadius; dy <= blockRadius; dy++) {
                    for (int dz = -blockRadius; dz <= blockRadius; dz++) {
                        // Euclidean check for the sphere radius at this specific depth
                        if (dx * dx + dy * dy + dz * dz > currentRadius * currentRadius + 1.0) continue;

                        BlockPos check = centerPos.m_7918_(dx, dy, dz);
                        // Sample spheres overlap between steps. The set skips positions already
                        // accepted, so each block is broken at most once.
                        if (blocksToBreak.contains(check)) continue;

                        // Precise cone containment
                        Vec3 blockCenter = Vec3.m_82512_(check);
                        if (!isInCone(eyePos, lookVec, blockCenter, MIST_RANGE)) continue;
                        blocksToBreak.add(check);
                    }
                }
            }
        }

        int itemsDevoured = 0;
        for (BlockPos blockPos : blocksToBreak) {
            var state = level.m_8055_(blockPos);
            if (state.m_60795_()) continue;
            // A negative destroy speed marks an unbreakable block, which is never consumed.
            if (state.m_60800_(level, blockPos) < 0) continue; // Bedrock-like
            // Protected positions are skipped unless player.m_7500_() is true. The same rule
            // guards the fluid branch.
            if (!level.m_7654_().m_7762_(level, blockPos, player) || player.m_7500_()) {
                // Get item for stomach
                net.minecraft.world.item.Item item = state.m_60734_().m_5456_();
                // Blocks whose item is Items.f_41852_ give nothing to store, but they are still
                // replaced below.
                if (!item.equals(net.minecraft.world.item.Items.f_41852_)) {
                    net.minecraft.world.item.ItemStack itemStack = new net.minecraft.world.item.ItemStack(item);
                    // Add to stomach without dropping
                    if (com.aldeto.mod.tensura.client.gui.StomachStorageMenu.addItemToStomach(player, itemStack)) {
                        itemsDevoured++;
                    } else {
                        // If the stomach refuses it, try the inventory, then drop the rest on the ground
                        player.m_150109_().m_36054_(itemStack);
                        if (!itemStack.m_41619_()) {
                            net.minecraft.world.entity.item.ItemEntity itemEntity = new net.minecraft.world.entity.item.ItemEntity(level,
                                    blockPos.m_123341_(), blockPos.m_123342_(), blockPos.m_123343_(), itemStack);
                            level.m_7967_(itemEntity);
                        }
                    }
                }
                // Always replace with air on server
                level.m_7731_(blockPos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    /**
     * Consumes water and lava blocks around the mist cone's axis and adds them to
     * the stomach (tracks water/lava amounts). Respects spawn protection.
     */
    private void consumeFluidsInCone(ServerLevel level, Player player, Vec3 origin, Vec3 lookVec) {
        double tanHalf = Math.tan(MIST_ANGLE / 2.0);
        int fluidBlocksConsumed = 0;

        for (double d = 0.8; d <= MIST_RANGE; d += 0.8) {
            Vec3 point = origin.m_82549_(lookVec.m_82490_(d));
            BlockPos centerPos = BlockPos.m_274446_(point);

            double currentRadius = d * tanHalf;
            int blockRadius = (int) Math.ceil(currentRadius);

            for (int dx = -blockRadius; dx <= blockRadius; dx++) {
                for (int dy = -blockRadius; dy <= blockRadius; dy++) {
                    for (int dz = -blockRadius; dz <= blockRadius; dz++) {
                        if (dx * dx + dy * dy + dz * dz > currentRadius * currentRadius + 1.0) continue;

                        BlockPos pos = centerPos.m_7918_(dx, dy, dz);

                        var state = level.m_8055_(pos);
                        if (state.m_60734_() == net.minecraft.world.level.block.Blocks.f_49990_) {
                            // Fluids are rechecked at every sample point with no dedup set, but a
                            // consumed block becomes air and no longer matches, so each fluid
                            // block is counted and stored only once. There is no exact cone test
                            // here, so the +1.0 sphere slack can reach slightly past the cone
                            // edge.
                            if (!level.m_7654_().m_7762_(level, pos, player) || player.m_7500_()) {
                                level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
                                com.aldeto.mod.tensura.client.gui.StomachStorageMenu.addWaterToStomach(player, 1000);
                                fluidBlocksConsumed++;
                            }
                        } else if (state.m_60734_() == net.minecraft.world.level.block.Blocks.f_49991_) {
                            if (!level.m_7654_().m_7762_(level, pos, player) || player.m_7500_()) {
                                level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
                                com.aldeto.mod.tensura.client.gui.StomachStorageMenu.addLavaToStomach(player, 1000);
                                fluidBlocksConsumed++;
                            }
                        }
                    }
                }
            }
        }

        if (fluidBlocksConsumed > 0) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237113_("§5[Predator] §fDevoured " + fluidBlocksConsumed + " fluid block(s) into stomach."), true);
            }
        }
    }

    @Override
    public String getDescription() {
        return "A predatory skill that devours the defeated. Spawns black mist to damage enemies and pull items, absorbs dropped loot, grants access to spatial storage, and steals non-race-specific skills from slain enemies.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "ACTIVE skill with 3 modes (switch via key bindings)",
            "Mode 1 - Mist: Hold to cast black mist (cone). Damages mobs (+5 per level per tick) and pulls items.",
            "  • Sub-modes (Ctrl+slot key to cycle): None, Blocks, Fluid, All",
            "  • Blocks/Fluid/All sub-modes also consume blocks in the cone",
            "  • MP Cost: 2 MP/tick per level",
            "",
            "Mode 2 - Absorb: Instantly pulls all item entities within 10 blocks to inventory.",
            "  • MP Cost: 30 + level*10",
            "  • Cooldown: 200 - level*20 ticks",
            "",
            "Mode 3 - Spatial: Opens spatial storage (slots = level*9, max 54).",
            "  • MP Cost: 40 + level*10",
            "",
            "Passive - Predator's Feast: While channeling Mist (Mode 1), on kill steals ALL non-race-specific, non-unique skills from the victim.",
            "  • Filters out race-specific skills, banned skills, and unique skills",
            "  • Tier 3 nullification skills resolve to tier 2 equivalent if the player lacks tier 2",
            "  • If the player already has the skill or a higher tier, gains 100 EXP for the owned skill",
            "  • Integrates (removes) lower-tier skills when a higher-tier skill is acquired",
            "Level 2 unlocks Absorb, Level 3 unlocks Spatial",
            "Max Level: 10"
        );
    }

    // -----------------------------------------------------------------------
    // Static helpers — Predator's Feast
    // -----------------------------------------------------------------------

    /**
     * Returns {@code true} if the player has the Predator skill currently
     * enabled and actively channeling Mist mode.
     * This is the condition for the Predator's Feast passive to trigger.
     */
    public static boolean isPredatorEnabled(ServerPlayer player) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        SkillInstance instance = data.getSkillInstance("predator");
        if (instance == null || !instance.isEnabled()) return false;
        // Feast applies only while channeling is active and the pending mode is Mist. Absorb or
        // Spatial kills never steal.
        return instance.isChannelingActive() && instance.getPendingModeIndex() == MODE_MIST;
    }
    /**
     * Retrieves the list of skill IDs belonging to the given entity.
     * Returns an empty list if the entity type is unsupported.
     */
    private static List<String> getVictimSkillList(Entity victim) {
        if (victim instanceof Player p) {
            PlayerSpiderData d = SpiderCapability.get(p);
            // A fresh list is always returned because the caller removes entries from it.
            return d != null ? new ArrayList<>(d.getSkills()) : new ArrayList<>();
        }
        if (victim instanceof AldetoMob km) {
            return new ArrayList<>(km.getMobSkills().keySet());
        }
        if (victim instanceof Villager v) {
            return VillagerCapability.get(v)
                    .map(d -> new ArrayList<>(d.getSkills().keySet()))
                    .orElse(new ArrayList<>());
        }
        return new ArrayList<>();
    }

    /**
     * Filters the victim's raw skill list down to only those skills that are
     * eligible for stealing: non-race-specific and non-banned.
     * Tier 3 nullification skills are replaced by their tier 2 version.
     */
    private static List<String> filterStolenSkills(PlayerSpiderData killerData, List<String> stolenSkills) {
        List<String> result = new ArrayList<>();
        for (String skillId : stolenSkills) {
            if (SkillBanConfig.isSkillBanned(skillId)) continue;
            if (PlayerEventHandler.RACE_SPECIFIC_SKILLS.contains(skillId)) continue;

            // Tier 3 nullification skills are granted as their tier 2 equivalent
            DamageElement element = DamageElement.fromSkillId(skillId);
            if (element != null && element != DamageElement.UNKNOWN) {
                String tier3 = element.getTier3SkillId();
                // A tier 3 skill is granted as its tier 2 version. If the victim owns both, tier 2
                // appears twice in the result, and the second copy finds the skill owned and gives
                // 100 EXP instead.
                if (skillId.equals(tier3)) {
                    // This is its own tier 3 skill — redirect to tier 2
                    String tier2 = element.getTier2SkillId();
                    if (tier2 != null) {
                        result.add(tier2);
                    }
                    // If tier 2 is null, skip (can't grant what doesn't exist)
                    continue;
                }
            }

            result.add(skillId);
        }
        return result;
    }

    /**
     * Finds the existing version of the skill that the player owns.
     * Checks exact match first, then traverses the evolution chain.
     *
     * @return The skill ID the player owns, or null if they own nothing related.
     */
    private static String findOwnedOrHigherSkill(PlayerSpiderData data, String skillId) {
        // Exact match
        if (data.hasSkill(skillId)) return skillId;

        // Check evolution chain (higher tiers)
        Optional<Skill> opt = SkillManager.getSkill(skillId);
        // The Optional itself is null-checked as well as checked for emptiness.
        if (opt == null || opt.isEmpty()) return null;
        Skill skill = opt.get();

        List<String> chain = skill.getEvolutionChain();
        // The search is depth-first. An owned skill anywhere further up a chain counts as owned,
        // so a lower version is never granted over it.
        for (String higherId : chain) {
            if (data.hasSkill(higherId)) return higherId;
            // Recursively check the chain of the higher-tier skill
            Optional<Skill> higherOpt = SkillManager.getSkill(higherId);
            if (higherOpt != null && higherOpt.isPresent()) {
                String found = findOwnedOrHigherSkill(data, higherId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Finds lower-tier versions of the same evolution chain that the player owns.
     * Uses {@link SkillManager#getLowerTierSkills}.
     *
     * @return List of lower-tier skill IDs that the player currently has.
     */
    private static List<String> findOwnedLowerTierSkills(PlayerSpiderData data, String skillId) {
        List<String> lowerTierSkills = new ArrayList<>();
        for (String lowerSkill : SkillManager.getLowerTierSkills(skillId)) {
            if (data.hasSkill(lowerSkill)) {
                lowerTierSkills.add(lowerSkill);
            }
        }
        return lowerTierSkills;
    }

    /**
     * Removes lower-tier skills from the killer and sends the integration chat messages.
     */
    private static void integrateLowerTierSkills(
            PlayerSpiderData killerData, ServerPlayer killerPlayer, String skillId) {
        List<String> lowerTierSkills = findOwnedLowerTierSkills(killerData, skillId);
        String higherTierName = SkillManager.getDisplayName(skillId);

        for (String lowerTierId : lowerTierSkills) {
            // The skill is removed from both the data and the capability, so neither one keeps the
            // integrated lower tier.
            killerData.removeSkill(lowerTierId);
            PlayerEventHandler.removeSkillFromCapability(killerPlayer, lowerTierId);

            String lowerTierName = SkillManager.getDisplayName(lowerTierId);
            Component integMsg = Component.m_237113_("<Skill [")
                    .m_7220_(Component.m_237113_(lowerTierName).m_130940_(ChatFormatting.RED))
                    .m_7220_(Component.m_237113_("] has been integrated into [")
                            .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(higherTierName).m_130940_(ChatFormatting.GREEN))
                    .m_7220_(Component.m_237113_("].>").m_130940_(ChatFormatting.WHITE));
            killerPlayer.m_213846_(integMsg);
        }
    }

    /**
     * <b>Predator's Feast</b> — steals all non-race-specific skills from a defeated entity.
     *
     * <p>The victim's skill list is fetched via one of three containers:</p>
     * <ul>
     *   <li>{@link PlayerSpiderData} — for player victims</li>
     *   <li>{@link AldetoMob#getMobSkills()} — for Kumo mob victims</li>
     *   <li>{@link VillagerCapability.VillagerData} — for Minecraft villager victims</li>
     * </ul>
     *
     * <p>Race-specific skills (listed in {@link PlayerEventHandler#RACE_SPECIFIC_SKILLS})
     * are filtered out.  The result is that every transferable skill is granted to the killer.
     *
     * <p>This method is a no-op if:</p>
     * <ul>
     *   <li>The killer is the victim (self-kill)</li>
     *   <li>The killer does not have the Predator skill enabled and channeling Mist mode</li>
     *   <li>The victim is a multipart body or otherwise unsupported</li>
     *   <li>All of the victim's skills are unique, banned or race-specific</li>
     * </ul>
     *
     * @param killerPlayer The player who landed the killing blow.
     * @param victim       The entity that was killed.
     */
    public static void stealSkillsOnKill(ServerPlayer killerPlayer, Entity victim) {
        // Reference check, so a player who kills themselves steals nothing.
        if (killerPlayer == victim) return;
        if (!isPredatorEnabled(killerPlayer)) return;

        PlayerSpiderData killerData = SpiderCapability.get(killerPlayer);
        if (killerData == null) return;

        // Skip multipart body entities
        if (victim instanceof MultipartMonsterBody) return;

        // ── Fetch the victim's skill list, without unique skills ───────────
        List<String> victimSkills = getVictimSkillList(victim);
        // Unique skills are removed before the empty check, so a victim with only unique skills
        // ends here.
        victimSkills.removeIf(SkillManager::isUniqueSkill);

        if (victimSkills.isEmpty()) return;

        // ── Filter out banned, race-specific, and tier 3 nullification skills ────
        List<String> toGrant = filterStolenSkills(killerData, victimSkills);

        // ── Grant each eligible skill ──────────────────────────────────────
        for (String skillId : toGrant) {
            // Check if the player already has this exact skill OR a higher tier of the same chain
            String ownedSkillId = findOwnedOrHigherSkill(killerData, skillId);
            if (ownedSkillId == null) {
                killerData.addSkill(skillId, 1);
                SkillInstance skillInst = killerData.getSkillInstance(skillId);
                // Falls back to the manager's display name when the new instance or its cached
                // definition is missing.
                String skillName = (skillInst != null && skillInst.getCachedSkillDef() != null)
                        ? skillInst.getCachedSkillDef().getName()
                        : SkillManager.getDisplayName(skillId);
                // Format the theft notification
                Component sep = Component.m_237113_("----------------------------------------")
                        .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
                Component msg = Component.m_237113_("<Skill [")
                        .m_7220_(Component.m_237113_(skillName).m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_("] has been stolen and acquired.>").m_130940_(ChatFormatting.WHITE));

                killerPlayer.m_213846_(sep);
                killerPlayer.m_213846_(msg);
                killerPlayer.m_213846_(sep);

                // Play acquisition sound
                killerPlayer.m_9236_().m_6263_(null,
                        killerPlayer.m_20185_(), killerPlayer.m_20186_(), killerPlayer.m_20189_(),
                        SoundEvents.f_11871_,
                        SoundSource.PLAYERS, 1.0f, 1.0f);

                // Integration check: remove lower-tier skills the player already has
                integrateLowerTierSkills(killerData, killerPlayer, skillId);
            } else {
                // Skill already owned (or higher tier) — grant 100 EXP to it
                SkillInstance inst = killerData.getSkillInstance(ownedSkillId);
                if (inst != null) {
                    inst.addExperience(100, killerPlayer);
                }
            }
        }

        // Summary message to the player
        if (!toGrant.isEmpty()) {
            Component msg = Component.m_237113_(
                    "§5[Predator] §fStolen " + toGrant.size() + " skill(s) from the defeated!")
                    .m_130940_(ChatFormatting.GOLD);
            killerPlayer.m_5661_(msg, true);
        }
    }
}
