/*
 * Implements a hold-to-cast skill that charges while the key is held and then launches one item
 * from the player's main hand. completeExecution starts channeling, halves movement speed and
 * records the start tick in a static map keyed by player UUID. onHoldTick drains MP once a second
 * and draws a charge bar, firing early when MP runs out. onHoldEnd fires with the charge gathered
 * so far. fireExpelProjectile derives speed and damage from level and charge, takes one item from
 * the hand and spawns it, then sets the cooldown and clears channeling and the slow. Map entries
 * are removed on fire, on cancel or through onPlayerLeave.
 */
package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.entity.others.ExpelProjectileEntity;
import com.aldeto.mod.core.entity.others.PoisonBallProjectile;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.ThrowableItemRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Expel Skill - Hold-to-Cast
 *
 * Hold to charge launch velocity. Release to launch the item in your
 * main hand as a projectile.
 *
 * - Throwable items (ThrowableItemRegistry): custom physics / factory
 * - Other items: ExpelProjectileEntity wrapping the item itself
 */
public class ExpelSkill extends Skill {

    /**
     * A fixed UUID lets the slow modifier be found and removed by id, and lets a second apply see
     * that it is already present.
     */
    private static final UUID CHARGE_SLOW_UUID =
            UUID.fromString("d4e5f6a7-b8c9-0123-4567-89abcdef0123");
    /**
     * MULTIPLY_TOTAL with -0.5 scales the final movement speed by 1 + (-0.5), so the player moves
     * at half speed while charging.
     */
    private static final AttributeModifier CHARGE_SLOW_MODIFIER = new AttributeModifier(
            CHARGE_SLOW_UUID, "expel_charge_slow", -0.5,
            AttributeModifier.Operation.MULTIPLY_TOTAL);

    /**
     * Holds the tick count at which each player began charging. It is static, so one map serves
     * every player using this skill object.
     */
    private static final Map<UUID, Integer> CHARGE_START_TICKS = new HashMap<>();
    /**
     * The charge cap in ticks, which is five seconds at 20 ticks per second. Elapsed charge is
     * clamped to this value before use.
     */
    private static final int MAX_CHARGE = 100;

    public ExpelSkill() {
        super("expel", "Expel",
                new ResourceLocation("aldeto", "textures/gui/skills/expel.png"),
                SkillType.ACTIVE, false, "Active");
    }

    // =====================================================================
    // Learning conditions
    // =====================================================================

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of("Derived from Throw:", "Reach LV. 10 with 100% EXP on Throw");
    }

    // =====================================================================
    // Stats
    // =====================================================================

    @Override public int   getBaseCost()           { return 100; }
    @Override public float getBaseGain()           { return 6.0f; }
    @Override public int   getExpGain()            { return 0; }
    @Override public float getBaseExp()            { return 45.0f; }
    @Override public float getGrowthRate()         { return 1.4f; }
    @Override public float getDifficultyModifier() { return 0.9f; }
    @Override public float getTypeModifier()       { return 1.0f; }
    @Override public int   getMaxLevel()           { return 10; }
    /**
     * Level 1 gives 56 ticks, level 5 gives 40 and level 10 gives 20. The floor of 20 is reached
     * exactly at the maximum level.
     */
    @Override public int   getCooldown(int level)  { return Math.max(20, 60 - (level * 4)); }
    @Override public int   getCastingTime()        { return 0; }

    // =====================================================================
    // Hold-to-cast
    // =====================================================================

    @Override public boolean isHoldToCast()      { return true; }
    @Override public boolean hasCustomActionBar() { return true; }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // On the client this reports success without doing anything, so all charge state exists
        // only on the server side.
        if (player.m_9236_().f_46443_) return true;

        ItemStack mainHand = player.m_21205_();
        // With an empty hand, no channeling, slow or start tick is recorded, and false is
        // returned.
        if (mainHand.m_41619_()) {
            player.m_5661_(
                    Component.m_237113_("§c[Expel] §fNo item in main hand!"), true);
            return false;
        }

        // The start tick is the player's own tick count, which onHoldTick and onHoldEnd subtract
        // from to measure charge.
        instance.startChanneling(modeIndex);
        applySlowModifier(player);
        CHARGE_START_TICKS.put(player.m_20148_(), player.f_19797_);

        player.m_5661_(
                Component.m_237113_("§a[Expel] §fCharging... Release to fire!"), true);
        return true;
    }

    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        ItemStack mainHand = player.m_21205_();
        // If the hand empties mid-charge, the charge is cancelled with no launch, cooldown or
        // experience.
        if (mainHand.m_41619_()) { cancelExpel(player); return; }

        // With no recorded start, the current tick is used, which yields zero charge. A 130-tick
        // hold counts as 100.
        int chargeStart = CHARGE_START_TICKS.getOrDefault(player.m_20148_(), player.f_19797_);
        int chargeTicks = Math.min(player.f_19797_ - chargeStart, MAX_CHARGE);

        // MP is drained once per second; running out fires immediately
        if (player.f_19797_ % 20 == 0) {
            // Per-second cost is the per-tick rate times 20. Level 1 gives 2 × 20 = 40 MP each
            // second, and level 10 gives 6 × 20 = 120.
            int mpPerSecond = getMpCostPerTick(level) * 20;
            PlayerSpiderData data = SpiderCapability.get(player);
            // Without player data, this tick returns before the charge bar is drawn.
            if (data == null) return;
            // When the payment fails, any remaining MP is set to zero and the item fires at the
            // current charge, ending the hold early.
            if (!data.consumeMP(mpPerSecond)) {
                if (data.getMP() > 0) data.setMP(0);
                fireExpelProjectile(player, data, chargeTicks);
                return;
            }
        }

        // The bar is redrawn every 10 ticks, and only for server players. For example, 55 charge
        // ticks gives 0.55, which fills 11 of the 20 segments.
        if (player.f_19797_ % 10 == 0 && player instanceof ServerPlayer sp) {
            float percent = Math.min(1.0f, (float) chargeTicks / MAX_CHARGE);
            int barLen = 20;
            int filled = (int)(percent * barLen);
            int mpPerSec = getMpCostPerTick(level) * 20;
            StringBuilder bar = new StringBuilder("§a[");
            for (int i = 0; i < barLen; i++) bar.append(i < filled ? "§e|" : "§7|");
            bar.append("§a] §e").append(chargeTicks).append("§7/§e").append(MAX_CHARGE)
                    .append(" §7| §b").append(mpPerSec).append(" §7MP/s");
            sp.m_5661_(Component.m_237113_(bar.toString()), true);
        }
    }

    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        int chargeStart = CHARGE_START_TICKS.getOrDefault(player.m_20148_(), player.f_19797_);
        int chargeTicks = Math.min(player.f_19797_ - chargeStart, MAX_CHARGE);
        PlayerSpiderData data = SpiderCapability.get(player);
        fireExpelProjectile(player, data, chargeTicks);
    }

    // =====================================================================
    // Fire mechanic
    // =====================================================================

    private void fireExpelProjectile(Player player, PlayerSpiderData data, int chargeTicks) {
        // The instance is null when data is null, because onHoldEnd passes data without a check.
        // The level then falls back to 1, and no cooldown, experience or channeling clear is
        // applied.
        SkillInstance instance = data != null ? data.getSkillInstance("expel") : null;
        // The start tick is removed first, so every exit from this method leaves no entry behind.
        CHARGE_START_TICKS.remove(player.m_20148_());

        ItemStack mainHand = player.m_21205_();
        // If the hand is empty at release, the slow and channeling are undone with no cooldown.
        if (mainHand.m_41619_()) {
            removeSlowModifier(player);
            if (instance != null) instance.clearChanneling();
            player.m_5661_(
                    Component.m_237113_("§c[Expel] §fNo item to expel!"), true);
            return;
        }

        int lv = instance != null ? instance.getLevel() : 1;
        // The base rises 0.12 per level, from 0.4 at level 1 to 1.48 at level 10. Charge scales it
        // by 1.0 to 1.6, so level 10 at full charge gives 1.48 × 1.6 = 2.368.
        double baseVelocity = 0.4 + (lv - 1) * 0.12;
        double chargeMultiplier = 1.0 + (Math.min(chargeTicks, MAX_CHARGE) / (double) MAX_CHARGE) * 0.6;
        double velocity = baseVelocity * chargeMultiplier;
        // The cast truncates toward zero. Speed 0.4 gives 6 ticks and speed 2.368 gives 35.
        int straightLineTicks = (int) (velocity * 15.0);
        // Level 1 with no charge deals 3 + 2 + 0.5 = 5.5. Level 10 at full charge deals 3 + 11.84
        // + 5 = 19.84.
        float damage = 3.0f + (float) (velocity * 5.0) + lv * 0.5f;

        Vec3 look = player.m_20154_();
        // The launched stack is a one-item copy, so the hand's stack can be shrunk or cleared
        // independently.
        ItemStack launchStack = mainHand.m_41777_();
        launchStack.m_41764_(1);
        // A stack of several items loses one. A single item is removed by writing the empty stack
        // into the selected inventory slot.
        if (mainHand.m_41613_() > 1) {
            mainHand.m_41774_(1);
        } else {
            player.m_150109_().m_6836_(player.m_150109_().f_35977_, ItemStack.f_41583_);
        }

        // For registry items, a stack-aware factory is preferred and receives the launch stack.
        // Otherwise the plain factory builds the entity from the level and player alone.
        if (ThrowableItemRegistry.isThrowable(launchStack.m_41720_())) {
            Entity entity;
            if (ThrowableItemRegistry.hasStackFactory(launchStack.m_41720_())) {
                entity = ThrowableItemRegistry.getStackFactory(launchStack.m_41720_())
                        .create(player.m_9236_(), player, launchStack);
            } else {
                entity = ThrowableItemRegistry.getFactory(launchStack.m_41720_())
                        .apply(player.m_9236_(), player);
            }
            // Only a Projectile result is positioned, given the player as owner, given velocity
            // and added to the world.
            if (entity instanceof Projectile projectile) {
                // The spawn point is the player's x and z, 0.1 below eye height.
                projectile.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
                projectile.m_5602_(player);
                // Velocity is in blocks per tick along the look vector. The message multiplies by
                // 20 for blocks per second, so 0.4 shows as 8.0.
                projectile.m_20334_(
                        look.f_82479_ * velocity, look.f_82480_ * velocity, look.f_82481_ * velocity);
                // Only poison balls receive the straight-line duration on this path.
                if (projectile instanceof PoisonBallProjectile pb)
                    pb.setStraightLineTicks(straightLineTicks);
                player.m_9236_().m_7967_(projectile);
            }
            player.m_5661_(Component.m_237113_(
                    "§a[Expel] §fFired! Speed: §e"
                            + String.format("%.1f", velocity * 20.0) + " §fb/s"), true);
            // Experience is granted only on this path, as round(6.0) = 6 per launch. Wrapped items
            // give none.
            if (instance != null) instance.addExperience(Math.round(getBaseGain()), player);

        } else {
            // Non-registry items travel inside a wrapper that carries the computed damage and
            // straight-line ticks.
            ExpelProjectileEntity projectile =
                    new ExpelProjectileEntity(player.m_9236_(), player, launchStack, damage, straightLineTicks);
            projectile.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
            projectile.m_20334_(
                    look.f_82479_ * velocity, look.f_82480_ * velocity, look.f_82481_ * velocity);
            player.m_9236_().m_7967_(projectile);
            player.m_5661_(Component.m_237113_(
                    "§a[Expel] §fFired! Dmg: §e"
                            + String.format("%.1f", damage) + " §fSpeed: §e"
                            + String.format("%.1f", velocity * 20.0) + " §fb/s"), true);
        }

        // The cooldown is written as both values. The slow is removed below whether or not an
        // instance exists.
        if (instance != null) {
            int cd = getCooldown(lv);
            instance.setCooldown(cd, cd);
            instance.clearChanneling();
        }
        removeSlowModifier(player);
    }

    /**
     * Cancelling fires nothing and sets no cooldown. It only clears the start tick, the slow and
     * channeling.
     */
    private void cancelExpel(Player player) {
        CHARGE_START_TICKS.remove(player.m_20148_());
        removeSlowModifier(player);
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data != null) {
            SkillInstance inst = data.getSkillInstance("expel");
            if (inst != null) inst.clearChanneling();
        }
        player.m_5661_(Component.m_237113_("§c[Expel] §fCancelled."), true);
    }

    // =====================================================================
    // Slow modifier helpers
    // =====================================================================

    public static void applySlowModifier(Player player) {
        AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
        // Checking for the modifier first makes a repeated apply do nothing. A missing speed
        // attribute is skipped.
        if (speedAttr != null && !speedAttr.m_22109_(CHARGE_SLOW_MODIFIER))
            speedAttr.m_22118_(CHARGE_SLOW_MODIFIER);
    }

    public static void removeSlowModifier(Player player) {
        AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
        // Removal happens by UUID only when the modifier is present, so calls after the first have
        // no effect.
        if (speedAttr != null && speedAttr.m_22109_(CHARGE_SLOW_MODIFIER))
            speedAttr.m_22120_(CHARGE_SLOW_UUID);
    }

    // =====================================================================
    // Exposed helpers
    // =====================================================================

    public static int getMpCostPerTick(int level) {
        // Level 1 gives 2, level 5 gives round(3.76) = 4, and level 10 gives round(5.96) = 6. The
        // max keeps the result at least 1 for levels below 1.
        return Math.max(1, Math.round(2 + (level - 1) * 0.44f));
    }

    /**
     * Drops a departing player's start tick so the static map does not keep entries for absent
     * players.
     */
    public static void onPlayerLeave(UUID uuid) {
        CHARGE_START_TICKS.remove(uuid);
    }

    // =====================================================================
    // Info
    // =====================================================================

    @Override
    public String getDescription() {
        return "The art of expulsion — convert inner energy into outward force "
                + "and launch whatever you hold toward distant foes. "
                + "Throwable items fly true to their nature; mundane objects become "
                + "blunt instruments, crashing into enemies before dropping their cargo "
                + "upon impact. Hold to gather more power, release to send your "
                + "offering across the battlefield.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Skill: Launch held item as projectile (Hold-to-Cast)",
                "",
                "Effect: Throws the item in your main hand as a projectile",
                "  - Throwable items use custom physics and behavior",
                "  - Other items deal impact damage and drop on hit",
                "",
                "Mechanics:",
                "  Base velocity: 0.4 + (Lv-1) × 0.12",
                "  Charge multiplier: 1.0 + (chargeTicks/100) × 0.6",
                "  Max velocity: 1.0 (Lv10, full charge)",
                "",
                "MP Cost: 2 + (Lv-1) × 0.44 per tick while charging",
                "  Lv1: ~2.0 MP/tick, Lv10: ~6.0 MP/tick",
                "",
                "Cooldown: 60 - Lv × 4 ticks (Lv1: 56, Lv10: 20)"
        );
    }
}
