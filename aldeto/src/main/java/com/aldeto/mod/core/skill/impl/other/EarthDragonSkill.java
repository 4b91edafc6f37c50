/*
 * Implements a multi-mode active skill whose mode list depends on a per-player flag in
 * PlayerSpiderData. While the dragon flag is set, the skill runs its own six modes. Otherwise it
 * shows five modes forwarded to the skill registered as "earth_wyrm", with costs, cooldowns and
 * ticks evaluated at level 10, plus a sixth entry that sets the flag back. Execution enters
 * through execute, which records the player in a thread-local so that flag-dependent queries such
 * as cooldown, MP and hold-to-cast know who is casting; completeExecution then dispatches by mode
 * index on the server. Dragon Breath is the one channelled dragon mode: its start marks the stored
 * skill instance as channelling, each hold tick deals cone damage, places blocks and spends MP,
 * and release or failed MP payment clears the channel.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.data.SoundRegistry;
import com.aldeto.mod.network.DisperseMagicPacket;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Earth Dragon Skill - Multi-purpose dragon skill with 6 modes:
 * 1. Earth Wyrm Switch (Lv1+) - Switch to Earth Wyrm at Lv10 (instant)
 * 2. Dragon Roar (Lv1+) - AOE fear, Lv10 intensity
 * 3. Disperse Magic (Lv2+) - Interrupt target casting
 * 4. Humanification (Lv3+) - Toggle human form
 * 5. Dragon Breath (Lv5+) - Hold to cast continuous fire breath
 * 6. Earth Slam (Lv8+) - Ground slam AOE with FallingBlock entities
 *
 * All damage scales by Magic (except Dragon Roar).
 */
public class EarthDragonSkill extends Skill {

    /**
     * Holds the player whose action is being processed on the current thread, because
     * isHoldToCast, getCooldown, getMpCost and getYellowSpCost receive no player argument; when it
     * is empty they fall back to the dragon-mode answers.
     */
    private static final ThreadLocal<Player> EXECUTION_PLAYER = new ThreadLocal<>();

    public static void setExecutionPlayer(Player player) {
        EXECUTION_PLAYER.set(player);
    }

    /**
     * Uses remove so the thread's slot is dropped; the tick handlers call this in a finally block
     * so one player's context does not carry into the next skill call on the same thread.
     */
    public static void clearExecutionPlayer() {
        EXECUTION_PLAYER.remove();
    }

    /**
     * Returns the stored player or null; callers treat null as the dragon view.
     */
    private static Player getExecutionContext() {
        Player p = EXECUTION_PLAYER.get();
        if (p != null) return p;
        return null;
    }

    public EarthDragonSkill() {
        // Registers the six dragon-mode labels in index order 1 to 6, and every switch below
        // relies on that numbering.
        super("earth_dragon", "Earth Dragon",
                new ResourceLocation("aldeto", "textures/gui/skills/earth_dragon.png"),
                SkillType.ACTIVE, false, "Other");
        addMode("Earth Wyrm");       // 1 - Switch to Earth Wyrm (Lv10)
        addMode("Dragon Roar");      // 2
        addMode("Disperse Magic");   // 3
        addMode("Humanification");   // 4
        addMode("Dragon Breath");    // 5 - Hold to cast continuous fire breath
        addMode("Earth Slam");       // 6 - Ground slam with FallingBlocks
    }

    /**
     * Per-mode MP and yellow SP come from the getMpCost and getYellowSpCost overrides below; the
     * level formulas in this class are written for levels 1 to 10, matching getMaxLevel.
     */
    @Override public int getBaseCost() { return -1; }
    @Override public float getBaseGain() { return 15.0F; }
    @Override public int getExpGain() { return 0; }
    @Override public float getBaseExp() { return 80F; }
    @Override public float getGrowthRate() { return 1.5F; }
    @Override public float getDifficultyModifier() { return 1.25F; }
    @Override public float getTypeModifier() { return 1.1F; }
    @Override public int getMaxLevel() { return 10; }

    // ==================== MODE VISIBILITY ====================

    @Override
    public List<String> getModes(Player player) {
        // A null player, or a player without capability data, gets the dragon list, so the
        // no-argument overload always shows the dragon modes.
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            // In the Wyrm view the switch-back entry sits at index 6, which completeExecution
            // intercepts, while indices 1 to 5 map one to one onto the wyrm skill's modes.
            if (data != null && !data.isEarthDragonModeActive()) {
                // In Wyrm modes - show Wyrm's modes + "Earth Dragon" to switch back
                return List.of("Pebble Breath", "Life Exchange", "Sand Breath", "Terra Wrap", "Cataclysm Breath", "Earth Dragon");
            }
        }
        // In Dragon modes - show Dragon's own modes
        return List.of("Earth Wyrm", "Dragon Roar", "Disperse Magic", "Humanification", "Dragon Breath", "Earth Slam");
    }

    @Override
    public List<String> getModes() {
        // Passing null skips the capability lookup and yields the dragon list.
        return getModes(null);
    }

    @Override
    public boolean isModeUnlocked(int modeIndex, int level, Player player) {
        // In the Wyrm view this skill's level gates nothing, since the wyrm modes are driven at
        // level 10.
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isEarthDragonModeActive()) {
                // In Wyrm modes: all modes shown are Wyrm's modes, all unlocked
                return switch (modeIndex) {
                    case 1, 2, 3, 4, 5, 6 -> true;
                    default -> false;
                };
            }
        }
        // Dragon modes gated by skill level
        return switch (modeIndex) {
            case 1 -> level >= 1;   // Earth Wyrm Switch at Lv1 (instant)
            case 2 -> level >= 1;   // Dragon Roar at Lv1
            case 3 -> level >= 2;   // Disperse Magic at Lv2
            case 4 -> level >= 3;   // Humanification at Lv3
            case 5 -> level >= 5;   // Dragon Breath at Lv5
            case 6 -> level >= 8;   // Earth Slam at Lv8
            default -> false;
        };
    }

    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // A null player means only the level gating of the dragon modes applies.
        return isModeUnlocked(modeIndex, level, null);
    }

    // ==================== HOLD TO CAST ====================

    @Override
    public boolean isHoldToCast(int modeIndex) {
        // Depends on the thread-local being set by execute or a tick handler; without it, this
        // method answers for the dragon modes only.
        Player player = getExecutionContext();
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isEarthDragonModeActive()) {
                // Wyrm modes 1, 2, 3 and 5 are channelled through onHoldTick, while 4 and the
                // switch-back entry at 6 fire once per press.
                return modeIndex == 1 || modeIndex == 2 || modeIndex == 3 || modeIndex == 5;
            }
        }
        return modeIndex == 5; // Dragon Breath (hold to cast)
    }

    // ==================== COOLDOWNS ====================

    @Override
    public int getCooldown(int modeIndex, int level) {
        // In the Wyrm view the cooldown is the wyrm skill's value for the mapped mode at level 10,
        // whatever this skill's level; the switch-back entry maps to -1 and so has none.
        Player player = getExecutionContext();
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isEarthDragonModeActive()) {
                int wyrmMode = mapToEarthWyrmMode(modeIndex);
                if (wyrmMode < 0) return 0;
                Skill wyrmDef = SkillManager.getSkill("earth_wyrm").orElse(null);
                if (wyrmDef instanceof EarthWyrmSkill ews) {
                    return ews.getCooldown(wyrmMode, 10);
                }
                return 0;
            }
        }

        return switch (modeIndex) {
            case 1 -> 0;   // Earth Wyrm Switch: no cooldown (instant)
            // Level 1 gives max(50, 95) = 95 and level 10 gives max(50, 50) = 50, so the floor is
            // reached exactly at the cap.
            case 2 -> Math.max(50, 100 - level * 5);  // Dragon Roar
            // Level 1 gives 57 and level 10 gives max(30, 30) = 30.
            case 3 -> Math.max(30, 60 - level * 3);   // Disperse Magic
            case 4 -> 20;   // Humanification
            case 5 -> 0;   // Dragon Breath: no cooldown (hold to cast)
            // Level 8, the first level where this mode is unlocked, gives 120 - 64 = 56; level 10
            // gives max(40, 40) = 40.
            case 6 -> Math.max(40, 120 - level * 8);  // Earth Slam
            default -> 0;
        };
    }

    // ==================== MP COST ====================

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A missing instance is costed as level 1.
        int level = instance != null ? instance.getLevel() : 1;

        // Without a thread-local player, the dragon costs below are returned whatever view the
        // player is in.
        Player player = getExecutionContext();
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isEarthDragonModeActive()) {
                int wyrmMode = mapToEarthWyrmMode(modeIndex);
                if (wyrmMode < 0) return 0;
                Skill wyrmDef = SkillManager.getSkill("earth_wyrm").orElse(null);
                if (wyrmDef instanceof EarthWyrmSkill ews) {
                    // Query wyrm's MP cost at max level (10) regardless of
                    // dragon skill level.
                    SkillInstance fakeInst = new SkillInstance("earth_wyrm");
                    fakeInst.setLevel(10);
                    return ews.getMpCost(fakeInst, wyrmMode);
                }
                return 0;
            }
        }

        return switch (modeIndex) {
            case 1 -> 0;  // Earth Wyrm Switch: no MP cost
            case 2 -> Math.round(10 + level * 2);   // Dragon Roar: 12-30 MP
            case 3 -> Math.round(8 + level * 2);    // Disperse Magic: 10-28 MP
            case 4 -> Math.round(1 + level * 1);    // Humanification
            // Although named per tick, onDragonBreathTick charges this twenty times over once
            // every 20 ticks; for example, level 5 spends (5 + 5) × 20 = 200 MP each time.
            case 5 -> Math.round(5 + level * 1);    // Dragon Breath: 6-15 MP/tick
            // Level 8 costs 15 + 24 = 39 MP and level 10 costs 45.
            case 6 -> Math.round(15 + level * 3);   // Earth Slam: 18-45 MP
            default -> 0;
        };
    }

    @Override
    public int getYellowSpCost(SkillInstance instance, int modeIndex) {
        // Yellow SP is charged only in the Wyrm view, using the wyrm's level-10 cost; every dragon
        // mode returns 0.
        Player player = getExecutionContext();
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isEarthDragonModeActive()) {
                int wyrmMode = mapToEarthWyrmMode(modeIndex);
                if (wyrmMode < 0) return 0;
                Skill wyrmDef = SkillManager.getSkill("earth_wyrm").orElse(null);
                if (wyrmDef instanceof EarthWyrmSkill ews) {
                    // Query wyrm's YellowSP cost at max level (10)
                    SkillInstance fakeInst = new SkillInstance("earth_wyrm");
                    fakeInst.setLevel(10);
                    return ews.getYellowSpCost(fakeInst, wyrmMode);
                }
                return 0;
            }
        }
        return 0;
    }

    // ==================== CUSTOM ACTION BAR ====================

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    // ==================== EXECUTION ====================

    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        // Stores the caster before the base class runs, so cost, cooldown and hold checks made
        // during super.execute see this player's current view.
        setExecutionPlayer(player);
        return super.execute(player, instance, modeIndex);
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // On the client the call reports success without acting; all effects and state changes
        // happen on the server.
        if (player.m_9236_().f_46443_) return true;

        PlayerSpiderData data = SpiderCapability.get(player);
        // Without capability data the view cannot be known, so the action fails.
        if (data == null) return false;

        // In Wyrm modes: delegate to EarthWyrmSkill.completeExecution
        if (!data.isEarthDragonModeActive()) {
            // Index 6 in the Wyrm view is the switch-back entry. It sets the flag, marks the
            // capability dirty and plays a sound, and touches no cooldown or MP.
            if (modeIndex == 6) { // "Earth Dragon" mode - switch back to Dragon modes
                data.setEarthDragonModeActive(true);
                SpiderCapability.markDirty(player);
                player.m_5661_(
                        Component.m_237113_("\u00a76[Dragon] \u00a7fReverting to Earth Dragon!"), true);
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11894_, SoundSource.PLAYERS, 0.5F, 1.2F);
                return true;
            }

            // Indices 1 to 5 are forwarded to the wyrm skill together with this skill's instance;
            // any other index fails.
            int wyrmMode = mapToEarthWyrmMode(modeIndex);
            if (wyrmMode < 0) return false;

            Skill wyrmDef = SkillManager.getSkill("earth_wyrm").orElse(null);
            if (wyrmDef instanceof EarthWyrmSkill ews) {
                return ews.completeExecution(player, instance, wyrmMode);
            }
            return false;
        }

        // In Dragon modes
        return switch (modeIndex) {
            // Each dragon branch returns its own success flag; cases 1 and 4 take the capability
            // data directly because they only flip flags.
            case 1 -> executeDragonToWyrmSwitch(player, data);
            case 2 -> executeDragonRoar(player, instance);
            case 3 -> executeDisperseMagic(player, instance);
            case 4 -> executeHumanification(player, data);
            case 5 -> executeDragonBreathStart(player, instance);
            case 6 -> executeEarthSlam(player, instance);
            default -> false;
        };
    }

    /**
     * Switch to Earth Wyrm mode. No cooldown — can switch back immediately.
     */
    private boolean executeDragonToWyrmSwitch(Player player, PlayerSpiderData data) {
        // Save the Dragon mode index
        data.setSavedEarthDragonModeIndex(1);
        // Clearing the flag is what switches the mode list, unlock rules, costs and dispatch for
        // this player to the Wyrm view on the next query.
        data.setEarthDragonModeActive(false);
        SpiderCapability.markDirty(player);

        player.m_5661_(
                Component.m_237113_("\u00a76[Dragon] \u00a7fTransforming into Earth Wyrm!"), true);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12563_, SoundSource.PLAYERS, 0.5F, 1.5F);

        return true;
    }

    /**
     * Humanification: Toggle race model visibility (human form).
     */
    private boolean executeHumanification(Player player, PlayerSpiderData data) {
        // Flips the human-form flag and pushes a sync at once; the cast to ServerPlayer holds
        // because completeExecution returns early on the client. The message and sound are chosen
        // from the state before the flip.
        boolean wasHuman = data.isHumanForm();
        data.setHumanForm(!wasHuman);
        SpiderCapability.markDirty(player);
        SpiderCapability.sync((ServerPlayer) player);

        if (!wasHuman) {
            player.m_5661_(
                    Component.m_237113_("\u00a76[Dragon] \u00a7fHumanification activated! Human form assumed."), true);
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 0.5F, 1.2F);
        } else {
            player.m_5661_(
                    Component.m_237113_("\u00a76[Dragon] \u00a7fHumanification deactivated! Reverting to dragon form."), true);
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_144242_, SoundSource.PLAYERS, 0.5F, 0.8F);
        }
        return true;
    }

    // ==================== MODE IMPLEMENTATIONS ====================

    /**
     * Dragon Roar: AOE fear at Lv10 intensity.
     * Fear amplifier = 9 (Lv10).
     * Duration: 20 + Lv×10 seconds.
     * Deals (20 + Lv × 8) earth damage to all hit entities (Magic scaling disabled).
     * Range scales with player bounding box size.
     */
    private boolean executeDragonRoar(Player player, SkillInstance instance) {
        // A missing instance counts as level 1 and also skips the XP award at the end.
        int lv = instance != null ? instance.getLevel() : 1;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // Deduct MP
        int baseMpCost = getMpCost(instance, 2);
        // MP is taken first; when payment fails, nothing else happens and the method returns
        // false.
        if (!data.consumeMP(baseMpCost)) {
            player.m_5661_(
                    Component.m_237113_("\u00a76[Dragon] \u00a77Not enough MP!"), true);
            return false;
        }

        // Calculate radius based on player bounding box
        AABB playerBB = player.m_20191_();
        // Uses the larger horizontal extent of the caster's box, so larger bodies widen the roar:
        // a 0.6-wide box gives 1.8, so the 5-block floor applies, while a 2.5-wide box gives 7.5.
        double playerSize = Math.max(playerBB.m_82362_(), playerBB.m_82385_());
        double radius = Math.max(5.0, playerSize * 3.0);

        // Find all entities in range
        List<LivingEntity> entities = player.m_9236_().m_6443_(
                LivingEntity.class,
                playerBB.m_82400_(radius),
                e -> e != player && e.m_6084_()
        );

        // The search region is the caster's box grown by the radius on every side, a box rather
        // than a sphere, and every living entity in it except the caster is hit.
        int hitCount = 0;
        for (LivingEntity entity : entities) {
            // Apply fear at amplifier 9
            int fearDuration = (20 + lv * 10) * 20; // In ticks (e.g., 120s at Lv10)
            // The fear amplifier is fixed at 9 for every level and only the duration grows; level
            // 1 gives (20 + 10) × 20 = 600 ticks. The boolean flags make the effect non-ambient,
            // with particles and icon shown.
            MobEffectInstance fearEffect = new MobEffectInstance(
                    EffectRegistry.FEAR.get(), fearDuration, 9, false, true, true);
            entity.m_7292_(fearEffect);

            // Deal (20 + Lv × 8) earth damage - Magic scaling disabled
            float damage = 20 + lv * 8;
            // Damage is 20 + lv × 8, so 28 at level 1 and 100 at level 10. The source is built
            // with the caster in both entity slots, and the earth element is passed separately to
            // StatManagerBypass.
            DamageSource source = player.m_9236_().m_269111_().m_269104_(player, player);
            StatManagerBypass.dealDamage(entity, player, damage, source, DamageElement.EARTH);

            hitCount++;
        }

        // Visual effects
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12554_, SoundSource.PLAYERS, 1.0F, 0.5F);

        // Particle burst
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // Thirty particles are scattered over a square of side 2 × radius around the caster,
            // within one block up or down; they do not depend on which entities were hit.
            for (int i = 0; i < 30; i++) {
                double offsetX = (player.m_217043_().m_188500_() - 0.5) * radius * 2;
                double offsetY = (player.m_217043_().m_188500_() - 0.5) * 2;
                double offsetZ = (player.m_217043_().m_188500_() - 0.5) * radius * 2;
                serverLevel.m_8767_(ParticleTypes.f_235902_,
                        player.m_20185_() + offsetX, player.m_20186_() + offsetY, player.m_20189_() + offsetZ,
                        1, 0, 0, 0, 0);
            }
        }

        // Skill XP
        if (instance != null && hitCount > 0) {
            // Awards 3 XP per target, so a roar that hits nothing still costs MP but grants no XP.
            instance.addExperience(hitCount * 3, player);
        }

        player.m_5661_(
                Component.m_237113_("\u00a76[Dragon] \u00a7fDragon Roar! \u00a7e" + hitCount + " targets feared!"), true);
        return true;
    }

    /**
     * Disperse Magic: Raycast to find target, interrupt its casting on the server.
     * Target must be a Player or AldetoMob.
     */
    private boolean executeDisperseMagic(Player player, SkillInstance instance) {
        if (player.m_9236_().f_46443_) return true;

        // The level here only feeds the cooldown length.
        int lv = instance != null ? instance.getLevel() : 1;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        int mpCost = getMpCost(instance, 3);
        // MP is spent before the raycast, so a miss still consumes it.
        if (!data.consumeMP(mpCost)) {
            player.m_5661_(
                    Component.m_237113_("\u00a76[Dragon] \u00a77Not enough MP!"), true);
            return false;
        }

        // Raycast for target
        double range = 40.0;
        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20252_(1.0F);
        Vec3 reachEnd = eyePos.m_82549_(lookVec.m_82490_(range));

        // The search box is the player's box swept 40 blocks along the look vector and grown by 1.
        // The last argument is the squared reach (1600), matching range. Only players and
        // AldetoMob instances qualify.
        EntityHitResult hitResult = ProjectileUtil.m_37287_(
                player, eyePos, reachEnd,
                player.m_20191_().m_82369_(lookVec.m_82490_(range)).m_82400_(1.0),
                entity -> (entity instanceof Player || entity instanceof AldetoMob)
                        && !entity.m_5833_() && entity.m_6087_(),
                range * range
        );

        // A miss returns true without starting the cooldown, so the caster can retry at once.
        if (hitResult == null) {
            player.m_5661_(
                    Component.m_237113_("\u00a76[Dragon] \u00a77No target found!"), true);
            return true;
        }

        // Interrupt the target's casting
        Entity target = hitResult.m_82443_();
        // The cast to ServerPlayer holds because of the client check above; the target is passed
        // on as found, whether it is a player or an AldetoMob.
        DisperseMagicPacket.disperse((ServerPlayer) player, target);

        if (instance != null) {
            // The cooldown is started only after a hit; level 2, the first level where this mode
            // is unlocked, gives max(30, 54) = 54 ticks.
            instance.startCooldown(getCooldown(3, lv), 3);
        }
        return true;
    }

    /**
     * Dragon Breath: Start hold-to-cast channeling.
     */
    private boolean executeDragonBreathStart(Player player, SkillInstance instance) {
        if (player.m_9236_().f_46443_) return true;

        PlayerSpiderData data = SpiderCapability.get(player);
        // The channel is set on the instance stored in the player's data under this skill's id,
        // which onDragonBreathTick and onHoldEnd read back, not on the instance passed in.
        SkillInstance skillInstance = data.getSkillInstance("earth_dragon");
        if (skillInstance != null) {
            skillInstance.startChanneling(3);
        }

        // No MP is taken at start; breath costs are charged in the tick handler.
        player.m_5661_(
                Component.m_237113_("\u00a76[Dragon] \u00a7fBreathing fire..."), true);
        return true;
    }

    /**
     * Earth Slam: Ground slam AOE with projectile earth pillar effect.
     */
    private boolean executeEarthSlam(Player player, SkillInstance instance) {
        if (player.m_9236_().f_46443_) return true;

        int lv = instance != null ? instance.getLevel() : 1;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // Deduct MP
        int mpCost = getMpCost(instance, 6);
        // MP is taken first; on failure, no damage is dealt and no blocks are moved.
        if (!data.consumeMP(mpCost)) {
            player.m_5661_(
                    Component.m_237113_("\u00a76[Dragon] \u00a77Not enough MP!"), true);
            return false;
        }

        // Get Magic for damage scaling
        float magic = data != null ? data.getMagic() : 0f;

        // Calculate radius based on player bounding box
        AABB playerBB = player.m_20191_();
        // The radius is four times the larger horizontal extent, with a floor of 5; a 0.6-wide box
        // gives 2.4, so the radius is 5.
        double playerSize = Math.max(playerBB.m_82362_(), playerBB.m_82385_());
        double radius = Math.max(5.0, playerSize * 4.0);

        // Find all entities in range
        List<LivingEntity> entities = player.m_9236_().m_6443_(
                LivingEntity.class,
                playerBB.m_82400_(radius),
                e -> e != player && e.m_6084_()
        );

        // Deal earth damage to all entities in range
        float baseMin = 15 + lv * 5;
        // Damage scales linearly with Magic: level 8 gives a base of 55, which becomes 55 × 1.5 =
        // 82.5 at Magic 1000 and stays at 55 at Magic 0. Every target takes the same amount.
        float damage = baseMin * (1 + magic / 2000f);
        DamageSource source = player.m_9236_().m_269111_().m_269104_(player, player);

        int hitCount = 0;
        for (LivingEntity entity : entities) {
            // hitCount counts every living entity in the box other than the caster.
            StatManagerBypass.dealDamage(entity, player, damage, source, DamageElement.EARTH);
            hitCount++;
        }

        // Spawn projectile earth pillars as actual FallingBlock entities
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // The loop bounds use the truncated radius and each column is then tested with x² + z²
            // ≤ radius²; a radius of 5 checks an 11 × 11 square and keeps 81 columns.
            int radiusInt = (int) radius;
            // Caps how many blocks are launched: 39 at level 8 and 45 at level 10.
            int pillars = 15 + lv * 3;

            // Collect all valid ground positions
            List<BlockPos> groundPositions = new ArrayList<>();
            player.m_20183_().m_123342_();
            for (int x = -radiusInt; x <= radiusInt; x++) {
                for (int z = -radiusInt; z <= radiusInt; z++) {
                    if (x * x + z * z > radius * radius) continue;
                    // Each column is scanned from the caster's own block level down three blocks.
                    // Only the first block that is not air, passes the second state test and has a
                    // non-negative destroy speed is kept, which excludes blocks whose hardness is
                    // negative. Columns with nothing in that band contribute no position.
                    for (int y = 0; y >= -3; y--) {
                        BlockPos blockPos = player.m_20183_().m_7918_(x, y, z);
                        BlockState groundState = serverLevel.m_8055_(blockPos);
                        if (!groundState.m_60795_()
                                && !groundState.m_278721_()
                                && groundState.m_60800_(serverLevel, blockPos) >= 0) {
                            groundPositions.add(blockPos);
                            break;
                        }
                    }
                }
            }

            // Shuffle and pick random positions
            Collections.shuffle(groundPositions);

            // After the shuffle, the first positions up to the pillar count are used, giving a
            // random spread across the circle.
            int spawned = 0;
            Constructor<FallingBlockEntity> ctor = null;
            try {
                // The five-argument constructor is looked up reflectively once per slam; if the
                // lookup throws, ctor stays null and the static factory is used for every block
                // instead.
                ctor = FallingBlockEntity.class.getDeclaredConstructor(
                        Level.class, double.class, double.class, double.class, BlockState.class);
                ctor.setAccessible(true);
            } catch (Exception ignored) {}

            for (BlockPos blockPos : groundPositions) {
                if (spawned >= pillars) break;

                // The state is read again and the three tests are repeated before the block is
                // removed.
                BlockState groundState = serverLevel.m_8055_(blockPos);
                if (groundState.m_60795_()) continue;
                if (groundState.m_60800_(serverLevel, blockPos) < 0) continue;
                if (groundState.m_278721_()) continue;

                // The block is removed without drops before the falling entity is built from its
                // state, so the launched block leaves a gap in the ground.
                serverLevel.m_46961_(blockPos, false);

                try {
                    FallingBlockEntity falling;
                    if (ctor != null) {
                        // Spawns at the block centre, offset by half a block on each axis.
                        falling = ctor.newInstance(serverLevel,
                                blockPos.m_123341_() + 0.5, blockPos.m_123342_() + 0.5, blockPos.m_123343_() + 0.5,
                                groundState);
                    } else {
                        // The factory takes a BlockPos, so the half-block offsets are turned back
                        // into an integer position.
                        falling = FallingBlockEntity.m_201971_(serverLevel,
                                BlockPos.m_274561_(blockPos.m_123341_() + 0.5, blockPos.m_123342_() + 0.5, blockPos.m_123343_() + 0.5),
                                groundState);
                    }

                    // No item drop on landing
                    falling.f_31943_ = false;
                    falling.f_31942_ = 1;

                    // Upward speed is drawn from 0.3 to 0.6, with no horizontal motion, so each
                    // block rises and falls back over its own column.
                    double upwardForce = 0.3 + player.m_217043_().m_188500_() * 0.3;
                    falling.m_20334_(0, upwardForce, 0);

                    // Only the reflectively constructed entity is added to the level here.
                    if (ctor != null) {
                        serverLevel.m_7967_(falling);
                    }
                    // Counts every attempt that did not throw, so the loop stops once that many
                    // blocks have been handled.
                    spawned++;
                } catch (Exception e) {
                    // Skip this block if spawning fails
                }
            }
        }

        // Sound
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0F, 0.6F);

        // Skill XP
        if (instance != null) {
            // Grants 5 XP per entity hit; zero targets give zero XP.
            instance.addExperience(hitCount * 5, player);
        }

        // Shows the per-target damage to one decimal, such as 82.5, followed by the target count.
        player.m_5661_(
                Component.m_237113_("\u00a76[Dragon] \u00a7fEarth Slam! \u00a7e" +
                        String.format("%.1f", damage) + " \u00a7fdamage to " + hitCount + " targets!"), true);
        return true;
    }

    // ==================== TICK ACTIONS ====================

    /**
     * onTick: Delegates to EarthWyrmSkill.onTick() at level 10.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Runs on the server only. The wyrm's onTick is called at level 10 in both views, with the
        // thread-local set for the call and cleared in finally even if the call throws.
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        setExecutionPlayer(player);
        try {
            Skill wyrmDef = SkillManager.getSkill("earth_wyrm").orElse(null);
            if (wyrmDef instanceof EarthWyrmSkill ews) {
                ews.onTick(player, 10, modeIndex);
            }
        } finally {
            clearExecutionPlayer();
        }
    }

    /**
     * onHoldTick: Delegates Wyrm modes + Dragon Breath channeling.
     */
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        setExecutionPlayer(player);
        try {
            // In the Wyrm view every held mode index goes to the wyrm skill at level 10, and the
            // breath check below is skipped.
            if (!data.isEarthDragonModeActive()) {
                // Delegate Wyrm hold-to-cast modes
                Skill wyrmDef = SkillManager.getSkill("earth_wyrm").orElse(null);
                if (wyrmDef instanceof EarthWyrmSkill ews) {
                    ews.onHoldTick(player, 10, modeIndex);
                }
                return;
            }

            // Dragon Breath tick
            if (modeIndex == 5) {
                // Only index 5 has hold behaviour in the dragon view. The level supplied by the
                // caller, not the instance level, sets breath damage, burn time and particle
                // counts.
                onDragonBreathTick(player, level);
            }
        } finally {
            clearExecutionPlayer();
        }
    }

    /**
     * onHoldEnd: Delegates Wyrm modes + Dragon Breath ending.
     */
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        setExecutionPlayer(player);
        try {
            if (!data.isEarthDragonModeActive()) {
                Skill wyrmDef = SkillManager.getSkill("earth_wyrm").orElse(null);
                if (wyrmDef instanceof EarthWyrmSkill ews) {
                    ews.onHoldEnd(player, 10, modeIndex);
                }
                return;
            }

            // Clears the channel that executeDragonBreathStart set on the stored instance, so
            // later hold ticks stop acting because onDragonBreathTick checks isChannelingActive.
            if (modeIndex == 5) {
                SkillInstance inst = data.getSkillInstance("earth_dragon");
                if (inst != null) {
                    inst.clearChanneling();
                }
                player.m_5661_(
                        Component.m_237113_("\u00a76[Dragon] \u00a7fDragon Breath released!"), true);
            }
        } finally {
            clearExecutionPlayer();
        }
    }

    /**
     * Dragon Breath tick: Channeling fire breath.
     * - Blocks can be set on fire (30% chance per block)
     * - Range scales with player size
     * - Base damage: 3 + Lv × 1
     */
    private void onDragonBreathTick(Player player, int level) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance("earth_dragon");
        // Ticks without an active channel do nothing, which is how release or failed MP payment
        // stops the breath even while hold ticks keep arriving.
        if (instance == null || !instance.isChannelingActive()) return;

        float magic = data != null ? data.getMagic() : 0f;
        AABB playerBB = player.m_20191_();
        double playerSize = Math.max(playerBB.m_82362_(), playerBB.m_82385_());
        // Range is five times the larger horizontal extent, with a floor of 8; a 0.6-wide box
        // gives 3, so the range is 8.
        double range = Math.max(8.0, playerSize * 5.0);
        // The cone is 45 degrees wide, so a target counts when it lies within 22.5 degrees of the
        // look direction.
        float coneAngle = 45f;

        // Get look direction for cone
        Vec3 lookVec = player.m_20252_(1.0F).m_82541_();
        // The breath starts 2 blocks ahead of the eyes and 0.15 lower, and all damage, block and
        // particle checks are measured from this point.
        Vec3 headPos = player.m_146892_().m_82549_(lookVec.m_82490_(2.0)).m_82492_(0, 0.15, 0);

        // Damage entities every 5 ticks
        if (player.f_19797_ % 5 == 0) {
            // Damage pulses on ticks where the caster's tick count is a multiple of 5, four times
            // a second; candidates are taken from a cube of half-width range around the start
            // point and then narrowed by the angle test.
            List<LivingEntity> entities = player.m_9236_().m_6443_(
                    LivingEntity.class,
                    new AABB(
                            headPos.f_82479_ - range, headPos.f_82480_ - range, headPos.f_82481_ - range,
                            headPos.f_82479_ + range, headPos.f_82480_ + range, headPos.f_82481_ + range
                    ),
                    e -> e != player && e.m_6084_()
            );

            int hitCount = 0;
            for (LivingEntity entity : entities) {
                // The angle is measured to the entity's position, normalised; the dot product is
                // clamped to [-1, 1] before acos so that rounding cannot produce NaN.
                Vec3 toEntity = entity.m_20182_().m_82546_(headPos).m_82541_();
                double dot = lookVec.m_82526_(toEntity);
                double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot))));

                if (angle <= coneAngle / 2) {
                    // Damage per hit: (3 + Lv) × (1 + Magic/2000)
                    float baseDmg = 3 + level * 1;
                    // Level 5 with Magic 1000 gives (3 + 5) × 1.5 = 12 per pulse. The burn lasts 3
                    // + level / 2 seconds using integer division, so level 5 gives 5 seconds.
                    float damage = baseDmg * (1 + magic / 2000f);

                    DamageSource source = player.m_9236_().m_269111_().m_269104_(player, player);
                    StatManagerBypass.dealDamage(entity, player, damage, source, DamageElement.FIRE);

                    // Set entities on fire
                    entity.m_20254_(3 + level / 2);
                    hitCount++;
                }
            }

            if (hitCount > 0) {
                // Grants one XP per entity hit in the pulse.
                instance.addExperience(hitCount, player);
            }
        }

        // Setting blocks on fire along the look direction
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // Check blocks along the full range (not just until first hit)
            for (int dist = 1; dist <= (int) range; dist++) {
                // Samples one point per whole block along the look line out to the range, so a
                // range of 8 checks 8 positions; solid blocks do not end the line.
                Vec3 checkPos = headPos.m_82549_(lookVec.m_82490_(dist));
                BlockPos blockPos = BlockPos.m_274446_(checkPos);

                // 30% chance per block per check → stochastic spread
                if (player.m_9236_().m_46859_(blockPos)) {
                    // Each empty sampled position has an independent 30% chance, on every tick, of
                    // receiving the placed block, so a longer hold fills more of the line.
                    if (player.m_217043_().m_188501_() < 0.3f) {
                        serverLevel.m_46597_(blockPos, Blocks.f_50083_.m_49966_());
                    }
                }
            }
        }

        // Particles
        spawnDragonBreathParticles(player, headPos, range, coneAngle, level);

        // Sound every 4 ticks
        if (player.f_19797_ % 4 == 0) {
            // Sound plays on every fourth tick, while damage pulses on every fifth.
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundRegistry.DRAGON_BREATH.get(), SoundSource.PLAYERS, 1.5F, 0.5F);
        }

        // Consume MP
        int mpCostPerTick = getMpCost(instance, 5);
        // MP is charged once per 20 ticks, at twenty times the per-tick cost, which is 15 × 20 =
        // 300 at level 10. A failed charge clears the channel so the next tick does nothing, and
        // ticks between charges cost nothing.
        if (player.f_19797_ % 20 == 0) {
            if (!data.consumeMP(mpCostPerTick * 20)) {
                instance.clearChanneling();
                player.m_5661_(
                        Component.m_237113_("\u00a76[Dragon] \u00a77Dragon Breath ended (out of MP)"), true);
            }
        }
    }

    /**
     * Spawn fire breath particles - server-side only.
     */
    private void spawnDragonBreathParticles(Player player, Vec3 origin, double range, float coneAngle, int level) {
        if (player.m_9236_().f_46443_) return;

        // Re-reads the look vector instead of taking it from the caller, so it matches the one
        // used for damage on the same tick.
        Vec3 lookVec = player.m_20252_(1.0F).m_82541_();

        // Create a vector perpendicular to look for cone width
        Vec3 up = new Vec3(0, 1, 0);
        // Builds a frame across the look direction: right is the cross product of look and up.
        // When looking straight up or down that product has near-zero length, so the X axis is
        // used instead; perpUp then completes the frame.
        Vec3 right = lookVec.m_82537_(up).m_82541_();
        if (right.m_82556_() < 0.001) {
            right = lookVec.m_82537_(new Vec3(1, 0, 0)).m_82541_();
        }
        Vec3 perpUp = right.m_82537_(lookVec).m_82541_();

        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // Level 5 draws 25 particles per tick and level 10 draws 35.
            int particleCount = 15 + level * 2;

            for (int i = 0; i < particleCount; i++) {
                // Random distance along breath
                double dist = 0.5 + player.m_217043_().m_188500_() * (range - 0.5);

                // Random angle within cone
                double maxRadius = dist * Math.tan(Math.toRadians(coneAngle * 0.5));
                // Distance is uniform in [0.5, range) and the offset radius is uniform up to dist
                // × tan(22.5°), so particles fill the same cone used for damage; at distance 8 the
                // edge is about 3.3 blocks off axis.
                double radiusAtDist = player.m_217043_().m_188500_() * maxRadius;
                double theta = player.m_217043_().m_188500_() * 2 * Math.PI;

                // Calculate particle position
                Vec3 offset = right.m_82490_(Math.cos(theta) * radiusAtDist)
                        .m_82549_(perpUp.m_82490_(Math.sin(theta) * radiusAtDist));

                // Places the particle at its distance along the look line, shifted sideways by the
                // offset within the frame.
                Vec3 particlePos = origin.m_82549_(lookVec.m_82490_(dist)).m_82549_(offset);

                // Velocity direction away from origin
                Vec3 velocity = particlePos.m_82546_(origin).m_82541_().m_82490_(0.3);

                // Mix of particle types for richer fire effect
                int particleType = player.m_217043_().m_188503_(4);
                // One of four particle types is picked uniformly per particle, each with its own
                // speed scale on the outward velocity of 0.3.
                switch (particleType) {
                    case 0 -> serverLevel.m_8767_(ParticleTypes.f_123744_,
                            particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_,
                            1, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 0.02);
                    case 1 -> serverLevel.m_8767_(ParticleTypes.f_175834_,
                            particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_,
                            1, velocity.f_82479_ * 1.5, velocity.f_82480_ * 1.5, velocity.f_82481_ * 1.5, 0.01);
                    case 2 -> serverLevel.m_8767_(ParticleTypes.f_123756_,
                            particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_,
                            1, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 0);
                    default -> serverLevel.m_8767_(ParticleTypes.f_123762_,
                            particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_,
                            1, velocity.f_82479_ * 0.5, velocity.f_82480_ * 0.5, velocity.f_82481_ * 0.5, 0.02);
                }
            }

            // Mouth particles
            for (int i = 0; i < 5; i++) {
                // Five extra particles within 0.2 blocks of the origin mark the mouth.
                double spread = 0.4;
                Vec3 mouthOffset = new Vec3(
                        (player.m_217043_().m_188500_() - 0.5) * spread,
                        (player.m_217043_().m_188500_() - 0.5) * spread,
                        (player.m_217043_().m_188500_() - 0.5) * spread
                );
                serverLevel.m_8767_(ParticleTypes.f_123755_,
                        origin.f_82479_ + mouthOffset.f_82479_, origin.f_82480_ + mouthOffset.f_82480_, origin.f_82481_ + mouthOffset.f_82481_,
                        1, 0, 0, 0, 0.02);
            }
        }
    }

    // ==================== HELPERS ====================

    private int mapToEarthWyrmMode(int uiModeIndex) {
        // Indices 1 to 5 map to themselves. Any other index, including the switch-back entry 6,
        // yields -1, which callers treat as no cost, no cooldown or failure.
        return switch (uiModeIndex) {
            case 1 -> 1;  // Pebble Breath
            case 2 -> 2;  // Life Exchange
            case 3 -> 3;  // Sand Breath
            case 4 -> 4;  // Terra Wrap
            case 5 -> 5;  // Cataclysm Breath
            default -> -1;
        };
    }

    @Override
    public String getDescription() {
        // Display text shown to players; no logic here reads it.
        return "Harness the power of the Earth Dragon. Modes: Earth Wyrm (switch), Dragon Roar, Disperse Magic, Humanification, Dragon Breath, Earth Slam.";
    }

    @Override
    public List<String> getBehavior() {
        // Display text only; the formulas above do not read any of these figures.
        return List.of(
                "Multi-mode Earth Dragon Skill",
                "",
                "Mode 1 - Earth Wyrm (Lv1+):",
                "  Switch to Earth Wyrm at Lv10",
                "  All modes become Earth Wyrm's modes",
                "  Use 'Earth Dragon' mode in Wyrm to switch back",
                "",
                "Mode 2 - Dragon Roar (Lv1+):",
                "  AOE fear Lv10 + earth damage",
                "  Radius: 3x player bounding box",
                "  Damage: 20 + Lv x 8 (no magic scaling)",
                "  Fear duration: 20-110 seconds",
                "",
                "Mode 3 - Disperse Magic (Lv2+):",
                "  Cancel target's casting within 40 blocks",
                "  Raycast along look vector to find target",
                "  MP Cost: 8 + Lv x 2",
                "",
                "Mode 4 - Humanification (Lv3+):",
                "  Toggle human form",
                "  Hides race model, restores vanilla player rendering",
                "  Allows holding items and wearing armor",
                "  Size forced to 1.0",
                "",
                "Mode 5 - Dragon Breath (Lv5+):",
                "  Hold-to-cast continuous fire breath",
                "  Range scales with player bounding box",
                "  Damage: (3 + Lv x 1) x (1 + Magic/150) per tick",
                "  Burns targets, 50% sets blocks on fire",
                "",
                "Mode 6 - Earth Slam (Lv8+):",
                "  Ground slam AOE with FallingBlock entities",
                "  Radius scales with player bounding box",
                "  Damage: (15 + Lv x 5) x (1 + Magic/100)",
                "  Launches real blocks upward",
                "",
                "All damage scales by Magic (except Dragon Roar)"
        );
    }
}
