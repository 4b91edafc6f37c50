/*
 * Implements a six-mode shadow skill. execute checks for two prerequisite skills and then starts a
 * charge. completeExecution checks that modes 3, 5 and 6 have a target, consumes resources and
 * hands off to one mode method per index 1 to 6. Each mode method applies its immediate effects,
 * records lasting state in the four public static collections, grants experience through
 * calculateActionImpact and applyTitleBonus, and reports in a message, after which syncToNearby
 * notifies players within 64 blocks. Nothing in this class decrements remainingTicks or removes
 * entries from those collections. onTick separately grants dark_magic once the skill is maxed.
 */
package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.BlockRegistry;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.ShadowMagicSyncPacket;
import com.aldeto.mod.util.ShockwaveScheduler;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ShadowMagicSkill extends Skill {

    /**
     * Lasting per-entity records, keyed by entity UUID, so a new cast on the same entity replaces
     * its earlier record rather than stacking. Modes 1, 3, 5 and 6 write here. The Shadow Sink
     * damage chain keeps running only while the target's key is present.
     */
    public static final ConcurrentHashMap<UUID, AffectedEntity> AFFECTED_ENTITIES = new ConcurrentHashMap<>();
    /**
     * Ground areas added by mode 2. The copy-on-write lists let other code iterate while a cast
     * appends, without the iteration failing.
     */
    public static final List<ActiveSurface> ACTIVE_SURFACES = new CopyOnWriteArrayList<>();
    /**
     * Animation records from mode 5, each holding the caster and target foot positions as they
     * were at cast time.
     */
    public static final List<ActiveStretch> ACTIVE_STRETCHES = new CopyOnWriteArrayList<>();
    /**
     * Pools from mode 6, added only by the delayed task after the target has been moved down.
     */
    public static final List<ActivePool> ACTIVE_POOLS = new CopyOnWriteArrayList<>();

    /**
     * Modes are registered in order, and completeExecution's cases 1 to 6 follow that order. Pull
     * and Push are attached to mode 5 (Shadow Manipulation), with Pull as sub-mode 0 and Push as
     * sub-mode 1, matching the Pull/Push check in executeMode5ShadowManipulation.
     */
    public ShadowMagicSkill() {
        super("shadow_magic", "Shadow Magic",
                new net.minecraft.resources.ResourceLocation("aldeto", "textures/gui/skills/shadow_magic.png"),
                SkillType.ACTIVE, false, "Magic");
        addMode("Dark Shadow");
        addMode("Shadow Surface");
        addMode("Shadow Change");
        addMode("Solid Shadow");
        addSubMode(5, "Pull");
        addSubMode(5, "Push");
        addMode("Shadow Manipulation");
        addMode("Shadow Sink");
    }

    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        
        // Either operation skill counts, and height_of_occultism alone satisfies both this check
        // and the perception check below.
        boolean hasOperation = data.getSkillInstance("magic_power_operation") != null
                || data.getSkillInstance("precise_magic_power_operation") != null
                || data.hasSkill("height_of_occultism");
        boolean hasPerception = data.getSkillInstance("magic_power_perception") != null
                || data.getSkillInstance("detection") != null
                || data.hasSkill("height_of_occultism");
        
        // Fails before super.execute is called, so a player missing a prerequisite starts no cast
        // and no charge.
        if (!hasOperation || !hasPerception) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                    "\u00a7cShadow Magic requires active Magic Power Operation and Magic Perception!"), true);
            return false;
        }
        
        // The charge begins only after the parent accepts the cast, and only for server players.
        // The charged damage later replaces the base damage in modes 3 and 5.
        boolean result = super.execute(player, instance, modeIndex);
        if (result && player instanceof ServerPlayer sp) {
            startMagicCharge(sp, instance, modeIndex);
        }
        return result;
    }

    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // Thresholds use a strict greater-than: mode 2 needs level 2, mode 3 level 4, mode 4 level
        // 6, mode 5 level 8 and mode 6 level 10. At level 9, modes 1 to 5 are open. Unknown
        // indices fall through to unlocked.
        return switch (modeIndex) {
            case 1 -> true;
            case 2 -> level > 1;
            case 3 -> level > 3;
            case 4 -> level > 5;
            case 5 -> level > 7;
            case 6 -> level > 9;
            default -> true;
        };
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("dark_magic");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Returns at once when the level's f_46443_ flag is set, so the evolution check runs only
        // on the other side.
        if (player.m_9236_().f_46443_) return;
        
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("shadow_magic");
            // Evolution needs both max level and a full experience bar. The check repeats every
            // tick, and evolveToDarkMagic's hasSkill guard turns repeat calls into no-ops.
            if (instance != null && instance.isMaxLevel()
                    && instance.getExperience() >= instance.getRequiredExperience()) {
                evolveToDarkMagic(player, data, instance);
            }
        });
    }
    
    /**
     * Adds dark_magic at level 1 for any player. The four chat lines (separator, title, change,
     * separator) and the markDirty call happen only for a ServerPlayer.
     */
    private void evolveToDarkMagic(Player player, PlayerSpiderData data, SkillInstance instance) {
        if (data.hasSkill("dark_magic")) return;
        data.addSkill("dark_magic", 1);
        if (player instanceof ServerPlayer sp) {
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Shadow Magic: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS UNLOCKED "))
                    .m_7220_(Component.m_237113_("[Dark Magic: LV. 1]").m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);
            // Marks the capability data as changed after addSkill so the new skill gets
            // synchronised.
            SpiderCapability.markDirty(sp);
        }
    }

    @Override
    public boolean isSubModeUnlocked(int modeIndex, int subModeIndex, Player player) {
        // Every sub-mode is available regardless of player or level.
        return true;
    }

    @Override
    public int getCastingTime(int modeIndex, int level) {
        // Unknown mode indices get no casting time. Mode 5 (20) is shorter than mode 4 (25).
        return switch (modeIndex) {
            case 1 -> 10;
            case 2 -> 15;
            case 3 -> 20;
            case 4 -> 25;
            case 5 -> 20;
            case 6 -> 30;
            default -> 0;
        };
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance is priced as level 1. Example: mode 6 at level 3 costs 100 + 3 * 20 =
        // 160.
        int skillLevel = instance != null ? instance.getLevel() : 1;
        int baseModeCost = switch (modeIndex) {
            case 1 -> 30 + skillLevel * 5;
            case 2 -> 40 + skillLevel * 8;
            case 3 -> 50 + skillLevel * 10;
            case 4 -> 60 + skillLevel * 12;
            case 5 -> 70 + skillLevel * 15;
            case 6 -> 100 + skillLevel * 20;
            default -> 30;
        };
        // The floor of 5 only matters for negative levels, since every formula starts at 30 or
        // more.
        return Math.max(5, baseModeCost);
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        // Cooldown grows by 10 per mode index. Unknown indices get 20.
        return switch (modeIndex) {
            case 1 -> 10;
            case 2 -> 20;
            case 3 -> 30;
            case 4 -> 40;
            case 5 -> 50;
            case 6 -> 60;
            default -> 20;
        };
    }

    @Override
    public int minCastingTime(SkillInstance instance, int modeIndex, int subModeIndex, net.minecraft.world.entity.LivingEntity caster) {
        // Returns 2 for every mode, sub-mode and caster.
        return 2;
    }

    @Override
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) {
        return false;
    }

    @Override
    public int getBaseCost() {
        return 400;
    }

    @Override
    public float getBaseGain() {
        return 12.0f;
    }

    @Override
    public float getBaseExp() {
        return 100.0f;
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
        return 1.25f;
    }

    /**
     * Scales experience by mode: 1 + 0.25 * mode gives 1.25 for mode 1 up to 2.5 for mode 6. The
     * 3.0 cap is reached only at index 8, so it never limits the modes used here.
     */
    public float calculateActionImpact(int modeIndex) {
        float impact = 1.0f + (modeIndex * 0.25f);
        return Math.min(impact, 3.0f);
    }

    /**
     * Multiplies by 1.1 when the player holds the title. Example: the 15 base experience of mode 1
     * becomes round(16.5) = 17. Without capability data the base value passes through unchanged.
     */
    protected int applyTitleBonus(int baseExp, Player player) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return baseExp;
        float bonus = 1.0f;
        if (data.hasTitle("Ruler of Wisdom")) {
            bonus += 0.10f;
        }
        return Math.round(baseExp * bonus);
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Uses the same level check that syncToNearby relies on before it casts to ServerPlayer.
        if (player == null || player.m_9236_().m_5776_()) return false;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        
        Level level = player.m_9236_();
        int skillLevel = instance != null ? instance.getLevel() : 1;
        
        // Target modes are checked before consumeResources, so a cast with nothing in sight costs
        // nothing. The ranges (10 for mode 5, 8 for modes 3 and 6) match the raycasts the mode
        // methods repeat.
        if (modeIndex == 3 || modeIndex == 5 || modeIndex == 6) {
            double range = (modeIndex == 5) ? 10.0 : 8.0;
            LivingEntity target = getRaycastTarget(player, range);
            if (target == null) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                        "\u00a7cNo target found!"), true);
                return false;
            }
        }
        
        // Once resources are spent, modes 1, 2 and 4 always report success. Modes 3, 5 and 6 can
        // still return false if their own raycast finds nothing.
        if (!super.consumeResources(player, instance, modeIndex)) {
            return false;
        }
        
        switch (modeIndex) {
            case 1 -> {
                executeMode1DarkShadow(player, level, skillLevel);
                syncToNearby(player);
                return true;
            }
            case 2 -> {
                executeMode2ShadowSurface(player, level, skillLevel);
                syncToNearby(player);
                return true;
            }
            case 3 -> {
                boolean result = executeMode3ShadowChange(player, level, skillLevel, instance);
                // Clients are notified only when the mode actually fired.
                if (result) syncToNearby(player);
                return result;
            }
            case 4 -> {
                executeMode4SolidShadow(player, level, skillLevel);
                syncToNearby(player);
                return true;
            }
            case 5 -> {
                boolean result = executeMode5ShadowManipulation(player, instance, level, skillLevel);
                if (result) syncToNearby(player);
                return result;
            }
            case 6 -> {
                boolean result = executeMode6ShadowSink(player, level, skillLevel);
                if (result) syncToNearby(player);
                return result;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Affects every living entity other than the caster within 6 blocks, plus a record for the
     * caster itself. Example at level 10: the scale is 3 + 10 * 0.3 = 6.0 and the duration is 60 +
     * 300 = 360 ticks.
     */
    private void executeMode1DarkShadow(Player player, Level level, int skillLevel) {
        double radius = 6.0;
        float scaleFactor = 3.0f + skillLevel * 0.3f;
        int duration = 60 + skillLevel * 30;
        
        // Builds the search box as the player's box grown by 6.
        AABB box = player.m_20191_().m_82400_(radius);
        List<LivingEntity> entities = level.m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_());
        
        // Each nearby entity gets a mode-1 record carrying the scale factor and both effects. A
        // record from an earlier cast on the same entity is overwritten.
        for (LivingEntity entity : entities) {
            AFFECTED_ENTITIES.put(entity.m_20148_(),
                    new AffectedEntity(entity.m_20148_(), 1, duration, scaleFactor, player.m_20148_(), 0));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_216964_, duration, 0, false, false));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 0, false, false));
        }
        
        // The caster receives the same record but neither effect.
        AFFECTED_ENTITIES.put(player.m_20148_(),
                new AffectedEntity(player.m_20148_(), 1, duration, scaleFactor, player.m_20148_(), 0));
        
        player.m_5496_(SoundEvents.f_11897_, 1.0f, 0.5f);
        
        // Mode 1 experience: round(12 * 1.25) = 15 before the title bonus.
        float impact = calculateActionImpact(1);
        int baseGain = Math.round(getBaseGain() * impact);
        int expReward = applyTitleBonus(baseGain, player);
        // Experience goes to the shadow_magic instance looked up again from the capability, and
        // only for server players.
        if (player instanceof ServerPlayer sp) {
            SkillInstance si = SpiderCapability.get(sp) != null
                    ? SpiderCapability.get(sp).getSkillInstance("shadow_magic") : null;
            if (si != null) si.addExperience(expReward, sp);
        }
        
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                "\u00a75Dark Shadow emanates! Shadows grow larger. (+ " + expReward + " EXP)"), true);
    }

    /**
     * Picks a centre block in this order: the feet of an entity in the aimed line, then a position
     * derived from the first block hit, then the block at the 12-block ray end. It records a
     * surface there and applies an effect to the entities standing on it.
     */
    private void executeMode2ShadowSurface(Player player, Level level, int skillLevel) {
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);
        double range = 12.0;
        Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(range));
        
        LivingEntity entityTarget = getRaycastTarget(player, range);
        BlockPos center;
        
        if (entityTarget != null) {
            center = BlockPos.m_274446_(entityTarget.m_20182_());
        } else {
            BlockHitResult hitResult = level.m_45547_(new ClipContext(eyePos, targetVec,
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
            if (hitResult.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
                center = hitResult.m_82425_().m_7494_();
            } else {
                center = BlockPos.m_274446_(targetVec);
            }
        }
        
        // With radius 2, the box spans x and z from centre - 2 to centre + 3, which is 5 blocks
        // across, and 2 blocks up from the centre's y.
        int radius = 2;
        // Example: level 1 gives 100 + 40 = 140 ticks.
        int duration = 100 + skillLevel * 40;
        
        ACTIVE_SURFACES.add(new ActiveSurface(center, radius, duration));
        
        AABB area = new AABB(
                center.m_123341_() - radius, center.m_123342_(), center.m_123343_() - radius,
                center.m_123341_() + radius + 1, center.m_123342_() + 2, center.m_123343_() + radius + 1
        );
        // The filter only requires the entity to be alive, so the caster is affected too if it
        // stands inside the area.
        List<LivingEntity> entities = level.m_6443_(LivingEntity.class, area,
                Entity::m_6084_);
        for (LivingEntity entity : entities) {
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 1, false, false));
        }
        
        player.m_5496_(SoundEvents.f_12556_, 0.5f, 2.0f);
        
        float impact = calculateActionImpact(2);
        int baseGain = Math.round(getBaseGain() * impact);
        int expReward = applyTitleBonus(baseGain, player);
        if (player instanceof ServerPlayer sp) {
            SkillInstance si = SpiderCapability.get(sp) != null
                    ? SpiderCapability.get(sp).getSkillInstance("shadow_magic") : null;
            if (si != null) si.addExperience(expReward, sp);
        }
        
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                "\u00a75Shadow Surface spreads beneath! (+ " + expReward + " EXP)"), true);
    }

    /**
     * Hits the target for dark damage, applies two effects and stores a mode-3 record with scale
     * 1.0.
     */
    private boolean executeMode3ShadowChange(Player player, Level level, int skillLevel, SkillInstance instance) {
        LivingEntity target = getRaycastTarget(player, 8.0);
        if (target == null) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                    "\u00a7cNo target found!"), true);
            return false;
        }
        
        PlayerSpiderData shadowData = SpiderCapability.get(player);
        int shadowMagic = shadowData != null ? shadowData.getMagic() : 0;
        // At level 4 the base damage is 40 + 20 = 60. A positive charged total from the instance
        // replaces it entirely, rather than adding to it.
        float baseDamage = 40 + skillLevel * 5;
        float chargedDamage = instance != null ? instance.getChargedTotalDamage() : 0.0f;
        float damage = chargedDamage > 0 ? chargedDamage : baseDamage;
        int duration = 60 + skillLevel * 30;
        
        target.m_6469_(DamageTypeRegistry.dark(player, null), damage);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 1, false, false));
        target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, duration, 0, false, false));
        
        AFFECTED_ENTITIES.put(target.m_20148_(),
                new AffectedEntity(target.m_20148_(), 3, duration, 1.0f, player.m_20148_(), 0));
        
        player.m_5496_(SoundEvents.f_215762_, 1.0f, 0.5f);
        
        float impact = calculateActionImpact(3);
        int baseGain = Math.round(getBaseGain() * impact);
        int expReward = applyTitleBonus(baseGain, player);
        if (player instanceof ServerPlayer sp) {
            SkillInstance si = SpiderCapability.get(sp) != null
                    ? SpiderCapability.get(sp).getSkillInstance("shadow_magic") : null;
            if (si != null) si.addExperience(expReward, sp);
        }
        
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                "\u00a75Shadow Change morphs " + target.m_7755_().getString() + "'s shadow! (+ " + expReward + " EXP)"), true);
        return true;
    }

    /**
     * Raises a 3-wide, 3-tall wall of shadow blocks in front of the hit point within 6 blocks, or
     * at the ray end on a miss. The wall runs sideways to the view direction.
     */
    private void executeMode4SolidShadow(Player player, Level level, int skillLevel) {
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);
        double range = 6.0;
        Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(range));
        
        BlockHitResult hitResult = level.m_45547_(new ClipContext(eyePos, targetVec,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        
        BlockPos centerPos;
        if (hitResult.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
            // On a hit, the wall's base is derived from the hit block and the side that was
            // struck.
            centerPos = hitResult.m_82425_().m_121945_(hitResult.m_82434_());
        } else {
            centerPos = BlockPos.m_274446_(targetVec);
        }
        
        if (level instanceof ServerLevel serverLevel) {
            int duration = 80 + skillLevel * 30;
            
            // Horizontal direction perpendicular to the look vector, along which the wall spreads
            double perpX = -lookVec.f_82481_;
            // Rotates the look vector's horizontal part by 90 degrees: (x, z) becomes (-z, x).
            // Example: looking along +x gives (0, 1), so the wall runs along z.
            double perpZ = lookVec.f_82479_;
            double perpLen = Math.sqrt(perpX * perpX + perpZ * perpZ);
            // Looking almost straight up or down leaves almost no horizontal component. The code
            // then falls back to the x axis instead of dividing by a near-zero length.
            if (perpLen > 0.001) {
                perpX /= perpLen;
                perpZ /= perpLen;
            } else {
                perpX = 1.0;
                perpZ = 0.0;
            }
            
            for (int w = -1; w <= 1; w++) {
                for (int y = 0; y < 3; y++) {
                    // Rounding the offsets puts a diagonal view on diagonal cells. Example: perp
                    // (-0.707, 0.707) gives offsets (-1, 1) for w = 1 and (1, -1) for w = -1.
                    int bx = centerPos.m_123341_() + (int) Math.round(w * perpX);
                    int bz = centerPos.m_123343_() + (int) Math.round(w * perpZ);
                    BlockPos placePos = new BlockPos(bx, centerPos.m_123342_() + y, bz);
                    // Positions that fail both state checks keep their existing block, so the wall
                    // can come out with gaps.
                    if (level.m_8055_(placePos).m_60795_() || level.m_8055_(placePos).m_247087_()) {
                        serverLevel.m_7731_(placePos, BlockRegistry.SHADOW_BLOCK.get().m_49966_(), 3);
                        // Schedules a tick for the shadow block after duration ticks. Removal then
                        // depends on the block's own tick handling.
                        serverLevel.m_186460_(placePos, BlockRegistry.SHADOW_BLOCK.get(), duration);
                    }
                }
            }
        }
        
        player.m_5496_(SoundEvents.f_11986_, 1.0f, 0.5f);
        
        float impact = calculateActionImpact(4);
        int baseGain = Math.round(getBaseGain() * impact);
        int expReward = applyTitleBonus(baseGain, player);
        if (player instanceof ServerPlayer sp) {
            SkillInstance si = SpiderCapability.get(sp) != null
                    ? SpiderCapability.get(sp).getSkillInstance("shadow_magic") : null;
            if (si != null) si.addExperience(expReward, sp);
        }
        
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                "\u00a75Solid Shadow manifests! (+ " + expReward + " EXP)"), true);
    }

    /**
     * Starts a pull or push. It stores a 15-tick stretch animation and a mode-5 record holding the
     * sub-mode, the slowness duration and the damage. Neither damage nor slowness is applied in
     * this method.
     */
    private boolean executeMode5ShadowManipulation(Player player, SkillInstance instance, Level level, int skillLevel) {
        LivingEntity target = getRaycastTarget(player, 10.0);
        if (target == null) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                    "\u00a7cNo target found!"), true);
            return false;
        }
        
        // Without an instance the sub-mode defaults to 0, which is treated as Pull.
        int subMode = instance != null ? instance.getSubModeIndex() : 0;
        
        PlayerSpiderData shadowData = SpiderCapability.get(player);
        int shadowMagic = shadowData != null ? shadowData.getMagic() : 0;
        // Example at level 8: 10 + 16 = 26 base damage, replaced by the charged total when that is
        // positive. The slowness duration is 60 + 160 = 220 ticks.
        float baseDamage = 10 + skillLevel * 2;
        float chargedDamage = instance != null ? instance.getChargedTotalDamage() : 0.0f;
        float damage = chargedDamage > 0 ? chargedDamage : baseDamage;
        int animDuration = 15;
        int slowDuration = 60 + skillLevel * 20;
        
        Vec3 casterFeet = player.m_20182_();
        Vec3 targetFeet = target.m_20182_();
        ACTIVE_STRETCHES.add(new ActiveStretch(casterFeet, targetFeet, subMode, animDuration));
        
        // The record's tick count is the 15-tick animation, not slowDuration, and it uses the
        // eight-argument constructor so damage is kept.
        AFFECTED_ENTITIES.put(target.m_20148_(),
                new AffectedEntity(target.m_20148_(), 5, animDuration, 1.0f, player.m_20148_(), subMode, slowDuration, damage));
        
        player.m_5496_(SoundEvents.f_11852_, 1.0f, 0.5f);
        
        float impact = calculateActionImpact(5);
        int baseGain = Math.round(getBaseGain() * impact);
        int expReward = applyTitleBonus(baseGain, player);
        if (player instanceof ServerPlayer sp) {
            SkillInstance si = SpiderCapability.get(sp) != null
                    ? SpiderCapability.get(sp).getSkillInstance("shadow_magic") : null;
            if (si != null) si.addExperience(expReward, sp);
        }
        
        // Any sub-mode other than 0 is reported as Push.
        String modeStr = subMode == 0 ? "Pull" : "Push";
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                "\u00a75Shadow " + modeStr + " affects " + target.m_7755_().getString() + "! (+ " + expReward + " EXP)"), true);
        return true;
    }

    /**
     * Freezes the target at once, then after 10 ticks drops it 2 blocks, opens a pool at its
     * former spot and starts a damage chain. The mode-6 record stores the per-hit damage in its
     * scaleFactor field.
     */
    private boolean executeMode6ShadowSink(Player player, Level level, int skillLevel) {
        LivingEntity target = getRaycastTarget(player, 8.0);
        if (target == null) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                    "\u00a7cNo target found!"), true);
            return false;
        }
        
        int duration = 60 + skillLevel * 20;
        
        PlayerSpiderData shadowData = SpiderCapability.get(player);
        int shadowMagic = shadowData != null ? shadowData.getMagic() : 0;
        // Example at level 10: each hit deals 2 + 5 = 7, and the duration is 60 + 200 = 260 ticks.
        float baseTickDamage = 2.0f + skillLevel * 0.5f;
        float tickDamage = baseTickDamage;
        
        // The strong 30-tick effect and the flag set on the next line hold the target during the
        // 10-tick delay. The delayed task clears the flag.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 255, false, false));
        target.m_20242_(true);
        
        AFFECTED_ENTITIES.put(target.m_20148_(),
                new AffectedEntity(target.m_20148_(), 6, duration, tickDamage, player.m_20148_(), 0));
        
        ShockwaveScheduler.schedule(target.m_20194_().m_129783_(),
                10,
                () -> {
                    // If the target dies during the delay, nothing further happens: no move, no
                    // pool and no damage. The flag also stays set.
                    if (target.m_6084_()) {
                        Vec3 sinkPos = target.m_20182_().m_82492_(0, 2.0, 0);
                        target.m_6021_(sinkPos.f_82479_, sinkPos.f_82480_, sinkPos.f_82481_);
                        target.m_20242_(false);
                        
                        // Adding 2 back to the lowered position places the pool where the target
                        // stood before sinking.
                        BlockPos poolPos = BlockPos.m_274446_(target.m_20182_().m_82520_(0, 2.0, 0));
                        ACTIVE_POOLS.add(new ActivePool(poolPos, target.m_20148_(), duration));
                        // A second sync, needed because the pool is added 10 ticks after the first
                        // sync from completeExecution.
                        syncToNearby(player);
                        
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, duration, 0, false, false));
                        // Subtracts the 10-tick delay so damage stops roughly when the original
                        // duration ends.
                        scheduleTickDamage(target, player, tickDamage, duration - 10);
                    }
                }
        );
        
        player.m_5496_(SoundEvents.f_215762_, 1.0f, 0.3f);
        
        float impact = calculateActionImpact(6);
        int baseGain = Math.round(getBaseGain() * impact);
        int expReward = applyTitleBonus(baseGain, player);
        if (player instanceof ServerPlayer sp) {
            SkillInstance si = SpiderCapability.get(sp) != null
                    ? SpiderCapability.get(sp).getSkillInstance("shadow_magic") : null;
            if (si != null) si.addExperience(expReward, sp);
        }
        
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                "\u00a75Shadow Sink traps " + target.m_7755_().getString() + "! (+ " + expReward + " EXP)"), true);
        return true;
    }
    
    /**
     * Deals damage every 20 ticks while the remaining budget is positive, the target lives and its
     * record exists. Example: a budget of 250 schedules at 250, 230, ..., 10, which is 13 hits; at
     * 7 damage each that totals 91.
     */
    private void scheduleTickDamage(LivingEntity target, Player caster, float damage, int remainingTicks) {
        if (remainingTicks <= 0 || !target.m_6084_()) return;
        ShockwaveScheduler.schedule(target.m_20194_().m_129783_(),
                20,
                () -> {
                    // Removing the target's entry from AFFECTED_ENTITIES ends the chain at the
                    // next step.
                    if (target.m_6084_() && AFFECTED_ENTITIES.containsKey(target.m_20148_())) {
                        target.m_6469_(DamageTypeRegistry.dark(caster, null), damage);
                        scheduleTickDamage(target, caster, damage, remainingTicks - 20);
                    }
                }
        );
    }

    /**
     * Returns the entity the player is aiming at within range, or null. An exact hit must be
     * nearer than the first block in the way. Failing that, the entity closest to the view
     * direction inside a narrow cone wins.
     */
    private LivingEntity getRaycastTarget(Player player, double range) {
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);
        Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(range));
        
        HitResult blockHit = player.m_9236_().m_45547_(new ClipContext(
                eyePos, targetVec, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player
        ));
        // Without a block hit, any entity hit along the ray counts. Block and entity distances are
        // both measured from the eye by the same method, so they compare directly.
        double blockDist = blockHit.m_6662_() != HitResult.Type.MISS
                ? eyePos.m_82557_(blockHit.m_82450_()) : Double.MAX_VALUE;
        
        // Candidates are gathered from the ray's bounding box grown by 1, so the cone fallback
        // below also only sees entities near the ray segment.
        AABB rayAABB = new AABB(eyePos, targetVec).m_82400_(1.0);
        List<LivingEntity> entities = player.m_9236_().m_6443_(LivingEntity.class, rayAABB,
                e -> e.m_6084_() && e != player);
        
        LivingEntity closest = null;
        double closestDist = blockDist;
        
        for (LivingEntity entity : entities) {
            // Growing each entity box by 0.3 makes thin or small targets easier to hit exactly.
            AABB entityBB = entity.m_20191_().m_82400_(0.3);
            Optional<Vec3> hit = entityBB.m_82371_(eyePos, targetVec);
            if (hit.isPresent()) {
                double dist = eyePos.m_82557_(hit.get());
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = entity;
                }
            }
        }
        
        if (closest == null) {
            // Fallback: requires a dot product above 0.9 between the normalised direction to the
            // entity's eye position and the look vector, keeping the best. This pass does not
            // compare against the block hit distance.
            double bestDot = 0.9;
            for (LivingEntity entity : entities) {
                Vec3 toEntity = entity.m_146892_().m_82546_(eyePos);
                double dist = toEntity.m_82553_();
                if (dist > range) continue;
                double dot = toEntity.m_82541_().m_82526_(lookVec);
                if (dot > bestDot) {
                    bestDot = dot;
                    closest = entity;
                }
            }
        }
        
        return closest;
    }

    /**
     * Sends a new packet to each server player whose distance from the caster, as given by
     * m_20270_, is under 64. On a client level it returns first, so the ServerPlayer cast is only
     * reached server-side.
     */
    private void syncToNearby(Player player) {
        if (player.m_9236_().m_5776_()) return;
        ShadowMagicSyncPacket packet = new ShadowMagicSyncPacket();
        ServerPlayer sp = (ServerPlayer) player;
        for (ServerPlayer nearby : sp.m_20194_().m_6846_().m_11314_()) {
            if (nearby.m_20270_(player) < 64.0) {
                NetworkManager.sendToPlayer(nearby, packet);
            }
        }
    }

    @Override
    public String getDescription() {
        return "Shadow magic skill with 6 modes. Requires Magic Power Operation and Magic Perception.";
    }

    @Override
    public List<String> getBehavior() {
        // Display text only. None of these lines is read by the mode methods, so formulas changed
        // elsewhere must be updated here by hand.
        return List.of(
                "Shadow magic skill with 6 modes",
                "  \u2022 Requires: Magic Power Operation + Magic Perception (or Detection)",
                "",
                "Mode 1 - Dark Shadow: Enlarge shadows in area",
                "  \u2022 MP Cost: (30 + level * 5)",
                "  \u2022 Casting time: 10 ticks",
                "  \u2022 Radius: 6 blocks",
                "  \u2022 Shadow scale: 3.0x to 6.0x (based on level)",
                "  \u2022 Applies Darkness + Slowness to all entities in area",
                "  \u2022 Duration: 60 + level * 30 ticks",
                "",
                "Mode 2 - Shadow Surface: 5x5x5 dark cube",
                "  \u2022 MP Cost: (40 + level * 8)",
                "  \u2022 Casting time: 15 ticks",
                "  \u2022 Entities inside get Slowness II",
                "  \u2022 Duration: 100 + level * 40 ticks",
                "  \u2022 Level required: 1",
                "",
                "Mode 3 - Shadow Change: Morph target's shadow",
                "  \u2022 MP Cost: (50 + level * 10)",
                "  \u2022 Casting time: 20 ticks",
                "  \u2022 Damage: (40 + level * 5) (Dark)",
                "  \u2022 Range: 8 blocks (raycast)",
                "  \u2022 Applies Slowness II + Darkness",
                "  \u2022 Duration: 60 + level * 30 ticks",
                "  \u2022 Level required: 3",
                "",
                "Mode 4 - Solid Shadow: 3x3 shadow wall",
                "  \u2022 MP Cost: (60 + level * 12)",
                "  \u2022 Casting time: 25 ticks",
                "  \u2022 Places 3 wide x 3 tall wall of shadow blocks",
                "  \u2022 Blocks decay after duration",
                "  \u2022 Duration: 80 + level * 30 ticks",
                "  \u2022 Level required: 5",
                "",
                "Mode 5 - Shadow Manipulation: Pull/Push target",
                "  \u2022 MP Cost: (70 + level * 15)",
                "  \u2022 Casting time: 20 ticks",
                "  \u2022 Damage: (10 + level * 2) (Dark)",
                "  \u2022 Range: 10 blocks (raycast)",
                "  \u2022 Sub-mode Pull: teleports target toward caster",
                "  \u2022 Sub-mode Push: teleports target away from caster",
                "  \u2022 Applies Slowness",
                "  \u2022 Visual: fast growing shadow animation (15 ticks)",
                "  \u2022 Level required: 7",
                "",
                "Mode 6 - Shadow Sink: Trap target underground",
                "  \u2022 MP Cost: (100 + level * 20)",
                "  \u2022 Casting time: 30 ticks",
                "  \u2022 Stops movement, then sinks target 2 blocks",
                "  \u2022 Tick damage: (2 + level * 0.5) (Dark) per second",
                "  \u2022 Applies Blindness",
                "  \u2022 Duration: 60 + level * 20 ticks",
                "  \u2022 Level required: 9",
                "",
                "Charge System (requires Magic Power Operation or Precise):",
                "  \u2022 Hold right-click with empty hands after casting to pour MP for bonus damage",
                "  \u2022 Tier 1: 1% Magic/sec, 10% Magic max cap",
                "  \u2022 Tier 2: Configurable rate, Level x 10% x Magic max cap",
                "  \u2022 Out of MP: charge stops and damage is finalized immediately",
                "",
                "Title Bonus: +10% EXP (Ruler of Wisdom)"
        );
    }
    
    @Override
    public boolean supportsCharging() { return true; }
    
    @Override
    public float getBaseDamageForCharge(SkillInstance instance, int modeIndex) {
        int skillLevel = instance != null ? instance.getLevel() : 1;
        return switch (modeIndex) {
            case 1 -> 0.0f;
            case 2 -> 0.0f;
            case 3 -> 40.0f + skillLevel * 5.0f;
            case 4 -> 0.0f;
            case 5 -> 10.0f + skillLevel * 2.0f;
            case 6 -> 0.0f;
            default -> 0.0f;
        };
    }
    
    @Override
    public int getBaseMpCostForCharge(SkillInstance instance, int modeIndex) {
        // The charge's MP basis is the same per-mode cost charged for the cast.
        return getMpCost(instance, modeIndex);
    }

    /**
     * Per-entity effect record. remainingTicks is the only mutable field, while maxTicks keeps the
     * starting value. The shorter constructors set slowDuration and damage to 0, so only mode 5
     * records carry them.
     */
    public static class AffectedEntity {
        public final UUID entityId;
        public final int mode;
        public int remainingTicks;
        public final int maxTicks;
        /**
         * Holds the shadow scale for mode 1, 1.0 for modes 3 and 5, and the per-hit damage for
         * mode 6.
         */
        public final float scaleFactor;
        public final UUID casterId;
        /**
         * Meaningful for mode 5 only, where 0 means Pull. The other modes pass 0.
         */
        public final int subMode;
        public final int slowDuration;
        public final float damage;
        
        public AffectedEntity(UUID entityId, int mode, int ticks, float scale, UUID casterId, int subMode) {
            this(entityId, mode, ticks, scale, casterId, subMode, 0, 0.0f);
        }
        
        public AffectedEntity(UUID entityId, int mode, int ticks, float scale, UUID casterId, int subMode, int slowDuration) {
            this(entityId, mode, ticks, scale, casterId, subMode, slowDuration, 0.0f);
        }
        
        public AffectedEntity(UUID entityId, int mode, int ticks, float scale, UUID casterId, int subMode, int slowDuration, float damage) {
            this.entityId = entityId;
            this.mode = mode;
            this.remainingTicks = ticks;
            this.maxTicks = ticks;
            this.scaleFactor = scale;
            this.casterId = casterId;
            this.subMode = subMode;
            this.slowDuration = slowDuration;
            this.damage = damage;
        }
    }
    
    /**
     * A mode-2 area given as a centre block and radius, with a countdown.
     */
    public static class ActiveSurface {
        public final BlockPos center;
        public final int radius;
        public int remainingTicks;
        
        public ActiveSurface(BlockPos center, int radius, int ticks) {
            this.center = center;
            this.radius = radius;
            this.remainingTicks = ticks;
        }
    }
    
    /**
     * A mode-5 animation between two positions captured at cast time. They do not follow the
     * entities afterwards.
     */
    public static class ActiveStretch {
        public final Vec3 casterPos;
        public final Vec3 targetPos;
        public final int subMode;
        public int remainingTicks;
        
        public ActiveStretch(Vec3 casterPos, Vec3 targetPos, int subMode, int ticks) {
            this.casterPos = casterPos;
            this.targetPos = targetPos;
            this.subMode = subMode;
            this.remainingTicks = ticks;
        }
    }
    
    /**
     * A mode-6 pool at the target's pre-sink block, linked to the target's UUID.
     */
    public static class ActivePool {
        public final BlockPos position;
        public final UUID targetId;
        public int remainingTicks;
        
        public ActivePool(BlockPos position, UUID targetId, int ticks) {
            this.position = position;
            this.targetId = targetId;
            this.remainingTicks = ticks;
        }
    }
}
