/*
 * Implements a six-mode fire skill whose behavior depends on a per-player form flag read through
 * SpiderCapability. While isFireDragonModeActive is true, modes 1 to 6 run the dragon actions in
 * this class. Otherwise modes 1 to 5 are forwarded to the FireWyrmSkill registered as "fire_wyrm"
 * at a fixed level of 10, and mode 6 sets the flag back. Getters that the framework calls without
 * a player (cooldown, MP and yellow SP cost, hold-to-cast) learn who is acting from a thread-local
 * that execute and the hold and tick hooks set. Flame Breath spans several calls:
 * completeExecution starts channeling on the stored "fire_dragon" instance, onHoldTick deals
 * damage, burns blocks and drains MP while that channel stays active, and onHoldEnd clears it.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mode indices in this class start at 1, and index 0 or anything above 6 falls to a default of
 * false, 0 or -1. The six addMode calls in the constructor and the dragon list in getModes name
 * the modes in the same order.
 */
public class FireDragonSkill extends Skill {
    
    // Player whose form decides which mode set (dragon or wyrm) the mode-dependent getters use
    private static final ThreadLocal<Player> EXECUTION_PLAYER = new ThreadLocal<>();
    
    /**
     * Must be paired with clearExecutionPlayer on the same thread. The hold and tick hooks below
     * clear it in a finally block, so an exception cannot leave this player in place for a later
     * call on that thread.
     */
    public static void setExecutionPlayer(Player player) {
        EXECUTION_PLAYER.set(player);
    }
    
    /**
     * remove drops the thread's entry, so getExecutionContext then returns null and the
     * form-dependent getters fall back to the dragon-form values.
     */
    public static void clearExecutionPlayer() {
        EXECUTION_PLAYER.remove();
    }
    
    /**
     * Returns the player stored for the current thread, or null when none is set. A null result
     * makes every form-dependent getter (isHoldToCast, getCooldown, getMpCost, getYellowSpCost)
     * take its dragon-form branch.
     */
    private static Player getExecutionContext() {
        Player player = EXECUTION_PLAYER.get();
        if (player != null) {
            return player;
        }
        return null;
    }
    
    /**
     * The id "fire_dragon" passed to super is also the key that the Flame Breath code uses to
     * fetch the stored SkillInstance from the capability. The addMode calls register the
     * dragon-form names in index order 1 to 6.
     */
    public FireDragonSkill() {
        super(
            "fire_dragon",
            "Fire Dragon",
            new ResourceLocation("aldeto", "textures/gui/skills/fire_dragon.png"),
            SkillType.ACTIVE,
            false,
            "Other"
        );
        addMode("Fire Wyrm");
        addMode("Fire Roar");
        addMode("Disperse Magic");
        addMode("Humanification");
        addMode("Flame Breath");
        addMode("Fire Slam");
    }
    
    @Override
    public int getBaseCost() {
        return -1;
    }
    
    @Override
    public float getBaseGain() {
        return 18.0f;
    }
    
    @Override
    public int getExpGain() {
        return 0;
    }
    
    @Override
    public float getBaseExp() {
        return 85.0f;
    }
    
    @Override
    public float getGrowthRate() {
        return 1.55f;
    }
    
    @Override
    public float getDifficultyModifier() {
        return 1.3f;
    }
    
    @Override
    public float getTypeModifier() {
        return 1.12f;
    }
    
    /**
     * The wyrm delegation below always asks FireWyrmSkill for level 10, which equals this cap.
     */
    @Override
    public int getMaxLevel() {
        return 10;
    }
    
    /**
     * The list is chosen from the player's form. A present capability with the dragon flag cleared
     * gives the wyrm-form names, where the sixth entry is the switch back. A null player or a
     * missing capability gives the dragon-form names. List position i corresponds to mode index i
     * + 1 in the other methods.
     */
    @Override
    public List<String> getModes(Player player) {
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isFireDragonModeActive()) {
                return List.of("Fireball Breath", "Life Exchange", "Flame Breath", "Flame Wrap", "Inferno Breath", "Fire Dragon");
            }
        }
        return List.of("Fire Wyrm", "Fire Roar", "Disperse Magic", "Humanification", "Flame Breath", "Fire Slam");
    }
    
    @Override
    public List<String> getModes() {
        // Without a player there is no form to read, so this always returns the dragon-form list.
        return getModes(null);
    }
    
    /**
     * In wyrm form every mode from 1 to 6 is open regardless of level. In dragon form the gate
     * rises with level: level 4, for example, unlocks modes 1 to 4, Flame Breath needs level 5 and
     * Fire Slam needs level 8.
     */
    @Override
    public boolean isModeUnlocked(int modeIndex, int level, Player player) {
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isFireDragonModeActive()) {
                return switch (modeIndex) {
                    case 1, 2, 3, 4, 5, 6 -> true;
                    default -> false;
                };
            }
        }
        return switch (modeIndex) {
            case 1, 2 -> level >= 1;
            case 3 -> level >= 2;
            case 4 -> level >= 3;
            case 5 -> level >= 5;
            case 6 -> level >= 8;
            default -> false;
        };
    }
    
    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // Passing null skips the form check, so callers of this overload always get the
        // dragon-form level gates.
        return isModeUnlocked(modeIndex, level, null);
    }
    
    @Override
    public boolean isHoldToCast(int modeIndex) {
        // The player is read from the thread-local because the signature carries none. In wyrm
        // form the answer comes from FireWyrmSkill for the mapped mode, and mode 6, which maps to
        // -1, is never hold-to-cast. In dragon form only Flame Breath (mode 5) is hold-to-cast.
        Player player = getExecutionContext();
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isFireDragonModeActive()) {
                int fireWyrmMode = mapToFireWyrmMode(modeIndex);
                if (fireWyrmMode < 0) return false;
                
                Skill fireWyrmDef = SkillManager.getSkill("fire_wyrm").orElse(null);
                if (fireWyrmDef instanceof FireWyrmSkill fireWyrm) {
                    return fireWyrm.isHoldToCast(fireWyrmMode);
                }
                return false;
            }
        }
        return modeIndex == 5;
    }
    
    @Override
    public int getCooldown(int modeIndex, int level) {
        // Wyrm-form cooldowns come from FireWyrmSkill at level 10, not at this skill's level.
        // Dragon values shrink with level down to a floor. Fire Roar is 100 - 4 x level bounded at
        // 60, giving 96 at level 1 and 60 at level 10. Disperse Magic reaches its floor of 30 at
        // level 10. Fire Slam gives 140 - 72 = 68 at level 8 and reaches 50 at level 10.
        Player player = getExecutionContext();
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isFireDragonModeActive()) {
                int fireWyrmMode = mapToFireWyrmMode(modeIndex);
                if (fireWyrmMode < 0) return 0;
                
                Skill fireWyrmDef = SkillManager.getSkill("fire_wyrm").orElse(null);
                if (fireWyrmDef instanceof FireWyrmSkill fireWyrm) {
                    return fireWyrm.getCooldown(fireWyrmMode, 10);
                }
                return 0;
            }
        }
        return switch (modeIndex) {
            case 1 -> 0;
            case 2 -> Math.max(60, 100 - level * 4);
            case 3 -> Math.max(30, 60 - level * 3);
            case 4 -> 20;
            case 5 -> 0;
            case 6 -> Math.max(50, 140 - level * 9);
            default -> 0;
        };
    }
    
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance is costed as level 1.
        int level = instance != null ? instance.getLevel() : 1;
        
        Player player = getExecutionContext();
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isFireDragonModeActive()) {
                int fireWyrmMode = mapToFireWyrmMode(modeIndex);
                if (fireWyrmMode < 0) return 0;
                
                Skill fireWyrmDef = SkillManager.getSkill("fire_wyrm").orElse(null);
                if (fireWyrmDef instanceof FireWyrmSkill fireWyrm) {
                    // A fresh instance fixed at level 10 is built so the Fire Wyrm cost does not
                    // depend on this skill's instance or its level.
                    SkillInstance fireWyrmInstance = new SkillInstance("fire_wyrm");
                    fireWyrmInstance.setLevel(10);
                    return fireWyrm.getMpCost(fireWyrmInstance, fireWyrmMode);
                }
                return 0;
            }
        }
        // Dragon costs grow linearly with level. At level 5 Fire Roar costs 12 + 10 = 22, Disperse
        // Magic 18, Humanification 6, Flame Breath 6 + (int)7.5 = 13 and Fire Slam 33. The Flame
        // Breath value is multiplied by 20 in onFlameBreathTick, so at level 5 each drain takes
        // 260.
        return switch (modeIndex) {
            case 1 -> 0;
            case 2 -> Math.round(12 + level * 2);
            case 3 -> Math.round(8 + level * 2);
            case 4 -> Math.round(1 + level * 1);
            case 5 -> Math.round(6 + (int)(level * 1.5f));
            case 6 -> Math.round(18 + level * 3);
            default -> 0;
        };
    }
    
    @Override
    public int getYellowSpCost(SkillInstance instance, int modeIndex) {
        // Only the wyrm form has a yellow SP cost, taken from FireWyrmSkill at level 10 in the
        // same way as the MP cost. Dragon form and a missing thread-local player both return 0.
        Player player = getExecutionContext();
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isFireDragonModeActive()) {
                int fireWyrmMode = mapToFireWyrmMode(modeIndex);
                if (fireWyrmMode < 0) return 0;
                
                Skill fireWyrmDef = SkillManager.getSkill("fire_wyrm").orElse(null);
                if (fireWyrmDef instanceof FireWyrmSkill fireWyrm) {
                    SkillInstance fireWyrmInstance = new SkillInstance("fire_wyrm");
                    fireWyrmInstance.setLevel(10);
                    return fireWyrm.getYellowSpCost(fireWyrmInstance, fireWyrmMode);
                }
                return 0;
            }
        }
        return 0;
    }
    
    @Override
    public boolean hasCustomActionBar() {
        return true;
    }
    
    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        // The acting player is stored before the base class runs, so the form-dependent getters
        // see this player's form if super.execute calls them, instead of falling back to dragon
        // values.
        setExecutionPlayer(player);
        return super.execute(player, instance, modeIndex);
    }
    
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // When m_9236_().f_46443_ is true, this reports success without acting, so every effect
        // below runs only where that flag is false.
        if (player.m_9236_().f_46443_) {
            return true;
        }
        
        PlayerSpiderData data = SpiderCapability.get(player);
        // Without the capability the form is unknown, so nothing runs and the call fails.
        if (data == null) return false;
        
        // In wyrm form mode 6 switches back to the dragon, the others are forwarded to Fire Wyrm
        if (!data.isFireDragonModeActive()) {
            if (modeIndex == 6) {
                data.setFireDragonModeActive(true);
                SpiderCapability.markDirty(player);
                player.m_5661_(Component.m_237113_("§c[Dragon] §fReverting to Fire Dragon!"), true);
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11894_, SoundSource.PLAYERS, 0.5f, 1.2f);
                return true;
            }
            
            // Wyrm modes 1 to 5 pass through unchanged to FireWyrmSkill together with this skill's
            // instance. If "fire_wyrm" is missing from SkillManager or is not a FireWyrmSkill, the
            // call returns false.
            int fireWyrmMode = mapToFireWyrmMode(modeIndex);
            if (fireWyrmMode < 0) return false;
            
            Skill fireWyrmDef = SkillManager.getSkill("fire_wyrm").orElse(null);
            if (fireWyrmDef instanceof FireWyrmSkill fireWyrm) {
                return fireWyrm.completeExecution(player, instance, fireWyrmMode);
            }
            return false;
        }
        
        // Each dragon action returns its own success flag. A false result comes from an unmet MP
        // cost or a missing capability, not from finding no targets.
        boolean executed = switch (modeIndex) {
            case 1 -> executeDragonToWyrmSwitch(player, data);
            case 2 -> executeFireRoar(player, instance);
            case 3 -> executeDisperseMagic(player, instance);
            case 4 -> executeHumanification(player, data);
            case 5 -> executeFlameBreathStart(player, instance);
            case 6 -> executeFireSlam(player, instance);
            default -> false;
        };
        
        return executed;
    }
    
    private boolean executeDragonToWyrmSwitch(Player player, PlayerSpiderData data) {
        // Saves mode index 1 and clears the dragon flag, which switches every form check in this
        // class to the wyrm branch for later calls. No MP is spent in this method.
        data.setSavedFireDragonModeIndex(1);
        data.setFireDragonModeActive(false);
        SpiderCapability.markDirty(player);
        player.m_5661_(Component.m_237113_("§c[Dragon] §fTransforming into Fire Wyrm!"), true);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12563_, SoundSource.PLAYERS, 0.5f, 1.5f);
        return true;
    }
    
    private boolean executeFireRoar(Player player, SkillInstance instance) {
        int level = instance != null ? instance.getLevel() : 1;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        
        // The cost comes from getMpCost, which consults the thread-local player; in dragon form it
        // is 12 + 2 x level. MP is spent before the target search, so a roar that hits nobody
        // still costs it.
        int mpCost = getMpCost(instance, 2);
        
        if (!data.consumeMP(mpCost)) {
            player.m_5661_(Component.m_237113_("§c[Dragon] §7Not enough MP!"), true);
            return false;
        }
        
        var aabb = player.m_20191_();
        // The radius is three times the larger of the box's m_82362_ and m_82385_ values, never
        // below 5. A value of 0.6 gives 1.8, which is raised to 5, while a value of 3 gives 9.
        double baseRadius = Math.max(5.0, Math.max(aabb.m_82362_(), aabb.m_82385_()) * 3.0);
        // The filter drops the caster and any entity whose m_6084_ is false.
        var entities = player.m_9236_().m_6443_(
            LivingEntity.class,
            aabb.m_82400_(baseRadius),
            e -> e != player && e.m_6084_()
        );
        
        int hitCount = 0;
        for (var target : entities) {
            // Fear lasts (10 + 5 x level) x 20, so level 1 gives 300 and level 10 gives 1200, at
            // amplifier 5.
            int ticks = (10 + level * 5) * 20;
            MobEffectInstance fear = new MobEffectInstance(EffectRegistry.FEAR.get(), ticks, 5, false, true, true);
            target.m_7292_(fear);
            
            // Damage is a flat 25 + 10 x level with no magic term, so level 3 passes 55 to
            // StatManagerBypass.
            float fireDamage = 25.0f + (level * 10.0f);
            DamageSource damageSource = player.m_9236_().m_269111_().m_269104_(player, player);
            StatManagerBypass.dealDamage(target, player, fireDamage, damageSource, DamageElement.FIRE);
            
            // m_20254_ receives 5 + level, which is 6 at level 1 and 15 at level 10.
            target.m_20254_(5 + level);
            
            hitCount++;
        }
        
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12554_, SoundSource.PLAYERS,
                1.0f, 0.5f);
        
        // Thirty particles are scattered over a square whose side is twice the radius, centered on
        // the player and within one block up or down.
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < 30; i++) {
                double ox = (player.m_217043_().m_188500_() - 0.5) * baseRadius * 2;
                double oy = (player.m_217043_().m_188500_() - 0.5) * 2;
                double oz = (player.m_217043_().m_188500_() - 0.5) * baseRadius * 2;
                serverLevel.m_8767_(ParticleTypes.f_123744_,
                        player.m_20185_() + ox, player.m_20186_() + oy, player.m_20189_() + oz,
                        1, 0, 0, 0, 0.02);
            }
        }
        
        // Experience is 3 per target hit, and a roar with no hits grants none.
        if (instance != null && hitCount > 0) {
            instance.addExperience(hitCount * 3, player);
        }
        
        player.m_5661_(Component.m_237113_("§c[Dragon] §fFire Roar! §e" + hitCount + " targets hit!"), true);
        return true;
    }
    
    private boolean executeDisperseMagic(Player player, SkillInstance instance) {
        if (player.m_9236_().f_46443_) {
            return true;
        }
        
        int level = instance != null ? instance.getLevel() : 1;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        
        // MP is taken before the raycast, so running out of MP ends the cast before any target
        // search.
        int mpCost = getMpCost(instance, 3);
        
        if (!data.consumeMP(mpCost)) {
            player.m_5661_(Component.m_237113_("§c[Dragon] §7Not enough MP!"), true);
            return false;
        }
        
        double maxDistance = 40.0;
        
        Vec3 eyePos = player.m_146892_();
        Vec3 viewVec = player.m_20252_(1.0f);
        // The end point is 40 blocks along the view vector from the eyes. The search box is the
        // player's box extended along that same vector and grown by 1.
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(maxDistance));
        
        // The last argument is a squared distance, hence 40 * 40. Only players or AldetoMob that
        // are pickable and not spectators qualify.
        EntityHitResult entityHit = ProjectileUtil.m_37287_(
                player,
                eyePos,
                endPos,
                player.m_20191_().m_82369_(viewVec.m_82490_(maxDistance)).m_82400_(1.0),
                e -> (e instanceof Player || e instanceof AldetoMob) && !e.m_5833_() && e.m_6087_(),
                maxDistance * maxDistance
        );
        
        // A miss still returns true: the MP is already spent, but no cooldown is started.
        if (entityHit == null) {
            player.m_5661_(Component.m_237113_("§c[Dragon] §7No target found!"), true);
            return true;
        }
        
        // The hit entity, which the filter limits to a player or AldetoMob, is handed with the
        // caster to DisperseMagicPacket.disperse.
        DisperseMagicPacket.disperse((ServerPlayer) player, entityHit.m_82443_());
        
        // getCooldown(3, level) gives max(30, 60 - 3 x level), for example 48 at level 4, and it
        // is started for mode 3.
        if (instance != null) {
            // The cooldown is started only after a target was found.
            instance.startCooldown(getCooldown(3, level), 3);
        }
        return true;
    }
    
    private boolean executeHumanification(Player player, PlayerSpiderData data) {
        // Flips the human-form flag, then both marks the capability dirty and calls sync with the
        // player. The message and sound are chosen from the state before the flip. This method
        // takes no MP.
        boolean currentlyHuman = data.isHumanForm();
        data.setHumanForm(!currentlyHuman);
        SpiderCapability.markDirty(player);
        SpiderCapability.sync((ServerPlayer) player);
        
        if (!currentlyHuman) {
            player.m_5661_(Component.m_237113_("§c[Dragon] §fHumanification activated! Human form assumed."), true);
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 0.5f, 1.2f);
        } else {
            player.m_5661_(Component.m_237113_("§c[Dragon] §fHumanification deactivated! Reverting to dragon form."), true);
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_144242_, SoundSource.PLAYERS, 0.5f, 0.8f);
        }
        return true;
    }
    
    private boolean executeFlameBreathStart(Player player, SkillInstance instance) {
        if (player.m_9236_().f_46443_) return true;
        
        // Channeling is started on the instance stored in the capability under "fire_dragon", not
        // on the instance argument. onFlameBreathTick looks up that same stored instance and does
        // nothing once channeling is inactive. No MP is spent here, because the drain happens
        // during the hold.
        SkillInstance inst = SpiderCapability.get(player).getSkillInstance("fire_dragon");
        if (inst != null) {
            inst.startChanneling(5);
        }
        
        player.m_5661_(Component.m_237113_("§c[Dragon] §fBreathing fire..."), true);
        return true;
    }
    
    private boolean executeFireSlam(Player player, SkillInstance instance) {
        if (player.m_9236_().f_46443_) return true;
        
        int level = instance != null ? instance.getLevel() : 1;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        
        int mpCost = getMpCost(instance, 6);
        
        if (!data.consumeMP(mpCost)) {
            player.m_5661_(Component.m_237113_("§c[Dragon] §7Not enough MP!"), true);
            return false;
        }
        
        float magic = data.getMagic();
        var aabb = player.m_20191_();
        // The radius is four times the larger box value with a floor of 5, so a value of 2 gives
        // 8.
        double radius = Math.max(5.0, Math.max(aabb.m_82362_(), aabb.m_82385_()) * 4.0);
        
        var entities = player.m_9236_().m_6443_(
            LivingEntity.class,
            aabb.m_82400_(radius),
            e -> e != player && e.m_6084_()
        );
        
        // Damage is computed once and dealt to every target: (18 + 6 x level) x (1 + magic /
        // 1500). At level 8 with 300 magic this is 66 x 1.2 = 79.2.
        float damage = (18 + level * 6) * (1.0f + magic / 1500.0f);
        DamageSource fireSource = player.m_9236_().m_269111_().m_269104_(player, player);
        
        int hitCount = 0;
        for (var target : entities) {
            StatManagerBypass.dealDamage(target, player, damage, fireSource, DamageElement.FIRE);
            // Integer division makes this value step every two levels: it is 7 at both level 8 and
            // level 9.
            target.m_20254_(3 + level / 2);
            hitCount++;
        }
        
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // fireRadius truncates the radius for the loop bounds, while the circle test compares
            // against the untruncated radius squared. With radius 5 the scan covers an 11 by 11
            // square and keeps the columns within distance 5.
            int fireRadius = (int)radius;
            int flameCount = 15 + level * 3;
            List<BlockPos> positions = new ArrayList<>();
            
            // Collect air blocks at feet level (or one above) inside the circle
            for (int x = -fireRadius; x <= fireRadius; x++) {
                for (int z = -fireRadius; z <= fireRadius; z++) {
                    if (x * x + z * z > radius * radius) continue;
                    
                    // For each column the feet-level position is preferred. The position above is
                    // used only when the lower one fails m_46859_, and a column where both fail
                    // adds nothing.
                    BlockPos groundPos = player.m_20183_().m_7918_(x, 0, z);
                    BlockPos abovePos = player.m_20183_().m_7918_(x, 1, z);
                    
                    if (serverLevel.m_46859_(groundPos)) {
                        positions.add(groundPos);
                    } else if (serverLevel.m_46859_(abovePos)) {
                        positions.add(abovePos);
                    }
                }
            }
            
            // Shuffling before taking at most 15 + 3 x level entries spreads the placed blocks
            // randomly over the circle; at level 8 that is up to 39. m_46859_ is checked again
            // before each placement.
            Collections.shuffle(positions);
            int placed = 0;
            
            for (BlockPos pos : positions) {
                if (placed >= flameCount) break;
                if (!serverLevel.m_46859_(pos)) continue;
                
                serverLevel.m_46597_(pos, Blocks.f_50083_.m_49966_());
                placed++;
            }
        }
        
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < 40; i++) {
                double ox = (player.m_217043_().m_188500_() - 0.5) * radius * 2;
                double oy = player.m_217043_().m_188500_() * 2.0;
                double oz = (player.m_217043_().m_188500_() - 0.5) * radius * 2;
                serverLevel.m_8767_(ParticleTypes.f_123744_,
                        player.m_20185_() + ox, player.m_20186_() + oy, player.m_20189_() + oz,
                        1, 0, 0.1, 0, 0.02);
            }
            for (int i = 0; i < 20; i++) {
                double ox = (player.m_217043_().m_188500_() - 0.5) * radius * 2;
                double oy = player.m_217043_().m_188500_() * 1.5;
                double oz = (player.m_217043_().m_188500_() - 0.5) * radius * 2;
                serverLevel.m_8767_(ParticleTypes.f_123755_,
                        player.m_20185_() + ox, player.m_20186_() + oy, player.m_20189_() + oz,
                        1, 0, 0.05, 0, 0.01);
            }
        }
        
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0f, 0.6f);
        
        // Experience is 5 per target hit, and nothing is added when there are no hits.
        if (instance != null) {
            instance.addExperience(hitCount * 5, player);
        }
        
        // The message shows the shared damage value to one decimal place, for example 79.2.
        player.m_5661_(Component.m_237113_("§c[Dragon] §fFire Slam! §e" + String.format("%.1f", damage) + " §fdamage to " + hitCount + " targets!"), true);
        return true;
    }
    
    /**
     * Runs regardless of form and forwards to FireWyrmSkill.onTick at level 10 with the given mode
     * index. The player is set on the thread-local only for the duration of the call and removed
     * in finally.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        setExecutionPlayer(player);
        try {
            Skill fireWyrmDef = SkillManager.getSkill("fire_wyrm").orElse(null);
            if (fireWyrmDef instanceof FireWyrmSkill fireWyrm) {
                fireWyrm.onTick(player, 10, modeIndex);
            }
        } finally {
            clearExecutionPlayer();
        }
    }
    
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        // In wyrm form the hold is forwarded to FireWyrmSkill at level 10. The return inside try
        // still runs the finally block, so the thread-local is cleared on every path after it is
        // set.
        setExecutionPlayer(player);
        try {
            if (!data.isFireDragonModeActive()) {
                Skill fireWyrmDef = SkillManager.getSkill("fire_wyrm").orElse(null);
                if (fireWyrmDef instanceof FireWyrmSkill fireWyrm) {
                    fireWyrm.onHoldTick(player, 10, modeIndex);
                }
                return;
            }
            
            // Dragon form has only one hold mode, so other indices do nothing here.
            if (modeIndex == 5) {
                onFlameBreathTick(player, level);
            }
        } finally {
            clearExecutionPlayer();
        }
    }
    
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        setExecutionPlayer(player);
        try {
            if (!data.isFireDragonModeActive()) {
                Skill fireWyrmDef = SkillManager.getSkill("fire_wyrm").orElse(null);
                if (fireWyrmDef instanceof FireWyrmSkill fireWyrm) {
                    fireWyrm.onHoldEnd(player, 10, modeIndex);
                }
                return;
            }
            
            // Releasing Flame Breath clears channeling on the stored instance. After that,
            // onFlameBreathTick returns at once until executeFlameBreathStart runs again.
            if (modeIndex == 5) {
                SkillInstance instance = data.getSkillInstance("fire_dragon");
                if (instance != null) {
                    instance.clearChanneling();
                }
                player.m_5661_(Component.m_237113_("§c[Dragon] §fFlame Breath released!"), true);
            }
        } finally {
            clearExecutionPlayer();
        }
    }
    
    /**
     * Does nothing unless executeFlameBreathStart has started channeling and neither a release nor
     * an MP shortfall has cleared it since. Damage, block burning, particles, sound and the MP
     * drain each run on their own tick schedule.
     */
    private void onFlameBreathTick(Player player, int level) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        SkillInstance instance = data.getSkillInstance("fire_dragon");
        if (instance == null || !instance.isChannelingActive()) {
            return;
        }
        
        float magic = data.getMagic();
        var aabb = player.m_20191_();
        // The range is five times the larger box value with a floor of 8, so a value of 0.6 gives
        // 3, which is raised to 8.
        double range = Math.max(8.0, Math.max(aabb.m_82362_(), aabb.m_82385_()) * 5.0);
        float coneAngle = 50.0f;
        
        Vec3 lookVec = player.m_20252_(1.0f).m_82541_();
        // The mouth point sits 2 blocks ahead of the eyes along the normalized look vector and
        // 0.15 lower. The cone test, block burning and particles all start from this point.
        Vec3 mouthPos = player.m_146892_().m_82549_(lookVec.m_82490_(2.0)).m_82492_(0, 0.15, 0);
        
        // Damage is applied every 5 ticks to targets inside the cone
        if (player.f_19797_ % 5 == 0) {
            // The candidate region is an axis-aligned cube with half-size equal to the range
            // around the mouth, and the only further test is the angle. Targets inside the cone
            // but farther than the range, out toward the cube's corners, can therefore be hit.
            var aoi = new AABB(
                mouthPos.f_82479_ - range, mouthPos.f_82480_ - range, mouthPos.f_82481_ - range,
                mouthPos.f_82479_ + range, mouthPos.f_82480_ + range, mouthPos.f_82481_ + range
            );
            var entities = player.m_9236_().m_6443_(
                LivingEntity.class,
                aoi,
                e -> e != player && e.m_6084_()
            );
            
            int hitCount = 0;
            for (var target : entities) {
                // The direction runs from the mouth to the target's m_20182_ position. The dot
                // product of the two unit vectors is the cosine of the angle between them. It is
                // clamped to [-1, 1] because rounding can push it just outside that range, where
                // acos returns NaN.
                Vec3 targetVec = target.m_20182_().m_82546_(mouthPos).m_82541_();
                double dot = lookVec.m_82526_(targetVec);
                double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot))));
                
                // The half-angle is 25 degrees, so a target 20 degrees off the look line is hit
                // and one 30 degrees off is not.
                if (angle <= coneAngle / 2.0f) {
                    // At level 5 with 900 magic, each pulse deals 11.5 x 1.5 = 17.25.
                    float damage = (4.0f + level * 1.5f) * (1.0f + magic / 1800.0f);
                    DamageSource fireSource = player.m_9236_().m_269111_().m_269104_(player, player);
                    StatManagerBypass.dealDamage(target, player, damage, fireSource, DamageElement.FIRE);
                    
                    target.m_20254_(3 + level / 2);
                    hitCount++;
                }
            }
            
            if (hitCount > 0) {
                // Each damage pulse grants one experience point per target hit.
                instance.addExperience(hitCount, player);
            }
        }
        
        // Block burning runs on every call, not only on damage pulses. Each whole step from 1 to
        // the truncated range along the look line is set to the f_50083_ block state with a 35%
        // chance when it passes m_46859_. With range 8 that means up to 8 positions per call.
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            for (int dist = 1; dist <= (int)range; dist++) {
                Vec3 checkPos = mouthPos.m_82549_(lookVec.m_82490_(dist));
                BlockPos blockPos = BlockPos.m_274446_(checkPos);
                
                if (player.m_9236_().m_46859_(blockPos) && player.m_217043_().m_188501_() < 0.35f) {
                    serverLevel.m_46597_(blockPos, Blocks.f_50083_.m_49966_());
                }
            }
        }
        
        spawnFlameBreathParticles(player, mouthPos, range, coneAngle, level);
        
        // The sound plays only when the tick counter is a multiple of 4.
        if (player.f_19797_ % 4 == 0) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundRegistry.DRAGON_BREATH.get(), SoundSource.PLAYERS,
                    1.5f, 0.5f);
        }
        
        // MP is drained once per second for the accumulated per-tick cost
        int mpCostPerTick = getMpCost(instance, 5);
        // The && calls consumeMP only on multiples of 20. At level 5 each drain takes 13 x 20 =
        // 260. A failed drain clears channeling, so the next call returns early.
        if (player.f_19797_ % 20 == 0 && !data.consumeMP(mpCostPerTick * 20)) {
            instance.clearChanneling();
            player.m_5661_(Component.m_237113_("§c[Dragon] §7Flame Breath ended (out of MP)"), true);
        }
    }
    
    private void spawnFlameBreathParticles(Player player, Vec3 mouthPos, double range, float coneAngle, int level) {
        if (player.m_9236_().f_46443_) return;
        
        Vec3 lookVec = player.m_20252_(1.0f).m_82541_();
        // Builds a frame around the look direction: right is look crossed with world up. When the
        // look is vertical that product has near-zero length, so the x axis is crossed instead. up
        // is then right crossed with look, which makes it perpendicular to both.
        Vec3 rightVec = lookVec.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        if (rightVec.m_82556_() < 0.001) {
            rightVec = lookVec.m_82537_(new Vec3(1, 0, 0)).m_82541_();
        }
        Vec3 upVec = rightVec.m_82537_(lookVec).m_82541_();
        
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            int particleCount = 18 + level * 2;
            
            for (int i = 0; i < particleCount; i++) {
                // Each particle gets a distance in [0.5, range) along the look line and an offset
                // of up to dist x tan(25 degrees), about 0.47 x dist; at distance 6 that is about
                // 2.8 from the axis. Because t is uniform in radius, particles cluster closer to
                // the axis than an even spread over the disc would place them.
                double dist = 0.5 + player.m_217043_().m_188500_() * (range - 0.5);
                double maxRadius = dist * Math.tan(Math.toRadians(coneAngle * 0.5));
                double t = player.m_217043_().m_188500_();
                double currentRadius = t * maxRadius;
                double theta = player.m_217043_().m_188500_() * 2 * Math.PI;
                
                Vec3 offset = rightVec.m_82490_(Math.cos(theta) * currentRadius)
                        .m_82549_(upVec.m_82490_(Math.sin(theta) * currentRadius));
                
                double px = mouthPos.f_82479_ + lookVec.f_82479_ * dist + offset.f_82479_;
                double py = mouthPos.f_82480_ + lookVec.f_82480_ * dist + offset.f_82480_;
                double pz = mouthPos.f_82481_ + lookVec.f_82481_ * dist + offset.f_82481_;
                
                // The direction from the mouth to the particle, scaled to length 0.3, is passed as
                // the three motion values. The switch on randType then picks one of four particle
                // types and scales those values by 1, 1.5, 1 or 0.5.
                Vec3 particleVel = new Vec3(px - mouthPos.f_82479_, py - mouthPos.f_82480_, pz - mouthPos.f_82481_).m_82541_().m_82490_(0.3);
                
                int randType = player.m_217043_().m_188503_(4);
                
                switch (randType) {
                    case 0 -> serverLevel.m_8767_(ParticleTypes.f_123744_, px, py, pz, 1, 
                            particleVel.f_82479_, particleVel.f_82480_, particleVel.f_82481_, 0.02);
                    case 1 -> serverLevel.m_8767_(ParticleTypes.f_175834_, px, py, pz, 1, 
                            particleVel.f_82479_ * 1.5, particleVel.f_82480_ * 1.5, particleVel.f_82481_ * 1.5, 0.01);
                    case 2 -> serverLevel.m_8767_(ParticleTypes.f_123756_, px, py, pz, 1, 
                            particleVel.f_82479_, particleVel.f_82480_, particleVel.f_82481_, 0);
                    default -> serverLevel.m_8767_(ParticleTypes.f_123755_, px, py, pz, 1, 
                            particleVel.f_82479_ * 0.5, particleVel.f_82480_ * 0.5, particleVel.f_82481_ * 0.5, 0.02);
                }
            }
            
            // Five extra particles within 0.2 of the mouth on each axis mark the source point.
            for (int i = 0; i < 5; i++) {
                double ox = (player.m_217043_().m_188500_() - 0.5) * 0.4;
                double oy = (player.m_217043_().m_188500_() - 0.5) * 0.4;
                double oz = (player.m_217043_().m_188500_() - 0.5) * 0.4;
                serverLevel.m_8767_(ParticleTypes.f_123755_, mouthPos.f_82479_ + ox, mouthPos.f_82480_ + oy, mouthPos.f_82481_ + oz, 
                        1, 0, 0, 0, 0.02);
            }
        }
    }
    
    // Maps a UI mode index in wyrm form to the Fire Wyrm skill's mode index; -1 if none
    private int mapToFireWyrmMode(int uiModeIndex) {
        // Modes 1 to 5 map to themselves. Mode 6 is not forwarded because completeExecution
        // handles it as the return to dragon form before calling this method.
        return switch (uiModeIndex) {
            case 1 -> 1;
            case 2 -> 2;
            case 3 -> 3;
            case 4 -> 4;
            case 5 -> 5;
            default -> -1;
        };
    }
    
    @Override
    public String getDescription() {
        return "Harness the power of the Fire Dragon. Modes: Fire Wyrm (switch), Fire Roar, Disperse Magic, Humanification, Flame Breath, Fire Slam.";
    }
    
    /**
     * The returned lines are fixed text that no code reads back, so a change to any formula above
     * needs a matching edit here for the text to stay accurate.
     */
    @Override
    public List<String> getBehavior() {
        return List.of(
            "Multi-mode Fire Dragon Skill",
            "",
            "Mode 1 - Fire Wyrm (Lv1+):",
            "  Switch to Fire Wyrm at Lv10",
            "  All modes become Fire Wyrm's modes",
            "  Use 'Fire Dragon' mode in Wyrm to switch back",
            "",
            "Mode 2 - Fire Roar (Lv1+):",
            "  AOE fire damage + burning + fear",
            "  Radius: 3x player bounding box",
            "  Damage: 25 + Lv x 10 (fire element, no magic scaling)",
            "  Sets targets on fire for 5-15 seconds",
            "  Fear duration: 10-60 seconds",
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
            "Mode 5 - Flame Breath (Lv5+):",
            "  Hold-to-cast continuous fire breath",
            "  Range scales with player bounding box",
            "  Damage: (4 + Lv x 1.5) x (1 + Magic/1800) per tick",
            "  Burns targets, 35% sets blocks on fire",
            "  Wider cone than Earth Dragon (50 vs 45 degrees)",
            "",
            "Mode 6 - Fire Slam (Lv8+):",
            "  Ground slam AOE that ignites the area",
            "  Radius scales with player bounding box",
            "  Damage: (18 + Lv x 6) x (1 + Magic/1500)",
            "  Sets ground on fire in radius",
            "",
            "All damage scales by Magic (except Fire Roar)"
        );
    }
}
