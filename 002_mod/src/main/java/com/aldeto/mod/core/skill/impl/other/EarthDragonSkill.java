/*
 * Runs a multi-mode combat skill whose behaviour depends on one per-player flag in the spider
 * capability data. When the flag is set, the player is in Earth Dragon form and modes 1-5 run the
 * switch into the other form, the roar, humanification, channelled breath or the slam. When the
 * flag is cleared, costs, cooldowns, hold checks, ticks and executions are forwarded to the skill
 * registered as "earth_wyrm" at a fixed level 10, and a sixth mode sets the flag again. A
 * thread-local player lets the player-less overrides read that flag. Server-side actions take MP
 * from the capability, gather living entities in a box around the player and deal damage through
 * StatManagerBypass.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * EarthDragonSkill - Earth Dragon combat skill.
 * While in Earth Wyrm form, the modes are Earth Wyrm's modes plus a switch back to Earth Dragon.
 * 
 * Mode 1 - Earth Wyrm (Lv1+): Switch to Earth Wyrm (all modes become Wyrm's modes)
 * Mode 2 - Dragon Roar (Lv1+): AOE fear effect (3x player bounding box, Lv scaled duration)
 * Mode 3 - Humanification (Lv3+): Toggle human form (hide race model)
 * Mode 4 - Dragon Breath (Lv5+): Channeled fire breath
 * Mode 5 - Earth Slam (Lv8+): Ground slam with FallingBlock (4x player bounding box)
 * Mode 6 - Earth Dragon (when Wyrm active): Switch back to Earth Dragon
 */
public class EarthDragonSkill extends Skill {

    // ThreadLocal to pass player context without breaking override signatures
    private static final ThreadLocal<Player> EXECUTION_PLAYER = new ThreadLocal<>();
    
    /**
     * Stores the player for the current thread so that isHoldToCast, getCooldown, getMpCost and
     * getYellowSpCost, which get no player argument, can check that player's form. It is called by
     * execute and by the three tick handlers before they run.
     */
    public static void setExecutionPlayer(Player player) {
        EXECUTION_PLAYER.set(player);
    }
    
    /**
     * Removes the thread's stored player. The tick handlers call it in a finally block, so later
     * lookups on the same thread fall back to the Earth Dragon values until a player is stored
     * again. Nothing here clears the player stored by execute.
     */
    public static void clearExecutionPlayer() {
        EXECUTION_PLAYER.remove();
    }
    
    /**
     * Returns the stored player, or null when none is set for this thread. Every caller treats
     * null as Earth Dragon form.
     */
    private static Player getExecutionContext() {
        Player player = EXECUTION_PLAYER.get();
        if (player != null) {
            return player;
        }
        return null;
    }
    
    /**
     * Passes the id "earth_dragon", display name, icon, ACTIVE type, a false flag and the "Other"
     * category to the base skill.
     */
    public EarthDragonSkill() {
        super(
            "earth_dragon",
            "Earth Dragon",
            new ResourceLocation("aldeto", "textures/gui/skills/earth_dragon.png"),
            SkillType.ACTIVE,
            false,
            "Other"
        );
        // Modes are registered in the order their 1-based indices are used by the switch
        // statements below. Changing this order would desynchronise names from behaviour.
        addMode("Earth Wyrm");         // Mode 1 - Lv1+
        addMode("Dragon Roar");        // Mode 2 - Lv1+
        addMode("Humanification");     // Mode 3 - Lv3+
        addMode("Dragon Breath");      // Mode 4 - Lv5+
        addMode("Earth Slam");         // Mode 5 - Lv8+
    }
    
    @Override
    public int getBaseCost() {
        // -1 signals that the real cost comes per mode from getMpCost and getYellowSpCost rather
        // than from a flat base cost.
        return -1; // Mode-based costs
    }
    
    @Override
    public float getBaseGain() {
        // Plain tuning constants for the base skill's progression; their meaning is defined by
        // Skill, not here.
        return 15.0f;
    }
    
    @Override
    public int getExpGain() {
        return 0;
    }
    
    @Override
    public float getBaseExp() {
        return 80.0f;
    }
    
    @Override
    public float getGrowthRate() {
        return 1.5f;
    }
    
    @Override
    public float getDifficultyModifier() {
        return 1.25f;
    }
    
    @Override
    public float getTypeModifier() {
        return 1.1f;
    }
    
    @Override
    public int getMaxLevel() {
        // Level cap; mode unlocks top out at level 8, so levels 9 and 10 only raise the
        // level-scaled numbers.
        return 10;
    }
    
    /**
     * Get available modes.
     * In Earth Wyrm form: Earth Wyrm's 5 modes plus "Earth Dragon" to switch back.
     * Otherwise: the 5 Earth Dragon modes.
     */
    @Override
    public List<String> getModes(Player player) {
        // A null player, as passed by the no-argument overload, always yields the Earth Dragon
        // list. The Wyrm list is returned only when capability data exists and the dragon flag is
        // false.
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isEarthDragonModeActive()) {
                // Position matters: index 6 in this 1-based list is "Earth Dragon", which
                // completeExecution treats as the switch back. Indices 1-5 map one to one onto the
                // Wyrm skill's modes through mapToEarthWyrmMode.
                return List.of("Pebble Breath", "Life Exchange", "Sand Breath", "Terra Wrap", "Cataclysm Breath", "Earth Dragon");
            }
        }
        return List.of("Earth Wyrm", "Dragon Roar", "Humanification", "Dragon Breath", "Earth Slam");
    }
    
    @Override
    public List<String> getModes() {
        // Delegates with a null player, so callers without a player always see the five Earth
        // Dragon modes.
        return getModes(null);
    }
    
    @Override
    public boolean isModeUnlocked(int modeIndex, int level, Player player) {
        // The player argument is used directly here, not the thread-local, so unlock checks work
        // even when no player is stored.
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null) {
                // Earth Wyrm form -> all 6 modes available
                if (!data.isEarthDragonModeActive()) {
                    switch (modeIndex) {
                        // In Wyrm form the skill level is ignored: all six indices unlock, because
                        // the Wyrm modes run at a fixed level 10 anyway.
                        case 1, 2, 3, 4, 5, 6: return true;
                        default: return false;
                    }
                }
            }
        }
        // Earth Dragon modes unlock by skill level
        switch (modeIndex) {
            case 1: // Earth Wyrm
                return level >= 1;
            case 2: // Dragon Roar
                return level >= 1;
            case 3: // Humanification
                return level >= 3;
            case 4: // Dragon Breath
                return level >= 5;
            case 5: // Earth Slam
                return level >= 8;
            default:
                return false;
        }
    }
    
    /**
     * Check if mode is unlocked at given skill level (null-safe fallback).
     */
    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // With no player this always applies the level-based Earth Dragon rules.
        return isModeUnlocked(modeIndex, level, null);
    }
    
    /**
     * Hold-to-cast for Dragon Breath (mode 4).
     * In Earth Wyrm form, modes 1, 2, 3 and 5 are hold-to-cast.
     */
    @Override
    public boolean isHoldToCast(int modeIndex) {
        // Reads the thread-local player rather than taking one as an argument. Without a stored
        // player the Earth Dragon rule applies, so only mode 4 is reported as held.
        Player player = getExecutionContext();
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isEarthDragonModeActive()) {
                // In Wyrm form, modes 1, 2, 3 and 5 are held; mode 4 (Terra Wrap) and mode 6
                // (switch back) are single presses.
                return modeIndex == 1 || modeIndex == 2 || modeIndex == 3 || modeIndex == 5;
            }
        }
        return modeIndex == 4; // Dragon Breath mode (index 4)
    }
    
    /**
     * When Earth Wyrm is active, delegate cooldown/MP checks to EarthWyrmSkill.
     */
    @Override
    public int getCooldown(int modeIndex, int level) {
        // The caller's level is ignored in Wyrm form. The Wyrm cooldown is always looked up at
        // level 10.
        Player player = getExecutionContext();
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isEarthDragonModeActive()) {
                int wyrmMode = mapToEarthWyrmMode(modeIndex);
                // Mode 6, the switch back, maps to -1 and so gets no cooldown.
                if (wyrmMode < 0) return 0;
                java.util.Optional<Skill> wyrm = SkillManager.getSkill("earth_wyrm");
                if (wyrm.isPresent() && wyrm.get() instanceof EarthWyrmSkill wyrmSkill) {
                    return wyrmSkill.getCooldown(wyrmMode, 10);
                }
                // If "earth_wyrm" is not registered or is not an EarthWyrmSkill, the cooldown
                // falls back to zero rather than to the dragon values.
                return 0;
            }
        }
        switch (modeIndex) {
            case 1: return 0;
            // Dragon Roar shrinks by 5 per level with a floor of 50. At level 5: max(50, 100 - 25)
            // = 75. At level 10: max(50, 50) = 50.
            case 2: return Math.max(50, 100 - level * 5);
            case 3: return 20;
            case 4: return 0;
            // Earth Slam shrinks by 8 per level with a floor of 40. At level 8: max(40, 120 - 64)
            // = 56. At level 10 it reaches the floor exactly.
            case 5: return Math.max(40, 120 - level * 8);
            default: return 0;
        }
    }
    
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance is costed as level 1.
        int level = (instance != null) ? instance.getLevel() : 1;
        Player player = getExecutionContext();
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isEarthDragonModeActive()) {
                int wyrmMode = mapToEarthWyrmMode(modeIndex);
                if (wyrmMode < 0) return 0;
                java.util.Optional<Skill> wyrm = SkillManager.getSkill("earth_wyrm");
                if (wyrm.isPresent() && wyrm.get() instanceof EarthWyrmSkill wyrmSkill) {
                    // A throwaway level-10 instance is built because the Wyrm skill reads its
                    // level from the instance, and the player's own Earth Dragon level must not
                    // affect Wyrm costs.
                    SkillInstance tempInstance = new SkillInstance("earth_wyrm");
                    tempInstance.setLevel(10);
                    return wyrmSkill.getMpCost(tempInstance, wyrmMode);
                }
                return 0;
            }
        }
        switch (modeIndex) {
            case 1: return 0;
            // The arguments are all int, so Math.round only converts back to int. Dragon Roar at
            // level 5 costs 10 + 10 = 20 MP.
            case 2: return Math.round(10 + level * 2);
            case 3: return Math.round(1 + level * 1);
            // This value is also the per-tick figure for Dragon Breath. onDragonBreathTick
            // multiplies it by 20 and charges it once every 20 ticks, so level 5 drains 200 MP per
            // second.
            case 4: return Math.round(5 + level * 1);
            // Earth Slam at level 8 costs 15 + 24 = 39 MP.
            case 5: return Math.round(15 + level * 3);
            default: return 0;
        }
    }
    
    /**
     * When Earth Wyrm is active, delegate YP cost checks to EarthWyrmSkill.
     */
    @Override
    public int getYellowSpCost(SkillInstance instance, int modeIndex) {
        Player player = getExecutionContext();
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isEarthDragonModeActive()) {
                int wyrmMode = mapToEarthWyrmMode(modeIndex);
                if (wyrmMode < 0) return 0;
                java.util.Optional<Skill> wyrm = SkillManager.getSkill("earth_wyrm");
                if (wyrm.isPresent() && wyrm.get() instanceof EarthWyrmSkill wyrmSkill) {
                    SkillInstance tempInstance = new SkillInstance("earth_wyrm");
                    tempInstance.setLevel(10);
                    return wyrmSkill.getYellowSpCost(tempInstance, wyrmMode);
                }
                return 0;
            }
        }
        // Earth Dragon modes have no yellow SP cost.
        return 0;
    }
    
    @Override
    public boolean hasCustomActionBar() {
        return true;
    }
    
    /**
     * Override execute to set ThreadLocal player context
     */
    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        // The player is stored before the base execute runs, so any cooldown, cost or hold lookups
        // it makes see the correct form. The value stays set after execute returns.
        setExecutionPlayer(player);
        return super.execute(player, instance, modeIndex);
    }
    
    /**
     * Complete execution - runs Earth Dragon modes, or Earth Wyrm modes while in wyrm form
     */
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // On the client this returns success without touching capability data, sounds or entities.
        // All effects below run only on the server.
        if (player.m_9236_().f_46443_) {
            return true;
        }
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        
        // Earth Wyrm form: mode 6 switches back, other modes delegate to EarthWyrmSkill
        if (!data.isEarthDragonModeActive()) {
            // Mode 6 = switch back to Earth Dragon
            if (modeIndex == 6) {
                // Setting the flag and marking the data dirty switches every later lookup back to
                // the Earth Dragon branches.
                data.setEarthDragonModeActive(true);
                SpiderCapability.markDirty(player);
                player.m_5661_(Component.m_237113_("§6[Dragon] §fReverting to Earth Dragon!"), true);
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11894_, SoundSource.PLAYERS, 0.5f, 1.2f);
                return true;
            }
            
            // Delegate wyrm modes (1-5) to EarthWyrmSkill.completeExecution
            int wyrmMode = mapToEarthWyrmMode(modeIndex);
            // Any index outside 1-5 (other than the 6 handled above) fails without effect.
            if (wyrmMode < 0) return false;
            
            var wyrm = SkillManager.getSkill("earth_wyrm");
            if (wyrm.isPresent() && wyrm.get() instanceof EarthWyrmSkill wyrmSkill) {
                // The Earth Dragon instance is passed through unchanged, so any experience or
                // state the Wyrm skill records lands on this skill's instance.
                return wyrmSkill.completeExecution(player, instance, wyrmMode);
            }
            return false;
        }
        
        // Earth Dragon form - use UI mode directly
        switch (modeIndex) {
            case 1: return executeDragonToWyrmSwitch(player, data);
            case 2: return executeDragonRoar(player, instance);
            case 3: return executeHumanification(player, data);
            case 4: return executeDragonBreathStart(player, instance);
            case 5: return executeEarthSlam(player, instance);
            default: return false;
        }
    }
    
    /**
     * Dragon -> switch to Earth Wyrm
     */
    private boolean executeDragonToWyrmSwitch(Player player, PlayerSpiderData data) {
        // Resets the remembered dragon mode index to 1 before clearing the flag. The switch itself
        // costs nothing, since getMpCost returns 0 for mode 1.
        data.setSavedEarthDragonModeIndex(1);
        data.setEarthDragonModeActive(false);
        SpiderCapability.markDirty(player);
        player.m_5661_(Component.m_237113_("§6[Dragon] §fTransforming into Earth Wyrm!"), true);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12563_, SoundSource.PLAYERS, 0.5f, 1.5f);
        return true;
    }

    
    /**
     * Mode 3: Humanification - toggle human form
     */
    private boolean executeHumanification(Player player, PlayerSpiderData data) {
        // The toggle has no MP check here, even though getMpCost reports 1 + level for mode 3.
        boolean currentlyHuman = data.isHumanForm();
        data.setHumanForm(!currentlyHuman);
        SpiderCapability.markDirty(player);
        // The cast to ServerPlayer relies on completeExecution having already returned on the
        // client. The explicit sync pushes the new form to clients in addition to the dirty mark.
        SpiderCapability.sync((ServerPlayer) player);
        
        // currentlyHuman holds the state before the toggle, so false here means the player has
        // just become human.
        if (!currentlyHuman) {
            player.m_5661_(Component.m_237113_("§6[Dragon] §fHumanification activated! Human form assumed."), true);
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), 
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 0.5f, 1.2f);
        } else {
            player.m_5661_(Component.m_237113_("§6[Dragon] §fHumanification deactivated! Reverting to dragon form."), true);
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), 
                    SoundEvents.f_144242_, SoundSource.PLAYERS, 0.5f, 0.8f);
        }
        return true;
    }
    
    /**
     * Mode 2: Dragon Roar - AOE fear effect with Lv10 fear duration scaled by skill level.
     * Radius: 3x player bounding box. Fear duration: (20 + Lv * 10) * 20 server ticks.
     * Damage scaling: no magic scaling.
     */
    private boolean executeDragonRoar(Player player, SkillInstance instance) {
        // Capability data is fetched again even though completeExecution already checked it, which
        // keeps this method usable on its own.
        int level = (instance != null) ? instance.getLevel() : 1;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        
        int mpCost = getMpCost(instance, 2); // Dragon Roar mode (index 2)
        // MP is taken before targets are searched, so a roar that hits nothing still costs its
        // full price.
        if (!data.consumeMP(mpCost)) {
            player.m_5661_(Component.m_237113_("§6[Dragon] §7Not enough MP!"), true);
            return false;
        }
        
        // Radius: 3x player bounding box (generous AOE)
        net.minecraft.world.phys.AABB playerBox = player.m_20191_();
        // The radius is three times the larger horizontal box size, with a floor of 5. A box 0.6
        // wide gives 1.8, so the floor of 5.0 applies. Only a box wider than about 1.67 enlarges
        // the area.
        double radius = Math.max(5.0, Math.max(playerBox.m_82362_(), playerBox.m_82385_()) * 3.0);
        
        // Collect entities in radius (square AABB)
        net.minecraft.world.phys.AABB searchBox = playerBox.m_82400_(radius);
        // The box is the player's own box inflated by the radius on every side, so the area is a
        // cuboid rather than a sphere. The caster and dead entities are excluded.
        List<net.minecraft.world.entity.LivingEntity> targets = player.m_9236_().m_6443_(
                net.minecraft.world.entity.LivingEntity.class,
                searchBox,
                e -> e != player && e.m_6084_()
        );
        
        // Apply fear effect (level 10, Lv scaled duration) + damage
        int hitCount = 0;
        for (net.minecraft.world.entity.LivingEntity target : targets) {
            // Fear duration: (20 + level * 10) seconds, convert to server ticks
            int fearDurationTicks = (20 + level * 10) * 20;
            net.minecraft.world.effect.MobEffectInstance fear = new net.minecraft.world.effect.MobEffectInstance(
                    com.aldeto.mod.data.EffectRegistry.FEAR.get(),
                    fearDurationTicks,
                    9,     // Level 10 (0-indexed: 9)
                    false,
                    true,  // show particles
                    true   // show icon
            );
            target.m_7292_(fear);
            
            // Damage: no magic scaling
            float damage = 20.0f + (level * 8.0f);
            net.minecraft.world.damagesource.DamageSource source = 
                    player.m_9236_().m_269111_().m_269104_(player, player);
            com.aldeto.mod.core.entity.StatManagerBypass.dealDamage(target, player, damage, source, com.aldeto.mod.core.logic.DamageElement.EARTH);
            hitCount++;
        }
        
        // Sound
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12554_, SoundSource.PLAYERS, 1.0f, 0.5f);
        
        // Particles - earth dragon wrath
        if (player.m_9236_() instanceof ServerLevel sl) {
            // Thirty particles are scattered over a square twice the radius wide and within one
            // block above or below the player's feet.
            for (int i = 0; i < 30; i++) {
                double ox = (player.m_217043_().m_188500_() - 0.5) * radius * 2;
                double oy = (player.m_217043_().m_188500_() - 0.5) * 2;
                double oz = (player.m_217043_().m_188500_() - 0.5) * radius * 2;
                sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_235902_,
                        player.m_20185_() + ox, player.m_20186_() + oy, player.m_20189_() + oz,
                        1, 0, 0, 0, 0);
            }
        }
        
        // Experience is 3 per target hit, so a roar that hits nothing grants none.
        if (instance != null && hitCount > 0) {
            instance.addExperience(hitCount * 3, player);
        }
        
        player.m_5661_(Component.m_237113_("§6[Dragon] §fDragon Roar! §e" + hitCount + " targets feared!"), true);
        return true;
    }
    
    /**
     * Execution start for Dragon Breath (mode 4).
     */
    private boolean executeDragonBreathStart(Player player, SkillInstance instance) {
        // Only the server starts channelling; the client returns success immediately.
        if (player.m_9236_().f_46443_) return true;
        
        // The channel is started on the instance stored in the capability under "earth_dragon",
        // not on the instance argument. onDragonBreathTick and onHoldEnd read the same stored
        // instance.
        SkillInstance inst = SpiderCapability.get(player).getSkillInstance("earth_dragon");
        if (inst != null) {
            // The argument 3 is passed straight to SkillInstance.startChanneling; while
            // channelling is active, onDragonBreathTick does its damage, fire and MP drain.
            inst.startChanneling(3);
        }
        
        player.m_5661_(Component.m_237113_("§6[Dragon] §fBreathing fire..."), true);
        return true;
    }
    
    /**
     * Mode 5: Earth Slam - AOE earth damage and nearby ground blocks launched upward.
     * MAGIC AFFECTS THIS.
     */
    private boolean executeEarthSlam(Player player, SkillInstance instance) {
        // Client calls return success before any MP is taken.
        if (player.m_9236_().f_46443_) return true;
        
        int level = (instance != null) ? instance.getLevel() : 1;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        
        int mpCost = getMpCost(instance, 5);
        // As with the roar, MP is taken before any target check, so an empty slam still costs full
        // price.
        if (!data.consumeMP(mpCost)) {
            player.m_5661_(Component.m_237113_("§6[Dragon] §7Not enough MP!"), true);
            return false;
        }
        
        // data is already known to be non-null here, so the fallback of 0 magic never applies.
        float magic = (data != null) ? data.getMagic() : 0;
        
        // Radius: 4x player bounding box (generous)
        net.minecraft.world.phys.AABB playerBox = player.m_20191_();
        // Four times the larger horizontal box size, with a floor of 5. A box 2.0 wide gives 8.0;
        // a normal 0.6 box uses 5.0.
        double radius = Math.max(5.0, Math.max(playerBox.m_82362_(), playerBox.m_82385_()) * 4.0);
        
        // Collect entities in radius (square AABB)
        net.minecraft.world.phys.AABB searchBox = playerBox.m_82400_(radius);
        List<net.minecraft.world.entity.LivingEntity> targets = player.m_9236_().m_6443_(
                net.minecraft.world.entity.LivingEntity.class,
                searchBox,
                e -> e != player && e.m_6084_()
        );
        
        // Deal damage with magic scaling
        float damage = (15 + level * 5) * (1.0f + magic / 2000.0f);
        net.minecraft.world.damagesource.DamageSource source = 
                player.m_9236_().m_269111_().m_269104_(player, player);
        
        int hitCount = 0;
        for (net.minecraft.world.entity.LivingEntity target : targets) {
            com.aldeto.mod.core.entity.StatManagerBypass.dealDamage(target, player, damage, source, com.aldeto.mod.core.logic.DamageElement.EARTH);
            hitCount++;
        }
        
        // ==================== EARTH QUAKE: GROUND BLOCKS UP ====================
        if (player.m_9236_() instanceof ServerLevel sl) {
            // Truncating the radius sets the square to scan. The circle test below then keeps
            // columns with x² + z² ≤ radius². A radius of 5 scans 121 columns and keeps 81.
            int r = (int) radius;
            // Level-scaled block count: 15 base + 3 per level
            int maxBlocks = 15 + level * 3;
            int launched = 0;
            
            // Find all ground blocks in radius within 3 blocks depth
            java.util.List<BlockPos> groundBlocks = new java.util.ArrayList<>();
            int playerY = player.m_20183_().m_123342_();
            
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (x * x + z * z > radius * radius) continue; // Circle radius
                    // Each column is scanned downward from the player's feet level to three below.
                    // The first solid, non-liquid block with a non-negative destroy speed is
                    // chosen, and break stops after one block per column.
                    for (int y = 0; y >= -3; y--) {
                        BlockPos pos = player.m_20183_().m_7918_(x, y, z);
                        BlockState state = sl.m_8055_(pos);
                        // Skip air, liquids and unbreakable blocks
                        if (state.m_60795_() || state.m_278721_() || state.m_60800_(sl, pos) < 0.0f) continue;
                        groundBlocks.add(pos);
                        break; // Only one block per column
                    }
                }
            }
            
            // Shuffle and pick random blocks
            java.util.Collections.shuffle(groundBlocks);
            
            // Use reflection to create FallingBlockEntity for physics-based falling
            java.lang.reflect.Constructor<net.minecraft.world.entity.item.FallingBlockEntity> ctor = null;
            // The constructor is looked up once per slam, not once per block. If the lookup fails,
            // ctor stays null and the static factory path is used.
            try {
                ctor = net.minecraft.world.entity.item.FallingBlockEntity.class
                        .getDeclaredConstructor(Level.class, double.class, double.class, double.class, BlockState.class);
                ctor.setAccessible(true);
            } catch (Exception e) {
                // Without the constructor, FallingBlockEntity.m_201971_ is used below
            }
            
            for (BlockPos pos : groundBlocks) {
                if (launched >= maxBlocks) break;
                BlockState state = sl.m_8055_(pos);
                // The state is read again just before removal, so a position that changed since
                // the scan is skipped instead of launched as stale state.
                if (state.m_60795_() || state.m_60800_(sl, pos) < 0.0f || state.m_278721_()) continue;
                
                // Remove the block from the world
                sl.m_46961_(pos, false);
                
                try {
                    // Create the FallingBlockEntity with block state (physics, particles, proper rendering)
                    net.minecraft.world.entity.item.FallingBlockEntity fb;
                    if (ctor != null) {
                        // Use reflection to access the package-private FallingBlockEntity constructor
                        fb = ctor.newInstance(sl, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, state);
                    } else {
                        // Fallback using official API
                        fb = net.minecraft.world.entity.item.FallingBlockEntity.m_201971_(sl,
                                net.minecraft.core.BlockPos.m_274561_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5),
                                state);
                    }
                    
                    // Two fields of the falling entity are set here before launch; their effect is
                    // defined by FallingBlockEntity.
                    fb.f_31943_ = false;
                    fb.f_31942_ = 1;
                    
                    // Launch block straight up, no horizontal push
                    double force = 0.3 + player.m_217043_().m_188500_() * 0.3;
                    fb.m_20334_(0.0, force, 0.0); // Straight up, no spreading
                    
                    // Only the reflectively built entity is added to the level here. The factory
                    // branch does not reach this call.
                    if (ctor != null) {
                        sl.m_7967_(fb);
                    }
                    
                    // launched is counted only when no exception was thrown, so a failed creation
                    // does not use up the maxBlocks budget. The block has already been removed by
                    // then.
                    launched++;
                } catch (Exception e) {
                    // Silently skip if block entity creation fails
                }
            }
        }
        
        // Sound effect
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0f, 0.6f);
        
        if (instance != null) {
            // Slam experience is 5 per target hit; launched blocks grant nothing.
            instance.addExperience(hitCount * 5, player);
        }
        
        // The message shows the per-target damage to one decimal place, for example "82.5",
        // alongside the hit count.
        player.m_5661_(Component.m_237113_("§6[Dragon] §fEarth Slam! §e" + String.format("%.1f", damage) + " §fdamage to " + hitCount + " targets!"), true);
        return true;
    }
    
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Ticks are handled only on the server, and only players with capability data get any
        // work.
        if (player.m_9236_().f_46443_) return;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        setExecutionPlayer(player);
        try {
            // In Earth Wyrm form, delegate all modes to EarthWyrmSkill.onTick
            if (!data.isEarthDragonModeActive()) {
                var wyrm = SkillManager.getSkill("earth_wyrm");
                if (wyrm.isPresent() && wyrm.get() instanceof EarthWyrmSkill wyrmSkill) {
                    // The Wyrm skill always gets level 10 here, matching the fixed level used for
                    // its costs and cooldowns.
                    wyrmSkill.onTick(player, 10, modeIndex);
                }
                return;
            }
        } finally {
            // The finally block clears the player even on the early return, so a failure in the
            // Wyrm tick cannot leave a stale player on this thread.
            clearExecutionPlayer();
        }
    }
    
    /**
     * Hold tick - Dragon Breath channeled fire breath during hold (in Earth Dragon form).
     * In Earth Wyrm form, delegates to EarthWyrmSkill.
     */
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        // The player is stored for the whole hold tick so that getMpCost, called inside
        // onDragonBreathTick, takes the dragon branch.
        setExecutionPlayer(player);
        try {
            // In Earth Wyrm form, delegate all modes to wyrm
            if (!data.isEarthDragonModeActive()) {
                var wyrm = SkillManager.getSkill("earth_wyrm");
                if (wyrm.isPresent() && wyrm.get() instanceof EarthWyrmSkill wyrmSkill) {
                    wyrmSkill.onHoldTick(player, 10, modeIndex);
                }
                return;
            }
            
            // Earth Dragon form - handle Dragon Breath (mode 4)
            if (modeIndex == 4) {
                onDragonBreathTick(player, level);
            }
        } finally {
            clearExecutionPlayer();
        }
    }
    
    /**
     * Hold end - releases Dragon Breath cleanly (in Earth Dragon form).
     */
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        setExecutionPlayer(player);
        try {
            // In Earth Wyrm form, delegate to wyrm
            if (!data.isEarthDragonModeActive()) {
                var wyrm = SkillManager.getSkill("earth_wyrm");
                if (wyrm.isPresent() && wyrm.get() instanceof EarthWyrmSkill wyrmSkill) {
                    wyrmSkill.onHoldEnd(player, 10, modeIndex);
                }
                return;
            }
            
            // Earth Dragon form - clean up Dragon Breath
            if (modeIndex == 4) {
                // Clearing the channel on the stored instance stops onDragonBreathTick's
                // early-return check from passing on any later hold tick.
                SkillInstance inst = data.getSkillInstance("earth_dragon");
                if (inst != null) {
                    inst.clearChanneling();
                }
                player.m_5661_(Component.m_237113_("§6[Dragon] §fDragon Breath released!"), true);
            }
        } finally {
            clearExecutionPlayer();
        }
    }
    
    /**
     * Dragon Breath fire channeled - repeated fire attacks during hold.
     */
    private void onDragonBreathTick(Player player, int level) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        SkillInstance instance = data.getSkillInstance("earth_dragon");
        // Nothing happens unless the channel started in executeDragonBreathStart is still active.
        // Channelling ends on release or when MP runs out.
        if (instance == null || !instance.isChannelingActive()) return;
        
        float magic = data.getMagic();
        
        // Radius: 5x player bounding box (generous for fire breath)
        net.minecraft.world.phys.AABB playerBox = player.m_20191_();
        // Range is five times the larger horizontal box size with a floor of 8. This range is both
        // the half-size of the search cube and the number of fire steps along the look line.
        double range = Math.max(8.0, Math.max(playerBox.m_82362_(), playerBox.m_82385_()) * 5.0);
        float coneHalfAngle = 45.0f;
        
        Vec3 lookDir = player.m_20252_(1.0f).m_82541_();
        // The origin sits two blocks ahead of the eyes along the look direction and 0.15 lower, so
        // cone angles are measured from in front of the head.
        Vec3 mouthPos = player.m_146892_().m_82549_(lookDir.m_82490_(2.0)).m_82492_(0, 0.15, 0);
        
        // Apply damage to entities in cone (every 5 ticks)
        if (player.f_19797_ % 5 == 0) {
            AABB searchBox = new AABB(
                    mouthPos.f_82479_ - range, mouthPos.f_82480_ - range, mouthPos.f_82481_ - range,
                    mouthPos.f_82479_ + range, mouthPos.f_82480_ + range, mouthPos.f_82481_ + range
            );
            
            List<LivingEntity> entities = player.m_9236_().m_6443_(
                    LivingEntity.class, searchBox, e -> e != player && e.m_6084_());
            
            int hitCount = 0;
            for (LivingEntity target : entities) {
                Vec3 toTarget = target.m_20182_().m_82546_(mouthPos).m_82541_();
                double dot = lookDir.m_82526_(toTarget);
                // The dot product is clamped to [-1, 1] before acos, because rounding in two
                // normalised vectors can push it slightly outside that range and make acos return
                // NaN.
                double angleRad = Math.acos(Math.max(-1, Math.min(1, dot)));
                double angleDeg = Math.toDegrees(angleRad);
                
                // With coneHalfAngle at 45 this accepts targets within 22.5 degrees of the look
                // direction, measured to the target's feet position.
                if (angleDeg <= coneHalfAngle / 2.0f) {
                    // Level 5 with 2000 magic gives (3 + 5) * 2 = 16 per damage pulse, using the
                    // FIRE element.
                    float damage = (3 + level * 1) * (1.0f + magic / 2000.0f);
                    net.minecraft.world.damagesource.DamageSource source = 
                            player.m_9236_().m_269111_().m_269104_(player, player);
                    com.aldeto.mod.core.entity.StatManagerBypass.dealDamage(target, player, damage, source, com.aldeto.mod.core.logic.DamageElement.FIRE);
                    // The ignite argument uses integer division: 3 + level / 2 gives 5 at level 5
                    // and 8 at level 10.
                    target.m_20254_(3 + level / 2);
                    hitCount++;
                }
            }
            
            if (hitCount > 0) {
                // One experience per target hit, on each 5-tick damage pulse.
                instance.addExperience(hitCount, player);
            }
        }
        
        // --- BLOCK INTERACTION: Place fire along the look line (30% chance) ---
        if (player.m_9236_() instanceof ServerLevel sl) {
            // Steps one block at a time from the mouth along the look direction. Each air block on
            // the line has a 30% chance to become fire, so the breath sets blocks alight even
            // where no entity is hit.
            for (int i = 1; i <= (int) range; i++) {
                Vec3 pos = mouthPos.m_82549_(lookDir.m_82490_(i));
                BlockPos bp = BlockPos.m_274446_(pos);
                if (player.m_9236_().m_46859_(bp)) {
                    if (player.m_217043_().m_188501_() < 0.3f) {
                        sl.m_46597_(bp, Blocks.f_50083_.m_49966_());
                    }
                }
            }
        }
        
        // --- PARTICLE EFFECTS ---
        spawnDragonBreathParticles(player, mouthPos, range, coneHalfAngle, level);
        
        // Sound effect (every 4 ticks for channeled sustain)
        if (player.f_19797_ % 4 == 0) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    com.aldeto.mod.data.SoundRegistry.DRAGON_BREATH.get(), SoundSource.PLAYERS, 1.5f, 0.5f);
        }
        
        // MP drain during channel - every second (20 ticks)
        int mpCostPerTick = getMpCost(instance, 4);
        if (player.f_19797_ % 20 == 0) {
            if (!data.consumeMP(mpCostPerTick * 20)) {
                instance.clearChanneling();
                player.m_5661_(Component.m_237113_("§6[Dragon] §7Dragon Breath ended (out of MP)"), true);
            }
        }
    }
    
    /**
     * Spawn Dragon Breath particles - a random mix of four particle types in a cone,
     * plus a few particles at the mouth.
     */
    private void spawnDragonBreathParticles(Player player, Vec3 mouthPos, double range, float coneAngle, int level) {
        // Particles are only sent by the server, which broadcasts them to clients.
        if (player.m_9236_().f_46443_) return;
        
        Vec3 lookDir = player.m_20252_(1.0f).m_82541_();
        
        // The cross product of the look direction and world up gives a sideways axis. When looking
        // straight up or down it is nearly zero, so the world X axis is used instead to keep a
        // valid basis.
        Vec3 right = lookDir.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        if (right.m_82556_() < 0.001) {
            right = lookDir.m_82537_(new Vec3(1, 0, 0)).m_82541_();
        }
        // right and up are both perpendicular to the look direction, giving a basis for spreading
        // points across the cone's cross-section.
        Vec3 up = right.m_82537_(lookDir).m_82541_();
        
        if (player.m_9236_() instanceof ServerLevel sl) {
            // Main cone particles - Scaled density based on level (intensity)
            int particleCount = 15 + level * 2;
            for (int i = 0; i < particleCount; i++) {
                double dist = 0.5 + player.m_217043_().m_188500_() * (range - 0.5);
                // The cone's radius grows with distance. At 4 blocks with a 45 degree argument,
                // the half angle is 22.5 degrees and the radius is 4 * tan(22.5°), about 1.66.
                double maxRadius = dist * Math.tan(Math.toRadians(coneAngle * 0.5));
                
                double r = player.m_217043_().m_188500_();
                // A uniform random fraction of the full radius places points more densely near the
                // axis than a uniform disk would.
                double currentRadius = r * maxRadius;
                double angle = player.m_217043_().m_188500_() * Math.PI * 2.0;
                
                Vec3 radialOffset = right.m_82490_(Math.cos(angle) * currentRadius)
                                        .m_82549_(up.m_82490_(Math.sin(angle) * currentRadius));
                
                double x = mouthPos.f_82479_ + lookDir.f_82479_ * dist + radialOffset.f_82479_;
                double y = mouthPos.f_82480_ + lookDir.f_82480_ * dist + radialOffset.f_82480_;
                double z = mouthPos.f_82481_ + lookDir.f_82481_ * dist + radialOffset.f_82481_;
                
                // Each particle moves outward from the mouth at speed 0.3 along its own ray, so
                // the cloud spreads in the same cone it was placed in.
                Vec3 velocity = new Vec3(x - mouthPos.f_82479_, y - mouthPos.f_82480_, z - mouthPos.f_82481_)
                        .m_82541_().m_82490_(0.3);
                
                // One of four particle types is picked per point with equal chance. Each type uses
                // its own velocity factor and spread.
                int type = player.m_217043_().m_188503_(4);
                switch (type) {
                    case 0 -> sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123744_,
                            x, y, z, 1, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 0.02);
                    case 1 -> sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_175834_,
                            x, y, z, 1, velocity.f_82479_ * 1.5, velocity.f_82480_ * 1.5, velocity.f_82481_ * 1.5, 0.01);
                    case 2 -> sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123756_,
                            x, y, z, 1, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 0);
                    default -> sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123762_,
                            x, y, z, 1, velocity.f_82479_ * 0.5, velocity.f_82480_ * 0.5, velocity.f_82481_ * 0.5, 0.02);
                }
            }
            
            // Starting points
            for (int i = 0; i < 5; i++) {
                double ox = (player.m_217043_().m_188500_() - 0.5) * 0.4;
                double oy = (player.m_217043_().m_188500_() - 0.5) * 0.4;
                double oz = (player.m_217043_().m_188500_() - 0.5) * 0.4;
                sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123755_,
                        mouthPos.f_82479_ + ox, mouthPos.f_82480_ + oy, mouthPos.f_82481_ + oz,
                        1, 0, 0, 0, 0.02);
            }
        }
    }
    
    /**
     * Map Earth Dragon UI mode -> Earth Wyrm mode index for delegation.
     */
    private int mapToEarthWyrmMode(int dragonUIMode) {
        // Indices are passed through unchanged for 1-5. Any other value, including the switch-back
        // mode 6, returns -1, which callers treat as no cost, no cooldown or a failed execution.
        switch (dragonUIMode) {
            case 1: return 1; // Pebble Breath
            case 2: return 2; // Life Exchange
            case 3: return 3; // Sand Breath
            case 4: return 4; // Terra Wrap
            case 5: return 5; // Cataclysm Breath
            default: return -1;
        }
    }
    
    @Override
    public String getDescription() {
        // Player-facing text only; it has no effect on mode behaviour.
        return "Harness the power of the Earth Dragon. Modes: Earth Wyrm (switch), Dragon Roar, Humanification, Dragon Breath, Earth Slam.";
    }
    
    @Override
    public List<String> getBehavior() {
        // Tooltip lines only. The numbers shown here are text and are not read by any calculation
        // in this class.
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
                "Mode 3 - Humanification (Lv3+):",
                "  Toggle human form",
                "  Hides race model, restores vanilla player rendering",
                "  Allows holding items and wearing armor",
                "  Size forced to 1.0",
                "",
                "Mode 4 - Dragon Breath (Lv5+):",
                "  Hold-to-cast continuous fire breath",
                "  Range scales with player bounding box",
                "  Damage: (3 + Lv x 1) x (1 + Magic/150) per tick",
                "  Burns targets, 50% sets blocks on fire",
                "",
                "Mode 5 - Earth Slam (Lv8+):",
                "  Ground slam AOE with FallingBlock entities",
                "  Radius scales with player bounding box",
                "  Damage: (15 + Lv x 5) x (1 + Magic/100)",
                "  Launches real blocks upward",
                "",
                "All damage scales by Magic (except Dragon Roar)"
        );
    }
}
