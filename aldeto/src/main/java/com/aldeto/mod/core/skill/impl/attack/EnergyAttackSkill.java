/*
 * A hold-to-cast projectile skill. completeExecution starts channeling, halves movement speed and
 * records the start tick in a static per-player map. onHoldTick grows the charge, takes MP each
 * second and refreshes a charge bar. Releasing (onHoldEnd), reaching a full 100-tick charge or
 * running out of MP calls fireEnergyBall. That method removes the map entry, lifts the slow and
 * clears channeling, then for charges of 5 ticks or more spawns an EnergyBallEntity with damage
 * scaled by charge and Magic and sets a cooldown based on level. onTick separately swaps the skill
 * for energy_super_attack at max level, ending any charge first.
 */
package com.aldeto.mod.core.skill.impl.attack;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.entity.others.EnergyBallEntity;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Energy Attack - Hold-to-Cast Fernkampf Skill.
 *
 * Controls:
 * - Hold to charge the attack
 * - Release to fire a projectile
 * - During charging: player movement speed is greatly reduced
 *
 * Mechanics:
 * - Damage scales with charge level and Magic stat
 * - Damage bypasses resistance
 */
public class EnergyAttackSkill extends Skill {

    /** UUID for the movement speed reduction instance while charging. */
    private static final UUID CHARGE_SLOW_UUID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");

    /** AttributeModifier for slow movement while charging. */
    private static final AttributeModifier CHARGE_SLOW_MODIFIER = new AttributeModifier(
            CHARGE_SLOW_UUID,
            "energy_charge_slow",
            -0.50D,
            AttributeModifier.Operation.MULTIPLY_TOTAL

    );


    /** Tracks which ticks a charge started, keyed by player UUID. Server-side only. */
    private static final Map<UUID, Integer> CHARGE_START_TICKS = new HashMap<>();

    /** Maximum charge duration in ticks (5 seconds). */
    private static final int MAX_CHARGE = 100;

    public EnergyAttackSkill() {
        super(
                "energy_attack",
                "Energy Attack",
                new ResourceLocation("aldeto", "textures/gui/skills/energy_attack.png"),
                SkillType.ACTIVE,
                true,
                "Attack"
        );
    }

    @Override public int getBaseCost()           { return 250; }
    @Override public float getBaseGain()         { return 8f; }
    @Override public int getExpGain()            { return 0; }
    @Override public float getBaseExp()          { return 50f; }
    @Override public float getGrowthRate()       { return 1.5f; }
    @Override public float getDifficultyModifier() { return 1.0f; }
    @Override public float getTypeModifier()     { return 1.1f; }
    @Override public int getMaxLevel()           { return 10; }

    @Override public int getCooldown(int level) { return 100; }

    @Override public boolean isHoldToCast()        { return true; }
    @Override public boolean hasCustomActionBar()  { return true; }

    // =========================================================================
    // Start cast (first click)
    // - Here we set the CHANNELING state
    // =========================================================================

    @Override
    public boolean completeExecution(Player player, SkillInstance skillInstance, int actionIndex) {
        // Client calls return success without starting a charge; the channeling state, slow and
        // start tick are set only on the server.
        if (player.m_9236_().f_46443_) return true;

        // Set channeling state - this is the SINGLE SOURCE OF TRUTH
        skillInstance.startChanneling(actionIndex);

        // Apply slow effects
        applySlowModifier(player);
        // Record the tick when charging started
        CHARGE_START_TICKS.put(player.m_20148_(), player.f_19797_);

        // Toast shown while charging
        player.m_5661_(Component.m_237113_("§b[Energy] §fCharging..."), true);

        return true;
    }


    // =========================================================================
    // charging
    // =========================================================================

    @Override
    public void onHoldTick(Player player, int level, int actionIndex) {
        if (player.m_9236_().f_46443_) return;

        // With no recorded start tick, the current tick is used as the default, which gives a
        // charge of 0. The difference is capped at MAX_CHARGE, so the bar and the damage never go
        // past a 100-tick charge.
        int startTick = CHARGE_START_TICKS.getOrDefault(player.m_20148_(), player.f_19797_);
        int chargeTicks = Math.min(player.f_19797_ - startTick, MAX_CHARGE);

        // Fire automatically once the charge is full
        if (chargeTicks >= MAX_CHARGE) {
            // A full charge fires without waiting for release.
            fireEnergyBall(player, SpiderCapability.get(player), chargeTicks);
            return;
        }

        // --- mana cost every 20 ticks ---
        if (player.f_19797_ % 20 == 0) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) return;

            float magic = data.getMagic();

            // Each second the per-tick cost times 20 is charged as one sum. Level 1 with Magic 0
            // rounds 2.5 up to 3, so 60 MP per second; level 10 with Magic 100 gives 7 * 2 = 14,
            // so 280 per second.
            int costPerTick  = getMpCostPerTick(level, magic);
            int costPerSecond = costPerTick * 20;

            // If the sum cannot be paid, any MP left is set to zero and the ball fires with the
            // charge built so far. It still counts as cancelled when that charge is under 5 ticks.
            if (!data.consumeMP(costPerSecond)) {
                if (data.getMP() > 0) {
                    data.setMP(0);
                }
                // Fire automatically when out of mana
                fireEnergyBall(player, data, chargeTicks);
                return;
            }
        }

        // --- charge bar on action bar ---
        if (player.f_19797_ % 10 == 0 && player instanceof ServerPlayer sp) {
            // The bar refreshes every 10 ticks. A charge of 50 gives percent 0.5, so 10 of the 20
            // segments are filled, followed by the raw count 50/100.
            float percent = Math.min(1f, (float) chargeTicks / MAX_CHARGE);

            int barLen = 20;
            int filled = (int) (percent * barLen);

            StringBuilder bar = new StringBuilder("§b[");

            for (int i = 0; i < barLen; i++) {
                bar.append(i < filled ? "§a|" : "§7|");
            }

            bar.append("§b] §e")
                    .append(chargeTicks)
                    .append("§7/§e")
                    .append(MAX_CHARGE);

            sp.m_5661_(Component.m_237113_(bar.toString()), true);
        }
    }

    // =========================================================================
    // end
    // =========================================================================

    @Override
    public void onHoldEnd(Player player, int level, int actionIndex) {
        if (player.m_9236_().f_46443_) return;

        // The charge is computed the same way as in onHoldTick. A release with no recorded start
        // gives 0 ticks, which fireEnergyBall treats as a cancel.
        int startTick   = CHARGE_START_TICKS.getOrDefault(player.m_20148_(), player.f_19797_);
        int chargeTicks = Math.min(player.f_19797_ - startTick, MAX_CHARGE);

        PlayerSpiderData data = SpiderCapability.get(player);

        // data may be null here. fireEnergyBall then uses Magic 0 and level 1 and skips the
        // cooldown and the channeling cleanup, since skillInstance stays null.
        fireEnergyBall(player, data, chargeTicks);
    }


    private void fireEnergyBall(Player player, PlayerSpiderData data, int chargeTicks) {
        SkillInstance skillInstance = data != null ? data.getSkillInstance("energy_attack") : null;

        // The start tick is removed first, so every exit path, including the cancel below, leaves
        // no stale entry for this player.
        CHARGE_START_TICKS.remove(player.m_20148_());

        // Charges under 5 ticks only undo the slow and the channeling; no projectile is spawned
        // and no cooldown is set.
        if (chargeTicks < 5) {
            removeSlowModifier(player);
            if (skillInstance != null) skillInstance.clearChanneling();
            player.m_5661_(Component.m_237113_("§b[Energy] §fCancelled (too short)."), true);
            return;
        }

        float magicStat = data != null ? data.getMagic() : 0f;
        float baseDamage = 2.0f + chargeTicks * 0.15f;
        // Damage starts at 2, grows by 0.15 per tick of charge, then rises by the Magic
        // percentage. A full 100-tick charge gives 17, and with Magic 50 that becomes 17 * 1.5 =
        // 25.5.
        float finalDamage = baseDamage * (1.0f + magicStat / 100.0f);
        int lv = skillInstance != null ? skillInstance.getLevel() : 1;

        // Projectile speed grows with level
        double speed = 0.25 + (lv - 1) * 0.03888888888888889;
        // Lifetime limited so the projectile travels at most maxRange blocks
        int maxRange = 100; // max 100 blocks
        // The lifetime is the number of ticks needed to cover 100 blocks, capped at 400. At level
        // 1 the speed is 0.25, giving exactly 400; at level 10 the speed is 0.25 + 9 * 0.0389 =
        // 0.6, giving ceil(166.7) = 167.
        int dynamicLifetime = Math.min(400, (int) Math.ceil(maxRange / speed));

        Vec3 look = player.m_20154_();
        EnergyBallEntity ball = new EnergyBallEntity(player.m_9236_(), player, finalDamage, dynamicLifetime, false);
        // The ball starts just below the player's eye height and moves along the look direction,
        // scaled by speed.
        ball.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
        ball.m_20334_(look.f_82479_ * speed, look.f_82480_ * speed, look.f_82481_ * speed);
        player.m_9236_().m_7967_(ball);

        if (skillInstance != null) {
            // This level-scaled cooldown is set only after a real shot. Level 1 gives 94 ticks,
            // level 10 gives max(40, 40) = 40, and any higher level also stays at 40.
            int cd = getCooldownStatic(skillInstance.getLevel());
            skillInstance.setCooldown(cd, cd);
            skillInstance.clearChanneling();
        }

        removeSlowModifier(player);
        player.m_5661_(Component.m_237113_("§b[Energy] §fReleased! Damage: §e" + String.format("%.1f", finalDamage)), true);
    }

    // =========================================================================
    // Helper methods
    // =========================================================================

    public static void applySlowModifier(Player player) {
        AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
        // The shared modifier multiplies total movement speed by 0.5. The presence check keeps it
        // from being added a second time if it is already applied.
        if (speedAttr != null && !speedAttr.m_22109_(CHARGE_SLOW_MODIFIER)) {
            speedAttr.m_22118_(CHARGE_SLOW_MODIFIER);
        }
    }

    public static void removeSlowModifier(Player player) {
        AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
        // Removal goes by the fixed UUID and happens only when the modifier is present, so calling
        // it with no charge active does nothing.
        if (speedAttr != null && speedAttr.m_22109_(CHARGE_SLOW_MODIFIER)) {
            speedAttr.m_22120_(CHARGE_SLOW_UUID);
        }
    }

    public static int getMpCostPerTick(int level, float magic) {
        float base = 2.0f + level * 0.5f;
        float magicMultiplier = 1.0f + (magic / 100.0f);
        // The cost is never below 1 per tick, and Math.round rounds halves up.
        return Math.max(1, Math.round(base * magicMultiplier));
    }

    public static int getCooldownStatic(int level) {
        return Math.max(40, 100 - (level * 6));
    }

    // =========================================================================
    // Evolution
    // =========================================================================

    /** Evolves the skill once max level and enough EXP are reached. */
    @Override
    public void onTick(Player player, int level, int actionIndex) {
        // Client calls return at once; the evolution swap happens only on the server.
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance inst = data.getSkillInstance(this.getId());
        if (inst == null) return;

        // EVOLUTION CHECK
        if (inst.isMaxLevel() && inst.getExperience() >= inst.getRequiredExperience() && canEvolve()) {
            // Evolution is checked on every tick whether or not a charge is in progress, so the
            // swap must end any ongoing charge itself.
            evolveToEnergySuperAttack(player, data, inst);
        }
    }

    /** Entwickelt den Skill zu Energy Super-Attack. */
    private void evolveToEnergySuperAttack(Player player, PlayerSpiderData data, SkillInstance oldInst) {
        // 1. Lade-Vorgang sauber beenden
        CHARGE_START_TICKS.remove(player.m_20148_());
        // Ending the charge first keeps the start-tick entry, the halved speed and the channeling
        // state from outliving the skill they belong to.
        removeSlowModifier(player);
        oldInst.clearChanneling();

        // 2. Skill tauschen
        data.removeSkill(this.getId());
        // The replacement skill starts at level 1.
        data.addSkill("energy_super_attack", 1);

        data.getSkillInstance("energy_super_attack");

        if (player instanceof ServerPlayer serverPlayer) {
            // The capability removal, the chat announcement and the sync run only for a
            // ServerPlayer. The announced old level is fixed text, which matches getMaxLevel.
            PlayerEventHandler.removeSkillFromCapability(serverPlayer,this.getId());

            Component separator = Component.m_237113_("----------------------------------------").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Energy Attack: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Energy Super-Attack: LV. 1]").m_130940_(ChatFormatting.GREEN));

            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(title);
            serverPlayer.m_213846_(change);
            serverPlayer.m_213846_(separator);

            // Garantiert synchron zum Client schicken
            SpiderCapability.markDirty(serverPlayer);
        }
    }

    @Override public List<String> getEvolutionChain() { return List.of("energy_super_attack"); }

    public static void onPlayerLeave(UUID uuid) {
        // Drops the player's start tick, so a charge cut short by leaving does not stay in the
        // static map.
        CHARGE_START_TICKS.remove(uuid);
    }

    @Override
    public String getDescription() {
        return "The first step toward mastery of the ether — compress your accumulated magical energy into a sphere of pure force. The longer you hold, the more devastating the release. When fired, the bolt pierces through flesh and resistance alike, respecting nothing but the fundamental laws of physics and trajectory.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Active Skill: Charge-and-release energy attack (Hold-to-Cast)",
            "",
            "Effect: Fires a magic projectile that ignores resistance",
            "",
            "Mechanics:",
            "  Base damage: 2 + chargeTicks × 0.15",
            "  Magic scaling: damage × (1 + Magic/100)",
            "  Max charge: 100 ticks (5 seconds)",
            "  Cancel: release before 5 ticks",
            "",
            "MP Cost: (2 + Lv × 0.5) × (1 + Magic/100) per tick while charging",
            "  Scales with magic stat like damage",
            "",
            "Projectile Speed: 0.25 + Lv × 0.039 (5-12 blocks/s)",
            "Range: 100 blocks max",
            "",
            "Cooldown: 100 - Lv × 6 ticks (Lv1: 94, Lv10: 40)"
        );
    }


}
