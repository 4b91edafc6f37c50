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
 * Energy Attack Skill.
 *
 * Charge the player's Magic into an energy ball while the skill is held.
 * Releasing sends an EnergyBallEntity flying in the look direction.
 *
 * Damage scales with channel duration AND the player's Magic stat:
 * effective_damage = (base_damage + chargeTicks * 0.15) * (1 + magic / 100)
 *
 * MP is consumed every second while charging at a magic-scaled rate:
 * mpPerTick = (2 + level * 0.5) * (1 + magic/100)
 * When consumeMP fails, the ball is fired.
 *
 * While charging the player is slowed. Upon release a level-scaled cooldown is
 * applied.
 */
public class EnergyAttackSkill extends Skill {

	// Slow modifier applied while charging
	private static final UUID CHARGE_SLOW_UUID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
	/**
	 * MULTIPLY_TOTAL with -0.5 multiplies the attribute's final value by (1 - 0.5), halving it
	 * while charging. The fixed UUID lets removeSlowModifier find this exact modifier again.
	 */
	private static final AttributeModifier CHARGE_SLOW_MODIFIER = new AttributeModifier(
			CHARGE_SLOW_UUID, "energy_charge_slow", -0.5,
			AttributeModifier.Operation.MULTIPLY_TOTAL);

	// Track when each player started charging
	private static final Map<UUID, Integer> CHARGE_START_TICKS = new HashMap<>();

	/**
	 * Maximum counted charge in ticks (5 seconds).
	 */
	private static final int MAX_CHARGE = 100;

	public EnergyAttackSkill() {
		super(
				"energy_attack",
				"Energy Attack",
				new ResourceLocation("aldeto", "textures/gui/skills/energy_attack.png"),
				SkillType.ACTIVE,
				true,
				"Attack");
	}

	@Override
	public int getBaseCost() {
		return 250;
	}

	@Override
	public float getBaseGain() {
		return 8f;
	}

	@Override
	public int getExpGain() {
		return 0; // channeled - no instant exp
	}

	@Override
	public float getBaseExp() {
		return 50f;
	}

	@Override
	public float getGrowthRate() {
		return 1.5f;
	}

	@Override
	public float getDifficultyModifier() {
		return 1.0f;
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
	public int getCooldown(int level) {
		return 100;
	}

	@Override
	public int getCastingTime() {
		return 1;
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
	public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
		// Charging state and the start-tick map live on the server only. On the client this
		// reports success without starting anything.
		if (player.m_9236_().f_46443_)
			return true;

		// Start charging
		instance.startChanneling(modeIndex);
		// The slow and the recorded start tick are always cleared together, in fireEnergyBall and
		// evolveToEnergySuperAttack. A new charge overwrites the previous start tick.
		applySlowModifier(player);

		// Record the tick when charging started
		CHARGE_START_TICKS.put(player.m_20148_(), player.f_19797_);

		player.m_5661_(Component.m_237113_("§b[Energy] §fCharging..."), true);
		return true;
	}

	// =========================================================================
	// Hold-to-Cast lifecycle
	// =========================================================================

	/**
	 * Called every tick while the ability key is held.
	 * Consumes MP once per second and fires when MP runs out.
	 */
	@Override
	public void onHoldTick(Player player, int level, int modeIndex) {
		if (player.m_9236_().f_46443_)
			return;

		// With no recorded start, the default is the current tick, so chargeTicks is 0. That is
		// the case after an MP-exhausted shot already fired, and a release then takes the
		// under-5-tick cancel path.
		int chargeStart = CHARGE_START_TICKS.getOrDefault(player.m_20148_(), player.f_19797_);
		int chargeTicks = Math.min(player.f_19797_ - chargeStart, MAX_CHARGE);

		// A full charge fires at once, so holding past 100 ticks costs no further MP.
		if (chargeTicks >= MAX_CHARGE) {
			fireEnergyBall(player, SpiderCapability.get(player), chargeTicks);
			return;
		}

		// Consume MP every second (20 ticks)
		if (player.f_19797_ % 20 == 0) {
			PlayerSpiderData data = SpiderCapability.get(player);
			if (data == null)
				return;
			float magic = data.getMagic();
			// Twenty ticks' worth is charged in one lump. Lv.1 at Magic 0 costs 3 per tick, so 60
			// per second.
			int mpPerSecond = getMpCostPerTick(level, magic) * 20;
			// If consumeMP refuses the full cost, any remaining MP is zeroed and the shot fires
			// with the charge built so far.
			if (!data.consumeMP(mpPerSecond)) {
				// MP ran out mid-charge: drain any remainder, fire the shot
				if (data.getMP() > 0)
					data.setMP(0);
				fireEnergyBall(player, data, chargeTicks);
				return;
			}
		}

		// Show a simple charge-bar on the action bar (update every 10 ticks = 2 times
		// per second)
		if (player.f_19797_ % 10 == 0 && player instanceof ServerPlayer sp) {
			// With 50 charge ticks the fraction is 0.5, so 10 of the 20 segments are drawn green.
			float percent = Math.min(1.0f, (float) chargeTicks / MAX_CHARGE);
			int barLen = 20;
			int filled = (int) (percent * barLen);
			StringBuilder bar = new StringBuilder("§b[");
			for (int i = 0; i < barLen; i++)
				bar.append(i < filled ? "§a|" : "§7|");
			bar.append("§b] §e").append(chargeTicks).append("§7/§e").append(MAX_CHARGE);
			sp.m_5661_(Component.m_237113_(bar.toString()), true);
		}
	}

	/**
	 * Called when the player releases the ability key.
	 * Fires the energy ball with power scaled by channel duration.
	 */
	@Override
	public void onHoldEnd(Player player, int level, int modeIndex) {
		if (player.m_9236_().f_46443_)
			return;

		int chargeStart = CHARGE_START_TICKS.getOrDefault(player.m_20148_(), player.f_19797_);
		int chargeTicks = Math.min(player.f_19797_ - chargeStart, MAX_CHARGE);
		PlayerSpiderData data = SpiderCapability.get(player);
		// data may be null here. fireEnergyBall then uses Magic 0 and level 1 and sets no
		// cooldown.
		fireEnergyBall(player, data, chargeTicks);
	}

	/**
	 * Actually fire the energy ball.
	 */
	private void fireEnergyBall(Player player, PlayerSpiderData data, int chargeTicks) {
		// Retrieve the instance now so we can clear channeling / set cooldown
		SkillInstance instance = data != null ? data.getSkillInstance("energy_attack") : null;

		// The start tick is removed before the length check, so both cancel and fire end the
		// charge.
		CHARGE_START_TICKS.remove(player.m_20148_());

		// A release under 5 ticks sets no cooldown and gives back no MP already consumed.
		if (chargeTicks < 5) {
			// Barely charged - cancel
			removeSlowModifier(player);
			if (instance != null)
				instance.clearChanneling();
			player.m_5661_(Component.m_237113_("§b[Energy] §fCancelled (too short)."), true);
			return;
		}

		// Magic scaling
		float magic = data != null ? data.getMagic() : 0f;
		float baseDamage = 2.0f + chargeTicks * 0.15f;
		// At 100 ticks and Magic 50 this is (2 + 15) × 1.5 = 25.5. The shortest accepted charge, 5
		// ticks at Magic 0, gives 2.75.
		float damage = baseDamage * (1.0f + magic / 100.0f);

		// Projectile speed and lifetime: capped so max range is 100 blocks
		int lv = instance != null ? instance.getLevel() : 1;
		double speed = 0.25 + (lv - 1) * (0.35 / 9.0); // 0.25 → 0.60 blocks/tick
		// At Lv.1 the speed is 0.25, and 100 / 0.25 = 400 ticks. At Lv.10 the speed is 0.60 and
		// ceil(166.7) = 167 ticks, so the range stays about 100 blocks at both ends.
		int lifetime = Math.min(400, (int) Math.ceil(100.0 / speed)); // cap: 100 / speed ticks = 100 blocks

		Vec3 look = player.m_20154_();
		EnergyBallEntity ball = new EnergyBallEntity(player.m_9236_(), player, damage, lifetime, false);
		ball.m_6034_(
				player.m_20185_(),
				player.m_20188_() - 0.1,
				player.m_20189_());
		ball.m_20334_(look.f_82479_ * speed, look.f_82480_ * speed, look.f_82481_ * speed);
		player.m_9236_().m_7967_(ball);

		// Set remaining cooldown scaled by skill level
		if (instance != null) {
			int cd = getCooldownStatic(instance.getLevel());
			instance.setCooldown(cd, cd);
			instance.clearChanneling();
		}
		removeSlowModifier(player);
		player.m_5661_(Component.m_237113_("§b[Energy] §fReleased! Damage: §e" + String.format("%.1f", damage)), true);
	}

	// =========================================================================
	// Helpers
	// =========================================================================

	/** Apply slow modifier without needing a PlayerSpiderData reference. */
	public static void applySlowModifier(Player player) {
		AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
		// Checking first keeps the modifier from being added a second time when a new charge
		// starts while it is still applied.
		if (speedAttr != null && !speedAttr.m_22109_(CHARGE_SLOW_MODIFIER)) {
			speedAttr.m_22118_(CHARGE_SLOW_MODIFIER);
		}
	}

	@Override
	public java.util.List<String> getEvolutionChain() {
		return java.util.List.of("energy_super_attack");
	}

	/** Remove slow modifier without needing a PlayerSpiderData reference. */
	public static void removeSlowModifier(Player player) {
		AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
		if (speedAttr != null && speedAttr.m_22109_(CHARGE_SLOW_MODIFIER)) {
			speedAttr.m_22120_(CHARGE_SLOW_UUID);
		}
	}

	/** MP cost per channel tick scaled by skill level and player magic. */
	public static int getMpCostPerTick(int level, float magic) {
		// The result is rounded, then floored at 1. Lv.10 at Magic 50 gives 7 × 1.5 = 10.5, which
		// rounds to 11. Magic of -100 or lower would give 0 or less and is lifted to 1.
		return Math.max(1, Math.round((2f + level * 0.5f) * (1.0f + magic / 100.0f)));
	}

	/** Cooldown in ticks for the given skill level, never below 40. */
	public static int getCooldownStatic(int level) {
		// Lv.1 gives 94. Lv.10 is the first level to reach 40, and higher levels stay there.
		return Math.max(40, 100 - level * 6);
	}

	@Override
	public void onTick(Player player, int level, int modeIndex) {
		if (!player.m_9236_().f_46443_) {
			PlayerSpiderData data = SpiderCapability.get(player);
			if (data != null) {
				SkillInstance instance = data.getSkillInstance(getId());
				// This is checked every server tick, but evolution happens only at max level with
				// the required experience reached, and only if canEvolve allows it.
				if (instance != null && instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
					if (canEvolve()) {
						evolveToEnergySuperAttack(player, data, instance);
					}
				}
			}
		}
	}

	/**
	 * Evolve into Energy Super-Attack when Energy Attack reaches max level.
	 * Removes Energy Attack and adds Energy Super-Attack at level 1.
	 */
	private void evolveToEnergySuperAttack(Player player, PlayerSpiderData data, SkillInstance instance) {
		// Stop channeling/charging immediately
		CHARGE_START_TICKS.remove(player.m_20148_());
		// Charge state is torn down before the skill is removed, so no start tick or slow outlives
		// the skill that would clear it.
		removeSlowModifier(player);
		instance.clearChanneling();

		// Perform evolution
		data.removeSkill(getId());
		// The successor starts at level 1 and is then left disabled rather than taking over the
		// old skill's state.
		data.addSkill("energy_super_attack", 1);

		// Keep new skill INACTIVE
		SkillInstance newInstance = data.getSkillInstance("energy_super_attack");
		if (newInstance != null) {
			newInstance.setEnabled(false);
		}

		if (player instanceof ServerPlayer sp) {
			// Only a ServerPlayer gets the chat lines and markDirty; the skill swap above happens
			// for any Player.
			PlayerEventHandler.removeSkillFromCapability(sp, getId());

			Component separator = Component.m_237113_("----------------------------------------")
					.m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
			Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
					.m_130940_(ChatFormatting.GREEN);
			// The text hard-codes LV. 10, which matches getMaxLevel.
			Component change = Component.m_237113_("SKILL [")
					.m_7220_(Component.m_237113_("Energy Attack: LV. 10").m_130940_(ChatFormatting.YELLOW))
					.m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
					.m_7220_(Component.m_237113_("[Energy Super-Attack: LV. 1]").m_130940_(ChatFormatting.GREEN));

			sp.m_213846_(separator);
			sp.m_213846_(title);
			sp.m_213846_(change);
			sp.m_213846_(separator);

			com.aldeto.mod.core.evolution.SpiderCapability.markDirty(sp);
		}
	}

	public static void onPlayerLeave(UUID playerId) {
		// The map is static and shared by all players. Without this, an entry stays until a fire,
		// cancel or evolution removes it.
		CHARGE_START_TICKS.remove(playerId);
	}

	@Override
	public String getDescription() {
		return "The first step toward mastery of the ether — compress your accumulated magical energy into a " +
				"sphere of pure force. The longer you hold, the more devastating the release. " +
				"When fired, the bolt pierces through flesh and resistance alike, respecting nothing " +
				"but the fundamental laws of physics and trajectory.";
	}

	@Override
	public java.util.List<String> getBehavior() {
		return java.util.List.of(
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
				"Cooldown: 100 - Lv × 6 ticks (Lv1: 94, Lv10: 40)");
	}
}
