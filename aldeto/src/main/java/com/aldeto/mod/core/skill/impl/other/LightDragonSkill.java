/*
 * Runs a six-mode active skill whose behavior depends on a form flag in PlayerSpiderData. With the
 * flag set, modes run the Dragon effects defined here. With it cleared, most queries and
 * executions go to the skill registered as light_wyrm, with UI modes 1-5 mapped to the same Wyrm
 * index and level 10 passed to its tick, hold, cost and cooldown calls. Dragon mode 1 and Wyrm
 * mode 6 flip the flag. Getters without a Player read a static thread-local filled by execute and
 * the tick and hold hooks. Holy Breath starts channeling in completeExecution, applies its cone in
 * onHoldTick and stops in onHoldEnd or when MP runs out.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.MobCapability;
import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.impl.leadership.CooperationSkill;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.data.SoundRegistry;
import com.aldeto.mod.network.DisperseMagicPacket;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds no instance fields; the only shared state is the static thread-local below, and form state
 * lives in each player's PlayerSpiderData.
 */
public class LightDragonSkill extends Skill {

    /**
     * Per-thread player for the current call. It lets isHoldToCast, getCooldown, getMpCost and
     * getYellowSpCost choose the Wyrm or Dragon branch even though they get no Player argument;
     * while it is unset they take the Dragon branch.
     */
    private static final ThreadLocal<Player> EXECUTION_PLAYER = new ThreadLocal<>();

    /**
     * Called by execute and at the start of onTick, onHoldTick and onHoldEnd; the three hook
     * methods pair it with clearExecutionPlayer in a finally block.
     */
    public static void setExecutionPlayer(Player player) {
        EXECUTION_PLAYER.set(player);
    }

    /**
     * Removes this thread's entry, so later argument-less getters on the same thread fall back to
     * Dragon values until a player is set again.
     */
    public static void clearExecutionPlayer() {
        EXECUTION_PLAYER.remove();
    }

    /**
     * Returns the thread-local player, or null when none is set for this thread.
     */
    private static Player getExecutionContext() {
        Player player = EXECUTION_PLAYER.get();
        return player != null ? player : null;
    }

    /**
     * Registers id light_dragon and the six Dragon modes in the order used by every switch below,
     * where index 1 is the Wyrm switch and 6 is Light Nova.
     */
    public LightDragonSkill() {
        super("light_dragon",
                "Light Dragon",
                new ResourceLocation("aldeto", "textures/gui/skills/light_dragon.png"),
                SkillType.ACTIVE,
                false,
                "Other"
        );

        addMode("Light Wyrm");
        addMode("Radiant Roar");
        addMode("Radiant Seal");
        addMode("Disperse Magic");
        addMode("Holy Breath");
        addMode("Light Nova");
    }

    /**
     * Passes straight through; sub-mode routing by form is done in the three overrides below that
     * take a Player.
     */
    @Override
    public List<String> getSubModes(int modeIndex) {
        return super.getSubModes(modeIndex);
    }

    /**
     * In Wyrm form (data present, flag cleared) UI modes 1-5 are answered by light_wyrm for the
     * same index. Mode 6, a null player, missing data or a light_wyrm definition that is not a
     * LightWyrmSkill all fall through to the base class.
     */
    @Override
    public int getMaxSubModes(int modeIndex, Player player) {
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isLightDragonModeActive()) {
                int lightWyrmMode = mapToLightWyrmMode(modeIndex);
                if (lightWyrmMode > 0) {
                    var lightWyrmDef = SkillManager.getSkill("light_wyrm").orElse(null);
                    if (lightWyrmDef instanceof LightWyrmSkill lightWyrm) {
                        return lightWyrm.getMaxSubModes(lightWyrmMode, player);
                    }
                }
            }
        }
        return super.getMaxSubModes(modeIndex, player);
    }

    /**
     * Same routing as getMaxSubModes: Wyrm form asks light_wyrm about modes 1-5, everything else
     * uses the base class name.
     */
    @Override
    public String getSubModeName(int modeIndex, int subModeIndex, Player player) {
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isLightDragonModeActive()) {
                int lightWyrmMode = mapToLightWyrmMode(modeIndex);
                if (lightWyrmMode > 0) {
                    var lightWyrmDef = SkillManager.getSkill("light_wyrm").orElse(null);
                    if (lightWyrmDef instanceof LightWyrmSkill lightWyrm) {
                        return lightWyrm.getSubModeName(lightWyrmMode, subModeIndex, player);
                    }
                }
            }
        }
        return super.getSubModeName(modeIndex, subModeIndex, player);
    }

    /**
     * Same routing again, so sub-mode count, name and unlock state always come from the same skill
     * for a given form and mode.
     */
    @Override
    public boolean isSubModeUnlocked(int modeIndex, int subModeIndex, Player player) {
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isLightDragonModeActive()) {
                int lightWyrmMode = mapToLightWyrmMode(modeIndex);
                if (lightWyrmMode > 0) {
                    var lightWyrmDef = SkillManager.getSkill("light_wyrm").orElse(null);
                    if (lightWyrmDef instanceof LightWyrmSkill lightWyrm) {
                        return lightWyrm.isSubModeUnlocked(lightWyrmMode, subModeIndex, player);
                    }
                }
            }
        }
        return super.isSubModeUnlocked(modeIndex, subModeIndex, player);
    }

    /**
     * The tuning getters from here to getMaxLevel return fixed numbers that depend on neither
     * player nor level.
     */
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
        return 85f;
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
     * Level cap is 10, the same level this class passes to light_wyrm when it delegates.
     */
    @Override
    public int getMaxLevel() {
        return 10;
    }

    /**
     * The list depends on form: in Wyrm form slot 6 is the switch back to Dragon and slots 1-5
     * carry Wyrm names. A null player, missing data or Dragon form give the default list, which
     * matches the constructor's mode order.
     */
    @Override
    public List<String> getModes(Player player) {
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            // In Wyrm mode, show Light Wyrm's modes
            if (data != null && !data.isLightDragonModeActive()) {
                return List.of(
                        "Light Blessing",   // UI mode 1 -> Wyrm mode 1
                        "Humanification",   // UI mode 2 -> Wyrm mode 2
                        "Purification",     // UI mode 3 -> Wyrm mode 3
                        "Light Barrier",    // UI mode 4 -> Wyrm mode 4
                        "Radiant Pulse",    // UI mode 5 -> Wyrm mode 5
                        "Light Dragon"      // UI mode 6 -> switch back to Dragon
                );
            }
        }
        // Default Dragon modes
        return List.of(
                "Light Wyrm",
                "Radiant Roar",
                "Radiant Seal",
                "Disperse Magic",
                "Holy Breath",
                "Light Nova"
        );
    }

    /**
     * Without a player the Dragon list is always returned.
     */
    @Override
    public List<String> getModes() {
        return getModes(null);
    }

    /**
     * In Wyrm form every index 1-6 is unlocked regardless of level. In Dragon form each mode needs
     * a minimum level, so level 4 unlocks modes 1-4 but not Holy Breath (level 5) or Light Nova
     * (level 8). Indexes outside 1-6 are locked in both forms.
     */
    @Override
    public boolean isModeUnlocked(int modeIndex, int level, Player player) {
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            // In Wyrm mode, all modes are unlocked
            if (data != null && !data.isLightDragonModeActive()) {
                // All 6 modes (Wyrm modes + Light Dragon switch) are unlocked in Wyrm mode
                return switch (modeIndex) {
                    case 1, 2, 3, 4, 5, 6 -> true;  // All modes available in Wyrm mode
                    default -> false;
                };
            }
        }
        return switch (modeIndex) {
            case 1 -> level >= 1;  // Light Wyrm switch available from level 1
            case 2 -> level >= 1;  // Radiant Roar from level 1
            case 3 -> level >= 2;  // Radiant Seal from level 2
            case 4 -> level >= 3;  // Disperse Magic from level 3
            case 5 -> level >= 5;  // Holy Breath from level 5
            case 6 -> level >= 8;  // Light Nova from level 8
            default -> false;
        };
    }

    /**
     * No player means the level-gated Dragon table.
     */
    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        return isModeUnlocked(modeIndex, level, null);
    }

    /**
     * Reads the thread-local player. In Wyrm form modes 1-5 take light_wyrm's answer and mode 6
     * returns false through the -1 mapping. In Dragon form, or with no player set, only mode 5
     * (Holy Breath) is hold-to-cast.
     */
    @Override
    public boolean isHoldToCast(int modeIndex) {
        Player player = getExecutionContext();
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isLightDragonModeActive()) {
                int lightWyrmMode = mapToLightWyrmMode(modeIndex);
                if (lightWyrmMode < 0) return false;
                var lightWyrmDef = SkillManager.getSkill("light_wyrm").orElse(null);
                if (lightWyrmDef instanceof LightWyrmSkill lightWyrm) {
                    return lightWyrm.isHoldToCast(lightWyrmMode);
                }
                return false;
            }
        }
        return modeIndex == 5;
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    /**
     * In Wyrm form the cooldown comes from light_wyrm at level 10, so the level argument is
     * ignored; mode 6, the switch back, gets 0.
     */
    @Override
    public int getCooldown(int modeIndex, int level) {
        Player player = getExecutionContext();
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isLightDragonModeActive()) {
                int lightWyrmMode = mapToLightWyrmMode(modeIndex);
                if (lightWyrmMode < 0) return 0;
                var lightWyrmDef = SkillManager.getSkill("light_wyrm").orElse(null);
                if (lightWyrmDef instanceof LightWyrmSkill lightWyrm) {
                    return lightWyrm.getCooldown(lightWyrmMode, 10);
                }
                return 0;
            }
        }
        // Dragon cooldowns shrink with level down to a floor. Radiant Roar at level 5 is max(60,
        // 100 - 20) = 80 and reaches 60 at level 10. Radiant Seal reaches 60 at level 10 (120 -
        // 60), Disperse Magic is 30 at level 10 and Light Nova 80. The switch and Holy Breath have
        // 0.
        return switch (modeIndex) {
            case 1 -> 0;
            case 2 -> Math.max(60, 100 - level * 4);
            case 3 -> Math.max(60, 120 - level * 6);
            case 4 -> Math.max(30, 60 - level * 3);
            case 5 -> 0;
            case 6 -> Math.max(80, 160 - level * 8);
            default -> 0;
        };
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance is priced as level 1.
        int level = instance != null ? instance.getLevel() : 1;
        Player player = getExecutionContext();
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isLightDragonModeActive()) {
                int lightWyrmMode = mapToLightWyrmMode(modeIndex);
                if (lightWyrmMode < 0) return 0;
                // In Wyrm form a temporary light_wyrm instance at level 10 is built only to ask
                // light_wyrm for its cost, so the caster's own level never changes Wyrm prices;
                // mode 6 costs 0.
                var lightWyrmDef = SkillManager.getSkill("light_wyrm").orElse(null);
                if (lightWyrmDef instanceof LightWyrmSkill lightWyrm) {
                    SkillInstance tempInstance = new SkillInstance("light_wyrm");
                    tempInstance.setLevel(10);
                    return lightWyrm.getMpCost(tempInstance, lightWyrmMode);
                }
                return 0;
            }
        }
        // Dragon costs grow with level: at level 3 Radiant Roar costs 12 + 6 = 18 and Light Nova
        // 20 + 9 = 29. Holy Breath truncates level × 1.5 first, so level 5 gives 6 + 7 = 13.
        // onHolyBreathTick charges that figure 20 times over.
        return switch (modeIndex) {
            case 1 -> 0;
            case 2 -> Math.round(12 + level * 2f);
            case 3 -> Math.max(8, Math.round(15 + level * 2f));
            case 4 -> Math.round(8 + level * 2f);
            case 5 -> Math.round(6 + (int) (level * 1.5f));
            case 6 -> Math.round(20 + level * 3f);
            default -> 0;
        };
    }

    /**
     * Only Wyrm form has a yellow SP cost, taken from light_wyrm at level 10; Dragon modes and
     * Wyrm mode 6 cost 0.
     */
    @Override
    public int getYellowSpCost(SkillInstance instance, int modeIndex) {
        Player player = getExecutionContext();
        if (player != null) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isLightDragonModeActive()) {
                int lightWyrmMode = mapToLightWyrmMode(modeIndex);
                if (lightWyrmMode < 0) return 0;
                var lightWyrmDef = SkillManager.getSkill("light_wyrm").orElse(null);
                if (lightWyrmDef instanceof LightWyrmSkill lightWyrm) {
                    SkillInstance tempInstance = new SkillInstance("light_wyrm");
                    tempInstance.setLevel(10);
                    return lightWyrm.getYellowSpCost(tempInstance, lightWyrmMode);
                }
                return 0;
            }
        }
        return 0;
    }

    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        // Records the caster on this thread, so getter overrides called on it afterwards see the
        // caster's form.
        setExecutionPlayer(player);
        return super.execute(player, instance, modeIndex);
    }

    /**
     * Returns true at once when f_46443_ is set on the level from m_9236_, so effects run only
     * otherwise. Missing data fails the cast. The form flag is checked before the mode switch, so
     * the same index means different actions in each form.
     */
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        if (player.m_9236_().f_46443_) return true;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        if (!data.isLightDragonModeActive()) {
            // Slot 6 in Wyrm form is the switch back. It must be handled before mapping because
            // mapToLightWyrmMode returns -1 for 6.
            if (modeIndex == 6) {
                data.setLightDragonModeActive(true);
                // Every change of the form flag in this class is followed by
                // SpiderCapability.markDirty on the same player.
                SpiderCapability.markDirty(player);
                player.m_5661_(Component.m_237113_("§e[Dragon] §fReverting to Light Dragon!"), true);
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11894_, SoundSource.PLAYERS, 0.5f, 1.2f);
                return true;
            }
            int lightWyrmMode = mapToLightWyrmMode(modeIndex);
            if (lightWyrmMode < 0) return false;
            var lightWyrmDef = SkillManager.getSkill("light_wyrm").orElse(null);
            if (lightWyrmDef instanceof LightWyrmSkill lightWyrm) {
                // Forwards with the caller's own instance, unlike the getters, which build a level
                // 10 instance.
                return lightWyrm.completeExecution(player, instance, lightWyrmMode);
            }
            return false;
        }

        // Dragon form: each index runs one private handler; any index outside 1-6 fails.
        return switch (modeIndex) {
            case 1 -> executeDragonToWyrmSwitch(player, data);
            case 2 -> executeRadiantRoar(player, instance);
            case 3 -> executeRadiantSeal(player, instance);
            case 4 -> executeDisperseMagic(player, instance);
            case 5 -> executeHolyBreathStart(player, instance);
            case 6 -> executeLightNova(player, instance);
            default -> false;
        };
    }

    // Mode 1: Switch to Light Wyrm
    private boolean executeDragonToWyrmSwitch(Player player, PlayerSpiderData data) {
        data.setSavedLightDragonModeIndex(1);
        data.setLightDragonModeActive(false);
        SpiderCapability.markDirty(player);
        player.m_5661_(Component.m_237113_("§e[Dragon] §fTransforming into Light Wyrm!"), true);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12563_, SoundSource.PLAYERS, 0.5f, 1.5f);
        return true;
    }

    // Mode 2: Radiant Roar - AOE damage + fear + ally healing + Regeneration
    private boolean executeRadiantRoar(Player player, SkillInstance instance) {
        int level = instance != null ? instance.getLevel() : 1;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        int mpCost = getMpCost(instance, 2);
        if (!data.consumeMP(mpCost)) {
            player.m_5661_(Component.m_237113_("§e[Dragon] §7Not enough MP!"), true);
            return false;
        }

        float magic = (float) data.getMagic();
        var aabb = player.m_20191_();
        // Radius is the larger of the two box extents from m_82362_ and m_82385_ times 3, never
        // below 5. An extent of 0.6 gives 1.8, so 5 is used, while an extent of 2 gives 6.
        double radius = Math.max(5.0, Math.max(aabb.m_82362_(), aabb.m_82385_()) * 3.0);
        // The filter drops the caster and keeps only entities passing m_6084_, so isAlly's self
        // check is never reached from this loop.
        List<LivingEntity> entities = player.m_9236_().m_6443_(
                LivingEntity.class,
                aabb.m_82400_(radius),
                e -> e != player && e.m_6084_()
        );

        int hitCount = 0;
        int healedCount = 0;
        for (LivingEntity target : entities) {
            if (isAlly(player, target)) {
                // Heal and rot heal both scale with Magic over 2000. At level 5 with Magic 1000
                // the factor is 1.5, giving a heal of 30 × 1.5 = 45 and a rot heal of 11.5 × 1.5 =
                // 17.25.
                float healAmount = (10 + level * 4f) * (1.0f + magic / 2000f);
                float rotHeal = (4.0f + level * 1.5f) * (1.0f + magic / 2000f);
                
                if (target instanceof Player targetPlayer) {
                    var targetData = SpiderCapability.get(targetPlayer);
                    if (targetData != null) {
                        // 标记治疗来源为技能
                        targetData.setHealingFromSkill(true);
                        // The flag is raised only around this single heal and lowered right after,
                        // so no other heal of the same player is marked.
                        targetPlayer.m_5634_(healAmount);
                        targetData.setHealingFromSkill(false);
                    } else {
                        targetPlayer.m_5634_(healAmount);
                    }
                    // 恢复腐蚀值
                    reduceRottedHP(targetPlayer, rotHeal);
                    targetPlayer.m_5661_(Component.m_237113_(
                            String.format("§a[Radiant Roar] §fHealed §a+%.1f§f HP (§b-%.1f§f rot)",
                                    healAmount, rotHeal)), true);
                    
                    // Apply Regeneration scaled by level
                    int regenDuration = (5 + level) * 20;
                    // Duration is in ticks: level 5 gives (5 + 5) × 20 = 200 at amplifier 0.
                    MobEffectInstance regen = new MobEffectInstance(
                            MobEffects.f_19605_, regenDuration, 0, false, true, true);
                    targetPlayer.m_7292_(regen);
                } else {
                    // Non-player allies get the heal and rot reduction but no skill-heal flag,
                    // message or extra effect.
                    target.m_5634_(healAmount);
                    // 非玩家目标也恢复腐蚀值
                    reduceRottedHP(target, rotHeal);
                }
                healedCount++;
            } else if (target != player) {
                // 光属性伤害：20 + 等级×8
                float damage = 20.0f + level * 8.0f;
                DamageSource source = player.m_9236_().m_269111_().m_269104_(player, player);
                StatManagerBypass.dealDamage(target, player, damage, source, DamageElement.LIGHT);
                hitCount++;
                // 恐惧持续时间随等级增加
                int durationTicks = (10 + level * 5) * 20;
                // Fear uses amplifier 5; at level 5 it lasts (10 + 25) × 20 = 700 ticks.
                MobEffectInstance fear = new MobEffectInstance(
                        EffectRegistry.FEAR.get(), durationTicks, 5, false, true, true);
                target.m_7292_(fear);
            }
        }

        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0f, 1.2f);

        // Particles appear only when the level is a ServerLevel: 30 points spread across ±radius
        // horizontally and ±1 vertically around the caster.
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < 30; i++) {
                double ox = (player.m_217043_().m_188500_() - 0.5) * 2 * radius;
                double oy = (player.m_217043_().m_188500_() - 0.5) * 2;
                double oz = (player.m_217043_().m_188500_() - 0.5) * 2 * radius;
                serverLevel.m_8767_(ParticleTypes.f_123767_,
                        player.m_20185_() + ox, player.m_20186_() + oy, player.m_20189_() + oz,
                        1, 0, 0, 0, 0.02);
            }
        }

        // Experience is 3 per enemy hit, so a roar that only heals gives none.
        if (instance != null && hitCount > 0) {
            instance.addExperience(hitCount * 3, player);
        }

        player.m_5661_(Component.m_237113_(
                "§e[Dragon] §fRadiant Roar! §e" + hitCount + " enemies hit, " + healedCount + " allies healed!"), true);
        return true;
    }

    // Mode 3: Radiant Seal - Debuff single target within 20 blocks
    private boolean executeRadiantSeal(Player player, SkillInstance instance) {
        if (player.m_9236_().f_46443_) return true;
        
        int level = instance != null ? instance.getLevel() : 1;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // MP is taken before the search; when no target is found the handler still returns true.
        int mpCost = getMpCost(instance, 3);
        if (!data.consumeMP(mpCost)) {
            player.m_5661_(Component.m_237113_("§e[Dragon] §7Not enough MP!"), true);
            return false;
        }

        // 射线检测命中敌人
        double range = 20.0;
        var eyePos = player.m_146892_();
        var viewVec = player.m_20252_(1.0f);
        var endPos = eyePos.m_82549_(viewVec.m_82490_(range));
        // The search box is the caster's box stretched along the view vector by the range and
        // grown by 1. range × range = 400 is passed as the squared-distance limit, and the filter
        // rejects the caster and any ally.
        var entityHit = ProjectileUtil.m_37287_(
                player, eyePos, endPos,
                player.m_20191_().m_82369_(viewVec.m_82490_(range)).m_82400_(1.0),
                e -> e instanceof LivingEntity le && le.m_6084_() && le.m_6087_() && e != player
                        && !isAlly(player, (LivingEntity) e),
                range * range
        );

        if (entityHit == null) {
            player.m_5661_(Component.m_237113_("§e[Dragon] §7No target found!"), true);
            return true;
        }

        LivingEntity target = (LivingEntity) entityHit.m_82443_();
        
        // 光属性烙印debuff参数
        // 虚弱II
        int weaknessDuration = (8 + level * 2) * 20;
        // 缓慢I
        int slownessDuration = (5 + level) * 20;
        // 挖掘疲劳I
        int fatigueDuration = (5 + level) * 20;
        
        // Durations in ticks at level 2: f_19613_ at amplifier 1 lasts 12 × 20 = 240, and f_19597_
        // and f_19599_ at amplifier 0 last 7 × 20 = 140 each.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, weaknessDuration, 1, false, true, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slownessDuration, 0, false, true, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, fatigueDuration, 0, false, true, true));

        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123767_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() / 2.0f, target.m_20189_(),
                    15, 0.5, 0.5, 0.5, 0.1);
        }

        target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0f, 1.5f);

        // A successful seal gives 5 experience at any level.
        if (instance != null) {
            instance.addExperience(5, player);
        }

        String targetName = target.m_7755_().getString();
        player.m_5661_(Component.m_237113_(
                "§e[Dragon] §fRadiant Seal applied to " + targetName + "!"), true);
        // Only another player as target gets a message.
        if (target instanceof Player targetPlayer && targetPlayer != player) {
            targetPlayer.m_5661_(Component.m_237113_(
                    "§e[Dragon] §fYou have been weakened by " + player.m_7755_().getString() + "!"), true);
        }
        return true;
    }

    // Mode 4: Disperse Magic - Cancel casting by raycast up to 40 blocks
    private boolean executeDisperseMagic(Player player, SkillInstance instance) {
        if (player.m_9236_().f_46443_) return true;

        int level = instance != null ? instance.getLevel() : 1;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        int mpCost = getMpCost(instance, 4);
        if (!data.consumeMP(mpCost)) {
            player.m_5661_(Component.m_237113_("§e[Dragon] §7Not enough MP!"), true);
            return false;
        }

        // Find target by raycast
        double range = 40.0;
        var eyePos = player.m_146892_();
        var viewVec = player.m_20252_(1.0f);
        var endPos = eyePos.m_82549_(viewVec.m_82490_(range));
        
        // Unlike Radiant Seal, this filter has no ally check. It keeps only Player or AldetoMob
        // targets not flagged by m_5833_ and passing m_6087_, and 1600 is the squared-distance
        // limit.
        var entityHit = ProjectileUtil.m_37287_(
                player, eyePos, endPos,
                player.m_20191_().m_82369_(viewVec.m_82490_(range)).m_82400_(1.0),
                e -> (e instanceof Player || e instanceof AldetoMob) 
                        && !e.m_5833_() && e.m_6087_(),
                range * range
        );

        if (entityHit == null) {
            player.m_5661_(Component.m_237113_("§e[Dragon] §7No target found!"), true);
            return true;
        }

        // 打断逻辑交由DisperseMagicPacket处理
        DisperseMagicPacket.disperse((ServerPlayer) player, entityHit.m_82443_());
        
        // 设置冷却时间 - 防止立即再次发射
        if (instance != null) {
            // Starts the mode-4 cooldown for the caster's level in slot 4, for example max(30, 60
            // - 15) = 45 at level 5.
            instance.startCooldown(getCooldown(4, level), 4);
        }

        return true;
    }

    /**
     * Only starts Holy Breath. It calls startChanneling(5) on the caster's stored light_dragon
     * instance rather than the one passed in. Damage, healing and MP drain happen later in
     * onHolyBreathTick while the hold lasts, and nothing is charged here.
     */
    private boolean executeHolyBreathStart(Player player, SkillInstance instance) {
        if (player.m_9236_().f_46443_) {
            return true;
        }
        var data = SpiderCapability.get(player);
        SkillInstance inst = data.getSkillInstance("light_dragon");
        if (inst != null) {
            inst.startChanneling(5);
        }
        player.m_5661_(Component.m_237113_("§e[Dragon] §fChanneling holy light..."), true);
        return true;
    }

    // Mode 6: Light Nova - Massive AOE effect
    private boolean executeLightNova(Player player, SkillInstance instance) {
        if (player.m_9236_().f_46443_) return true;

        int level = instance != null ? instance.getLevel() : 1;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        int mpCost = getMpCost(instance, 6);
        if (!data.consumeMP(mpCost)) {
            player.m_5661_(Component.m_237113_("§e[Dragon] §7Not enough MP!"), true);
            return false;
        }

        float magic = (float) data.getMagic();
        // 按玩家体积扩展4倍，比Radiant Roar更大
        var aabb = player.m_20191_();
        double radius = Math.max(5.0, Math.max(aabb.m_82362_(), aabb.m_82385_()) * 4.0);
        List<LivingEntity> entities = player.m_9236_().m_6443_(
                LivingEntity.class,
                aabb.m_82400_(radius),
                e -> e != player && e.m_6084_()
        );

        int hitCount = 0;
        int healedCount = 0;
        // Values are computed once for all targets. At level 8 with Magic 1500 the factor is 2, so
        // the heal is 84 × 2 = 168, the rot heal 24 × 2 = 48 and the damage 63 × 2 = 126.
        float healAmount = (20 + level * 8f) * (1.0f + magic / 1500f);  // Heal allies：20 + 等级×8
        float rotHeal = (8 + level * 2f) * (1.0f + magic / 1500f);
        float damage = (15 + level * 6f) * (1.0f + magic / 1500f);  // Damage enemies：15 + 等级×6

        // A single damage source is built and reused for every enemy in the loop.
        DamageSource lightSource = player.m_9236_().m_269111_().m_269104_(player, player);

        for (LivingEntity target : entities) {
            if (isAlly(player, target)) {
                if (target instanceof Player targetPlayer) {
                    var targetData = SpiderCapability.get(targetPlayer);
                    if (targetData != null) {
                        // 标记治疗来源为技能
                        targetData.setHealingFromSkill(true);
                        targetPlayer.m_5634_(healAmount);
                        targetData.setHealingFromSkill(false);
                    } else {
                        targetPlayer.m_5634_(healAmount);
                    }
                    // 恢复腐蚀值
                    reduceRottedHP(targetPlayer, rotHeal);
                    targetPlayer.m_5661_(Component.m_237113_(
                            String.format("§a[Light Nova] §fHealed §a+%.1f§f HP (§b-%.1f§f rot)", healAmount, rotHeal)), true);
                } else {
                    target.m_5634_(healAmount);
                    // 非玩家目标也恢复腐蚀值
                    reduceRottedHP(target, rotHeal);
                }
                healedCount++;
            } else {
                StatManagerBypass.dealDamage(target, player, damage, lightSource, DamageElement.LIGHT);
                hitCount++;
            }
        }

        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < 50; i++) {
                double ox = (player.m_217043_().m_188500_() - 0.5) * 2 * radius;
                double oy = (player.m_217043_().m_188500_() - 0.5) * 2;
                double oz = (player.m_217043_().m_188500_() - 0.5) * 2 * radius;
                serverLevel.m_8767_(ParticleTypes.f_123767_,
                        player.m_20185_() + ox, player.m_20186_() + oy, player.m_20189_() + oz,
                        2, 0, 0, 0, 0.02);
            }
        }

        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0f, 0.8f);

        // Experience is 5 per enemy hit plus 3 per ally healed, so 2 hits and 3 heals give 19.
        if (instance != null) {
            instance.addExperience(hitCount * 5 + healedCount * 3, player);
        }

        player.m_5661_(Component.m_237113_(
                "§e[Dragon] §fLight Nova! §e" + hitCount + " enemies hit, " + healedCount + " allies healed!"), true);

        return true;
    }

    /**
     * After the f_46443_ return and the data check, every tick goes to light_wyrm at level 10. The
     * thread-local is set for the call and removed in finally even if the Wyrm tick throws.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        setExecutionPlayer(player);
        try {
            // Light Wyrm tick runs regardless of mode
            var lightWyrmDef = SkillManager.getSkill("light_wyrm").orElse(null);
            if (lightWyrmDef instanceof LightWyrmSkill lightWyrm) {
                lightWyrm.onTick(player, 10, modeIndex);  // Max level
            }
        } finally {
            clearExecutionPlayer();
        }
    }

    /**
     * In Wyrm form the hold tick goes to light_wyrm at level 10 and the Dragon logic is skipped.
     * In Dragon form only mode 5 does work. The finally block clears the thread-local on every
     * path, including the early return.
     */
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        setExecutionPlayer(player);
        try {
            // Delegate hold cast ticks to Light Wyrm if in Wyrm mode
            if (!data.isLightDragonModeActive()) {
                var lightWyrmDef = SkillManager.getSkill("light_wyrm").orElse(null);
                if (lightWyrmDef instanceof LightWyrmSkill lightWyrm) {
                    lightWyrm.onHoldTick(player, 10, modeIndex);  // Max level
                }
                return;
            }

            // Mode 5: Holy Breath continuous tick
            if (modeIndex == 5) {
                onHolyBreathTick(player, level);
            }
        } finally {
            clearExecutionPlayer();
        }
    }

    /**
     * In Dragon form, ending a mode 5 hold clears channeling on the stored light_dragon instance,
     * which makes later onHolyBreathTick calls return at once. In Wyrm form the end goes to
     * light_wyrm.
     */
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        setExecutionPlayer(player);
        try {
            // Delegate hold end to Light Wyrm if in Wyrm mode
            if (!data.isLightDragonModeActive()) {
                var lightWyrmDef = SkillManager.getSkill("light_wyrm").orElse(null);
                if (lightWyrmDef instanceof LightWyrmSkill lightWyrm) {
                    lightWyrm.onHoldEnd(player, 10, modeIndex);  // Max level
                }
                return;
            }

            if (modeIndex == 5) {
                SkillInstance instance = data.getSkillInstance("light_dragon");
                if (instance != null) {
                    instance.clearChanneling();
                }
                player.m_5661_(Component.m_237113_("§e[Dragon] §fHoly Breath released!"), true);
            }
        } finally {
            clearExecutionPlayer();
        }
    }

    /**
     * Works only while channeling is active on the stored instance. Hits and heals apply when
     * f_19797_ is a multiple of 5, sound plays on multiples of 4 and MP drains on multiples of 20.
     * Particles spawn on every call.
     */
    private void onHolyBreathTick(Player player, int level) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance("light_dragon");
        if (instance == null || !instance.isChannelingActive()) return;

        float magic = (float) data.getMagic();
        // Range based on player size
        var aabb = player.m_20191_();
        // Range is five times the larger box extent, at least 8, so an extent of 0.6 keeps it at 8
        // and an extent of 2 gives 10.
        double range = Math.max(8.0, Math.max(aabb.m_82362_(), aabb.m_82385_()) * 5.0);
        float coneAngle = 50.0f;

        var lookVec = player.m_20252_(1.0f).m_82541_();
        // The cone apex sits 2 units ahead of the eye position along the look vector and 0.15
        // lower.
        var mouthPos = player.m_146892_().m_82549_(lookVec.m_82490_(2.0)).m_82492_(0, 0.15, 0);

        // Damage/heal logic every 5 ticks
        if (player.f_19797_ % 5 == 0) {
            // A cube of ±range around the apex is searched first, and the cone test below narrows
            // it.
            List<LivingEntity> entities = player.m_9236_().m_6443_(
                    LivingEntity.class,
                    new AABB(
                            mouthPos.f_82479_ - range, mouthPos.f_82480_ - range, mouthPos.f_82481_ - range,
                            mouthPos.f_82479_ + range, mouthPos.f_82480_ + range, mouthPos.f_82481_ + range
                    ),
                    e -> e != player && e.m_6084_()
            );

            int hitCount = 0;
            int healedCount = 0;
            for (LivingEntity target : entities) {
                var toTarget = target.m_20182_().m_82546_(mouthPos).m_82541_();
                double dotProduct = lookVec.m_82526_(toTarget);
                // The dot product is clamped to [-1, 1] before acos so rounding cannot yield NaN.
                // A target counts when its angle from the look vector is at most 25 degrees, half
                // of coneAngle.
                double angleDegrees = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dotProduct))));

                if (angleDegrees <= (coneAngle / 2.0f)) {
                    if (isAlly(player, target)) {
                        // Heal allies
                        float healAmount = (4.0f + level * 1.5f) * (1.0f + magic / 1800f);
                        float rotHeal = (1.5f + level * 0.5f) * (1.0f + magic / 1800f);
                        
                        if (target instanceof Player targetPlayer) {
                            var targetData = SpiderCapability.get(targetPlayer);
                            if (targetData != null) {
                                // 标记治疗来源为技能
                                targetData.setHealingFromSkill(true);
                                targetPlayer.m_5634_(healAmount);
                                targetData.setHealingFromSkill(false);
                            } else {
                                targetPlayer.m_5634_(healAmount);
                            }
                            // 恢复腐蚀值
                            reduceRottedHP(targetPlayer, rotHeal);
                        } else {
                            target.m_5634_(healAmount);
                            // 非玩家目标也恢复腐蚀值
                            reduceRottedHP(target, rotHeal);
                        }
                        healedCount++;
                    } else {
                        // Enemy damage uses the same formula and factor as the ally heal.
                        float damage = (4.0f + level * 1.5f) * (1.0f + magic / 1800f);
                        DamageSource lightSource = player.m_9236_().m_269111_().m_269104_(player, player);
                        StatManagerBypass.dealDamage(target, player, damage, lightSource, DamageElement.LIGHT);
                        hitCount++;
                    }
                }
            }
            if (hitCount > 0 || healedCount > 0) {
                // One experience point per target hit or healed in this pulse, and nothing for an
                // empty pulse.
                instance.addExperience(hitCount + healedCount, player);
            }
        }

        spawnHolyBreathParticles(player, mouthPos, range, coneAngle, level);

        if (player.f_19797_ % 4 == 0) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundRegistry.DRAGON_BREATH.get(), SoundSource.PLAYERS, 1.5f, 0.8f);
        }

        // MP consumption every 20 ticks
        int mpCostPerTick = getMpCost(instance, 5);
        if (player.f_19797_ % 20 == 0) {
            if (!data.consumeMP(mpCostPerTick * 20)) {
                instance.clearChanneling();
                player.m_5661_(Component.m_237113_("§e[Dragon] §7Holy Breath ended (out of MP)"), true);
            }
        }
    }

    /**
     * Fills the Holy Breath cone with particles around the apex mouthPos.
     */
    private void spawnHolyBreathParticles(Player player, Vec3 mouthPos, double range, float coneAngle, int level) {
        if (player.m_9236_().f_46443_) return;

        var lookVec = player.m_20252_(1.0f).m_82541_();
        // rightVec and upVec come from m_82537_ calls on the look vector. When the first result's
        // m_82556_ is below 0.001, the (1, 0, 0) axis replaces (0, 1, 0), so the pair is still
        // derived from a different axis.
        var rightVec = lookVec.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        if (rightVec.m_82556_() < 0.001) {
            rightVec = lookVec.m_82537_(new Vec3(1, 0, 0)).m_82541_();
        }
        var upVec = rightVec.m_82537_(lookVec).m_82541_();

        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // Particle count grows with level: 28 at level 5, 38 at level 10.
            int particleCount = 18 + level * 2;
            for (int i = 0; i < particleCount; i++) {
                // Each particle gets a distance in [0.5, range) along the look vector and a radius
                // up to dist × tan(25°), about 0.466 × dist, so at distance 10 the spread reaches
                // about 4.66.
                double dist = 0.5 + player.m_217043_().m_188500_() * (range - 0.5);
                double maxRadius = dist * Math.tan(Math.toRadians(coneAngle * 0.5));

                double t = player.m_217043_().m_188500_();
                double currentRadius = t * maxRadius;
                double theta = player.m_217043_().m_188500_() * 2 * Math.PI;

                var offset = rightVec.m_82490_(Math.cos(theta) * currentRadius)
                        .m_82549_(upVec.m_82490_(Math.sin(theta) * currentRadius));

                double px = mouthPos.f_82479_ + lookVec.f_82479_ * dist + offset.f_82479_;
                double py = mouthPos.f_82480_ + lookVec.f_82480_ * dist + offset.f_82480_;
                double pz = mouthPos.f_82481_ + lookVec.f_82481_ * dist + offset.f_82481_;

                // Velocity is the apex-to-particle vector passed through m_82541_ and
                // m_82490_(0.3). The three particle types below scale it by 1, 1.5 and 0.5.
                var particleVel = new Vec3(px - mouthPos.f_82479_, py - mouthPos.f_82480_, pz - mouthPos.f_82481_)
                        .m_82541_().m_82490_(0.3);

                // One of three particle types is picked at random for each point.
                int randType = player.m_217043_().m_188503_(3);
                switch (randType) {
                    case 0 -> serverLevel.m_8767_(ParticleTypes.f_123767_,
                            px, py, pz, 1, particleVel.f_82479_, particleVel.f_82480_, particleVel.f_82481_, 0.02);
                    case 1 -> serverLevel.m_8767_(ParticleTypes.f_123748_,
                            px, py, pz, 1, particleVel.f_82479_ * 1.5, particleVel.f_82480_ * 1.5, particleVel.f_82481_ * 1.5, 0.01);
                    default -> serverLevel.m_8767_(ParticleTypes.f_123810_,
                            px, py, pz, 1, particleVel.f_82479_ * 0.5, particleVel.f_82480_ * 0.5, particleVel.f_82481_ * 0.5, 0.02);
                }
            }

            // Five extra particles jitter within ±0.2 of the apex on each axis.
            for (int i = 0; i < 5; i++) {
                double ox = (player.m_217043_().m_188500_() - 0.5) * 0.4;
                double oy = (player.m_217043_().m_188500_() - 0.5) * 0.4;
                double oz = (player.m_217043_().m_188500_() - 0.5) * 0.4;
                serverLevel.m_8767_(ParticleTypes.f_123767_,
                        mouthPos.f_82479_ + ox, mouthPos.f_82480_ + oy, mouthPos.f_82481_ + oz,
                        1, 0, 0, 0, 0.02);
            }
        }
    }

    // Map Dragon mode index to Wyrm mode index (when switching)
    private int mapToLightWyrmMode(int uiModeIndex) {
        return switch (uiModeIndex) {
            case 1 -> 1;  // Light Blessing
            case 2 -> 2;  // Humanification
            case 3 -> 3;  // Purification
            case 4 -> 4;  // Light Barrier
            case 5 -> 5;  // Radiant Pulse
            default -> -1;
        };
    }

    /**
     * Lowers both rot values without going below 0, the second by half as much: an amount of 10
     * takes 10 from rotted HP and 5 from space-rotted HP. Values already at 0 are not touched, and
     * a zero or negative amount does nothing.
     */
    private void reduceRottedHP(LivingEntity target, float amount) {
        if (amount <= 0) return;
        float spaceAmount = amount * 0.5f;
        
        if (target instanceof Player targetPlayer) {
            var dataCap = SpiderCapability.get(targetPlayer);
            if (dataCap != null) {
                if (dataCap.getRottedHP() > 0) {
                    dataCap.setRottedHP(Math.max(0, dataCap.getRottedHP() - amount));
                }
                if (dataCap.getSpaceRottedHP() > 0) {
                    dataCap.setSpaceRottedHP(Math.max(0, dataCap.getSpaceRottedHP() - spaceAmount));
                }
            }
        } else {
            // Non-players use MobCapability; an entity without it is skipped.
            MobCapability.get(target).ifPresent(data -> {
                if (data.getRottedHP() > 0) {
                    data.setRottedHP(Math.max(0.0f, data.getRottedHP() - amount));
                }
                if (data.getSpaceRottedHP() > 0) {
                    data.setSpaceRottedHP(Math.max(0.0f, data.getSpaceRottedHP() - spaceAmount));
                }
            });
        }
    }

    /**
     * Checks run in order: a null owner or target fails, the owner itself is an ally, and targets
     * failing m_6084_ never are. After that come the owner's teammate list, the CooperationSkill
     * team set, mob ownership and player owner UUID. Missing owner data makes everyone but the
     * owner an enemy.
     */
    private boolean isAlly(Player owner, LivingEntity target) {
        if (target == null || owner == null) return false;
        if (target == owner) return true;
        if (!target.m_6084_()) return false;

        var data = SpiderCapability.get(owner);
        if (data == null) return false;

        if (data.isConsideredTeammate(target.m_20148_())) return true;
        Set<UUID> coopMembers = CooperationSkill.getTeamMembers(owner);
        if (coopMembers != null && coopMembers.contains(target.m_20148_())) return true;

        if (target instanceof GenericAldetoMob mob) {
            // A GenericAldetoMob is decided only by these two checks against owner and never
            // reaches the player check.
            return mob.m_21824_() && mob.m_21830_(owner);
        }

        // Another player is an ally when its recorded owner UUID equals the caster's UUID; a
        // player without data ends in false.
        if (target instanceof Player targetPlayer && targetPlayer != owner) {
            var targetData = SpiderCapability.get(targetPlayer);
            if (targetData != null) {
                UUID targetOwner = targetData.getOwnerUUID();
                return targetOwner != null && targetOwner.equals(owner.m_20148_());
            }
        }

        return false;
    }

    @Override
    public String getDescription() {
        return "Harness the power of the Light Dragon. Modes: Light Wyrm (switch), Radiant Roar, Radiant Seal, Disperse Magic, Holy Breath, Light Nova.";
    }

    /**
     * Static help text; no calculation in this class reads its numbers.
     */
    @Override
    public List<String> getBehavior() {
        return List.of(
                "Multi-mode Light Dragon Skill",
                "",
                "Mode 1 - Light Wyrm (Lv1+):",
                "  Switch to Light Wyrm at Lv10",
                "  All modes become Light Wyrm's modes",
                "  Use 'Light Dragon' mode in Wyrm to switch back",
                "",
                "Mode 2 - Radiant Roar (Lv1+):",
                "  AOE light damage + fear to enemies + heal allies",
                "  Radius: 3x player bounding box",
                "  Enemy Damage: 20 + Lv x 8 (light element)",
                "  Ally Heal: (10 + Lv x 4) x (1 + Magic/2000)",
                "  Applies Regeneration to healed allies",
                "  Fear duration: 10-60 seconds",
                "",
                "Mode 3 - Radiant Seal (Lv2+):",
                "  Debuff target within 20 blocks",
                "  Weakness II for 8-28 seconds",
                "  Slowness I for 5-15 seconds",
                "  Mining Fatigue I for 5-15 seconds",
                "  MP Cost: max(8, 15 + Lv x 2)",
                "",
                "Mode 4 - Disperse Magic (Lv3+):",
                "  Cancel target's casting within 40 blocks",
                "  Raycast along look vector to find target",
                "  MP Cost: 8 + Lv x 2",
                "",
                "Mode 5 - Holy Breath (Lv5+):",
                "  Hold-to-cast continuous holy breath",
                "  Range scales with player bounding box",
                "  Heals allies in cone: (4 + Lv x 1.5) x (1 + Magic/1800)",
                "  Damages enemies in cone: same formula (light element)",
                "  Cone angle: 50 degrees",
                "",
                "Mode 6 - Light Nova (Lv8+):",
                "  Massive AOE heal + damage",
                "  Heal allies: (20 + Lv x 8) x (1 + Magic/1500)",
                "  Damage enemies: (15 + Lv x 6) x (1 + Magic/1500)",
                "  Light element damage",
                "",
                "All healing scales by Magic"
        );
    }
}
