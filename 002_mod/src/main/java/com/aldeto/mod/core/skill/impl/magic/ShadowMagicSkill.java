/*
 * Implements a six-mode shadow spell whose effects are recorded in four static collections shared
 * by every caster: AFFECTED_ENTITIES, ACTIVE_SURFACES, ACTIVE_STRETCHES and ACTIVE_POOLS. execute
 * first checks the prerequisite skills. completeExecution then runs on the server side: it finds a
 * target for modes 3, 5 and 6, charges resources, dispatches to one executeModeN method, and sends
 * a ShadowMagicSyncPacket to players within 64 blocks. Each mode method applies its effects,
 * records an entry with a tick countdown, and awards skill experience scaled by mode and title.
 * onTick adds Dark Magic at level 1 once this skill is at max level with full experience.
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

/**
 * Shadow Magic skill with 6 modes.
 * Requires both Magic Power Operation and Magic Perception skills.
 */
public class ShadowMagicSkill extends Skill {

	/**
	 * Keyed by the affected entity's UUID, so a new cast on the same entity replaces its earlier
	 * entry whatever mode it came from.
	 */
	public static final ConcurrentHashMap<UUID, AffectedEntity> AFFECTED_ENTITIES = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write lists let callers iterate while casts or delayed tasks add entries, such as
	 * the Shadow Sink task that appends to ACTIVE_POOLS.
	 */
	public static final List<ActiveSurface> ACTIVE_SURFACES = new CopyOnWriteArrayList<>();

	public ShadowMagicSkill() {
		super("shadow_magic", "Shadow Magic", new ResourceLocation("aldeto", "textures/gui/skills/shadow_magic.png"), SkillType.ACTIVE, false, "Magic");
		addMode("Dark Shadow");
		addMode("Shadow Surface");
		addMode("Shadow Change");
		addMode("Solid Shadow");
		// Attaches Pull and Push to mode 5, Shadow Manipulation, the fifth mode added.
		// executeMode5ShadowManipulation treats sub-mode 0 as Pull and any other index as Push.
		addSubMode(5, "Pull");
		addSubMode(5, "Push");
		addMode("Shadow Manipulation");
		addMode("Shadow Sink");
	}

	@Override
	public boolean execute(Player player, SkillInstance instance, int modeIndex) {
		// Check for Magic Power Operation and Magic Perception
		PlayerSpiderData data = SpiderCapability.get(player);
		if (data == null) return false;

		// Holding either skill instance, or the height_of_occultism skill, counts as operation.
		boolean hasOperation = data.getSkillInstance("magic_power_operation") != null
			|| data.getSkillInstance("precise_magic_power_operation") != null
			|| data.hasSkill("height_of_occultism"); // Height of Occultism grants both

		boolean hasPerception = data.getSkillInstance("magic_power_perception") != null
			|| data.getSkillInstance("detection") != null
			|| data.hasSkill("height_of_occultism"); // Height of Occultism grants both

		// Both checks must pass before super.execute is reached. A failed check returns false
		// without calling super.execute.
		if (!hasOperation || !hasPerception) {
			player.m_5661_(Component.m_237113_("§cShadow Magic requires active Magic Power Operation and Magic Perception!"), true);
			return false;
		}

		return super.execute(player, instance, modeIndex); // MP deduction handled by Skill.execute
	}

	@Override
	public boolean isModeUnlocked(int modeIndex, int level) {
		// Mode indices start at 1, so index 0 and any index above 6 fall to default and stay
		// unlocked. The strict comparisons mean, for example, that Solid Shadow needs level 6,
		// because 6 > 5 while 5 is not.
		return switch (modeIndex) {
			case 1 -> true; // Dark Shadow - always unlocked
			case 2 -> level > 1; // Shadow Surface - level 2+
			case 3 -> level > 3; // Shadow Change - level 4+
			case 4 -> level > 5; // Solid Shadow - level 6+
			case 5 -> level > 7; // Shadow Manipulation - level 8+
			case 6 -> level > 9; // Shadow Sink - level 10+
			default -> true;
		};
	}

	@Override
	public List<String> getEvolutionChain() {
		return List.of("dark_magic");
	}

	/**
	 * Runs every tick, so the evolution check repeats for as long as the conditions hold.
	 * evolveToDarkMagic's hasSkill guard keeps Dark Magic from being added more than once.
	 */
	@Override
	public void onTick(Player player, int level, int modeIndex) {
		// Check for auto-evolution to Dark Magic when maxed AND proficiency reached (level 10)
		if (!player.m_9236_().f_46443_) {
			// The ifPresent lambda casts the capability value to PlayerSpiderData, so it relies on
			// getSpiderData holding that type.
			SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
				PlayerSpiderData data = (PlayerSpiderData) spiderData;
				SkillInstance instance = data.getSkillInstance("shadow_magic");
				
				if (instance != null && instance.isMaxLevel()) {
					// Level 10: Proficiency reached
					if (instance.getExperience() >= instance.getRequiredExperience()) {
						evolveToDarkMagic(player, data, instance);
					}
				}
			});
		}
	}
	
	/**
	 * Evolve Shadow Magic to Dark Magic (level 1).
	 */
	private void evolveToDarkMagic(Player player, PlayerSpiderData data, SkillInstance instance) {
		// Check if Dark Magic is already present
		if (data.hasSkill("dark_magic")) {
			// Returning here makes repeated calls from onTick do nothing after the first
			// successful evolution, including the chat messages.
			return; // Already evolved
		}
		
		// Add Dark Magic at level 1
		data.addSkill("dark_magic", 1);
		
		// Send evolution message matching other skill evolution messages
		if (player instanceof ServerPlayer sp) {
			Component separator = Component.m_237113_("----------------------------------------")
				.m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
			Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
				.m_130940_(ChatFormatting.GREEN);
			Component change = Component.m_237113_("SKILL [")
				.m_7220_(Component.m_237113_("Shadow Magic: LV. 10").m_130940_(ChatFormatting.YELLOW))
				.m_7220_(Component.m_237113_("] HAS UNLOCKED "))
				.m_7220_(Component.m_237113_("[Dark Magic: LV. 1]").m_130940_(ChatFormatting.GREEN));
			
			// The same separator component is sent before and after the title and change lines,
			// framing them in chat.
			sp.m_213846_(separator);
			sp.m_213846_(title);
			sp.m_213846_(change);
			sp.m_213846_(separator);
			
			// Mark data dirty to sync
			SpiderCapability.markDirty(sp);
		}
	}

	@Override
	public boolean isSubModeUnlocked(int modeIndex, int subModeIndex, Player player) {
		return true; // All sub-modes are available
	}

	@Override
	public int getCastingTime(int modeIndex, int level) {
		return switch (modeIndex) {
			case 1 -> 10;  // Dark Shadow
			case 2 -> 15;  // Shadow Surface
			case 3 -> 20;  // Shadow Change
			case 4 -> 25;  // Solid Shadow
			case 5 -> 20;  // Shadow Manipulation
			case 6 -> 30;  // Shadow Sink
			default -> 0;
		};
	}

	@Override
	public int getMpCost(SkillInstance instance, int modeIndex) {
		// A null instance is priced as level 1.
		int skillLevel = (instance != null) ? instance.getLevel() : 1;
		// Cost grows linearly with level. For example, Solid Shadow at level 3 costs 60 + 3 * 12 =
		// 96, and Shadow Sink at level 10 costs 100 + 200 = 300.
		int baseModeCost = switch (modeIndex) {
			case 1 -> 30 + (skillLevel * 5);   // Dark Shadow
			case 2 -> 40 + (skillLevel * 8);   // Shadow Surface
			case 3 -> 50 + (skillLevel * 10);  // Shadow Change
			case 4 -> 60 + (skillLevel * 12);  // Solid Shadow
			case 5 -> 70 + (skillLevel * 15);  // Shadow Manipulation
			case 6 -> 100 + (skillLevel * 20); // Shadow Sink
			default -> 30;
		};
		// The floor of 5 only matters if the computed cost drops below 5, which these formulas
		// reach only with a negative level.
		return Math.max(5, baseModeCost);
	}
	
	@Override
	public int getMpCost(SkillInstance instance, int modeIndex, Player player) {
		// With no player, or no spider data, the unscaled base cost is returned, so this overload
		// never fails on missing data.
		if (player == null) {
			return getMpCost(instance, modeIndex);
		}
		PlayerSpiderData data = SpiderCapability.get(player);
		if (data == null) {
			return getMpCost(instance, modeIndex);
		}
		// Scale the base cost by the player's Magic points
		int magicPoints = data.getMagic();
		int baseCost = getMpCost(instance, modeIndex);
		// The Magic stat is passed to getScaledMpCostT1 together with the unscaled mode cost, so
		// the level formula above remains the base that gets scaled.
		return getScaledMpCostT1(baseCost, magicPoints);
	}

	@Override
	public int getCooldown(int modeIndex, int level) {
		return switch (modeIndex) {
			case 1 -> 10;  // Dark Shadow
			case 2 -> 20;  // Shadow Surface
			case 3 -> 30;  // Shadow Change
			case 4 -> 40;  // Solid Shadow
			case 5 -> 50;  // Shadow Manipulation
			case 6 -> 60;  // Shadow Sink
			default -> 20;
		};
	}


	@Override
	public int minCastingTime(SkillInstance instance, int modeIndex, int subModeIndex, LivingEntity caster) {
		// Returns 2 for every mode, sub-mode, instance and caster.
		return 2;
	}

	@Override
	public boolean shouldClearActionBarOnCastComplete(int modeIndex) {
		return false; // Keep action bar visible
	}

	/**
	 * ACTIVE_STRETCHES gets one entry per Shadow Manipulation cast, and ACTIVE_POOLS gets one per
	 * Shadow Sink cast that reaches its delayed step.
	 */
	public static final List<ActiveStretch> ACTIVE_STRETCHES = new CopyOnWriteArrayList<>();
	public static final List<ActivePool> ACTIVE_POOLS = new CopyOnWriteArrayList<>();

	@Override
	public int getBaseCost() { return 400; }

	@Override
	public float getBaseGain() { return 12.0f; }

	@Override
	public float getBaseExp() { return 100.0f; }

	@Override
	public float getGrowthRate() { return 1.55f; }

	@Override
	public float getDifficultyModifier() { return 1.3f; }

	@Override
	public float getTypeModifier() { return 1.25f; }

	/**
	 * Adds 0.25 per mode index. Mode 1 gives 1.25 and mode 6 gives 2.5, so the 3.0 cap only takes
	 * effect from index 8 upward.
	 */
	public float calculateActionImpact(int modeIndex) {
		// Impact Score per mode
		float impact = 1.0f + (modeIndex * 0.25f);
		return Math.min(impact, 3.0f);
	}

	
	/**
	 * Without spider data the base EXP is returned unchanged. Otherwise the Ruler of Wisdom title
	 * multiplies it by 1.1 and the result is rounded.
	 */
	protected int applyTitleBonus(int baseExp, Player player) {
		// Apply title bonuses: +10% EXP for "Ruler of Wisdom"
		PlayerSpiderData data = SpiderCapability.get(player);
		if (data == null) return baseExp;
		
		float bonus = 1.0f;
		if (data.hasTitle("Ruler of Wisdom")) {
			bonus += 0.10f;
		}
		// For example, Dark Shadow's base 12 * 1.25 = 15 becomes 16.5 with the title, which rounds
		// to 17. Shadow Sink's 12 * 2.5 = 30 becomes 33.
		return Math.round(baseExp * bonus);
	}

	@Override
	public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
		// The same m_5776_ check appears in syncToNearby. When it is true, nothing is charged or
		// cast and false is returned.
		if (player == null || player.m_9236_().m_5776_()) return false;

		PlayerSpiderData data = SpiderCapability.get(player);
		if (data == null) return false;

		Level level = player.m_9236_();
		// A null instance is treated as level 1, matching getMpCost.
		int skillLevel = (instance != null) ? instance.getLevel() : 1;

		// Validate target for targeted modes BEFORE consuming resources
		if (modeIndex == 3 || modeIndex == 5 || modeIndex == 6) {
			// Modes 3, 5, 6 require target selection
			double range = switch (modeIndex) {
				case 3 -> 8.0; // Shadow Change
				case 5 -> 10.0; // Shadow Manipulation
				case 6 -> 8.0; // Shadow Sink
				default -> 8.0;
			};
			
			// This lookup only decides whether to charge. Each targeted mode method casts its own
			// ray again, and picks its own target, after resources are taken.
			LivingEntity target = getRaycastTarget(player, range);
			if (target == null) {
				player.m_5661_(Component.m_237113_("§cNo target found!"), true);
				return false;
			}
		}

		// Deduct MP/MS and consume item (only after target validation)
		if (!super.consumeResources(player, instance, modeIndex)) {
			return false;
		}

		switch (modeIndex) {
			case 1 -> executeMode1DarkShadow(player, level, skillLevel);
			case 2 -> executeMode2ShadowSurface(player, level, skillLevel);
			// Modes 3, 5 and 6 return their own result and sync only on success. Modes 1, 2 and 4
			// have no failure path and fall through to the shared sync and the true return below.
			case 3 -> {
				boolean result = executeMode3ShadowChange(player, level, skillLevel);
				if (result) syncToNearby(player);
				return result;
			}
			case 4 -> executeMode4SolidShadow(player, level, skillLevel);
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
			// An unknown mode index returns false after resources have already been consumed, and
			// nothing is synced.
			default -> { return false; }
		}

		syncToNearby(player);
		return true;
	}

	/**
	 * Mode 1: Dark Shadow - Enlarge all shadows in area
	 */
	private void executeMode1DarkShadow(Player player, Level level, int skillLevel) {
		double radius = 6.0;
		// Scale rises by 0.3 per level, from 3.3 at level 1 to 6.0 at level 10. Duration goes from
		// 90 ticks at level 1 to 360 at level 10.
		float scaleFactor = 3.0f + (skillLevel * 0.3f); // 3.0x to 6.0x
		int duration = 60 + (skillLevel * 30);

		// Apply to nearby entities
		AABB box = player.m_20191_().m_82400_(radius);
		// The caster's bounding box is grown by 6 in every direction, so the area is a box rather
		// than a sphere. The filter excludes the caster and keeps only entities that pass m_6084_.
		List<LivingEntity> entities = level.m_6443_(LivingEntity.class, box, e -> e != player && e.m_6084_());

		for (LivingEntity entity : entities) {
			AFFECTED_ENTITIES.put(entity.m_20148_(), new AffectedEntity(entity.m_20148_(), 1, duration, scaleFactor, player.m_20148_(), 0));
			// Darkness + Slowness
			entity.m_7292_(new MobEffectInstance(MobEffects.f_216964_, duration, 0, false, false));
			entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 0, false, false));
		}

		// Also affect the caster
		AFFECTED_ENTITIES.put(player.m_20148_(), new AffectedEntity(player.m_20148_(), 1, duration, scaleFactor, player.m_20148_(), 0));

		player.m_5496_(SoundEvents.f_11897_, 1.0f, 0.5f);
		
		// Award EXP: Base * Action Impact
		int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(1)), player);
		if (player instanceof ServerPlayer sp) {
			// SpiderCapability.get is called twice here. A null from either call, or a missing
			// shadow_magic instance, skips the experience award, but the chat line below still
			// shows the amount.
			SkillInstance si = SpiderCapability.get(sp) != null ? SpiderCapability.get(sp).getSkillInstance("shadow_magic") : null;
			if (si != null) si.addExperience(expReward, sp);
		}

		player.m_5661_(Component.m_237113_("§5Dark Shadow emanates! Shadows grow larger. (+ " + expReward + " EXP)"), true);
	}

	/**
	 * Mode 2: Shadow Surface - dark area at target location
	 */
	private void executeMode2ShadowSurface(Player player, Level level, int skillLevel) {
		// Place at target (raycast) or in front of player
		Vec3 eyePos = player.m_20299_(1.0F);
		Vec3 lookVec = player.m_20252_(1.0F);
		double range = 12.0;
		Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(range));

		// Try to find entity first
		LivingEntity entityTarget = getRaycastTarget(player, range);
		// The center is chosen in priority order: an entity on the look ray, then the position
		// given by m_7494_ on the hit block, then the point 12 blocks ahead in open air.
		BlockPos center;
		if (entityTarget != null) {
			center = BlockPos.m_274446_(entityTarget.m_20182_());
		} else {
			// Find block
			BlockHitResult hitResult = level.m_45547_(new ClipContext(eyePos, targetVec, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
			if (hitResult.m_6662_() != HitResult.Type.MISS) {
				center = hitResult.m_82425_().m_7494_();
			} else {
				center = BlockPos.m_274446_(targetVec);
			}
		}

		// A radius of 2 around the center column gives x and z extents from center - 2 to center +
		// 3, which is 5 blocks each way. The slowed area below is only 2 blocks tall.
		int radius = 2; // 5 blocks across
		// For example, a level 3 cast lasts 100 + 120 = 220 ticks.
		int duration = 100 + (skillLevel * 40);

		// Store surface data for ticking
		ACTIVE_SURFACES.add(new ActiveSurface(center, radius, duration));

		// Slowness II to entities inside
		AABB area = new AABB(center.m_123341_() - radius, center.m_123342_(), center.m_123343_() - radius,
			center.m_123341_() + radius + 1, center.m_123342_() + 2, center.m_123343_() + radius + 1);
		List<LivingEntity> entities = level.m_6443_(LivingEntity.class, area, Entity::m_6084_);
		for (LivingEntity entity : entities) {
			entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 1, false, false));
		}

		player.m_5496_(SoundEvents.f_12556_, 0.5f, 2.0f);
		
		// Award EXP: Base * Action Impact
		int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(2)), player);
		if (player instanceof ServerPlayer sp) {
			SkillInstance si = SpiderCapability.get(sp) != null ? SpiderCapability.get(sp).getSkillInstance("shadow_magic") : null;
			if (si != null) si.addExperience(expReward, sp);
		}

		player.m_5661_(Component.m_237113_("§5Shadow Surface spreads beneath! (+ " + expReward + " EXP)"), true);
	}

	/**
	 * Mode 3: Shadow Change - Morph target's shadow into dark plane
	 */
	private boolean executeMode3ShadowChange(Player player, Level level, int skillLevel) {
		// This new raycast may pick a different entity than the one validated in
		// completeExecution, or none at all. In that case the method returns false after the cost
		// has already been paid.
		LivingEntity target = getRaycastTarget(player, 8.0);
		if (target == null) {
			player.m_5661_(Component.m_237113_("§cNo target found!"), true);
			return false;
		}

		// Get Magic attribute for scaling
		PlayerSpiderData shadowData = SpiderCapability.get(player);
		int shadowMagic = (shadowData != null) ? shadowData.getMagic() : 0;
		
		float baseDamage = 40 + (skillLevel * 5);
		// A Magic stat of 0 or less leaves base damage unscaled. For example, a level 4 cast deals
		// 40 + 20 = 60 before scaling.
		float damage = shadowMagic > 0 ? getScaledDamageT1(baseDamage, shadowMagic) : baseDamage;
		int duration = 60 + (skillLevel * 30);

		// Apply dark shadow effect: dark damage + slowness + darkness
		target.m_6469_(DamageTypeRegistry.dark(player, null), damage);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 1, false, false));
		target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, duration, 0, false, false));

		// Mark for client visual
		AFFECTED_ENTITIES.put(target.m_20148_(), new AffectedEntity(target.m_20148_(), 3, duration, 1.0f, player.m_20148_(), 0));

		player.m_5496_(SoundEvents.f_215762_, 1.0f, 0.5f);
		
		// Award EXP: Base * Action Impact
		int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(3)), player);
		if (player instanceof ServerPlayer sp) {
			SkillInstance si = SpiderCapability.get(sp) != null ? SpiderCapability.get(sp).getSkillInstance("shadow_magic") : null;
			if (si != null) si.addExperience(expReward, sp);
		}

		player.m_5661_(Component.m_237113_("§5Shadow Change morphs " + target.m_7755_().getString() + "'s shadow! (+ " + expReward + " EXP)"), true);
		return true;
	}

	/**
	 * Mode 4: Solid Shadow - Create 3x3 shadow wall
	 */
	private void executeMode4SolidShadow(Player player, Level level, int skillLevel) {
		// Place wall in front of player
		Vec3 eyePos = player.m_20299_(1.0F);
		Vec3 lookVec = player.m_20252_(1.0F);
		double range = 6.0;
		Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(range));

		BlockHitResult hitResult = level.m_45547_(new ClipContext(eyePos, targetVec, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
		BlockPos centerPos;
		if (hitResult.m_6662_() != HitResult.Type.MISS) {
			// On a hit, the wall centers on the block next to the struck block on the side that
			// was hit, so it stands in front of the surface rather than inside it.
			centerPos = hitResult.m_82425_().m_121945_(hitResult.m_82434_());
		} else {
			centerPos = BlockPos.m_274446_(targetVec);
		}

		// Create 3 wide x 3 tall wall
		int duration = 80 + (skillLevel * 30);

		if (level instanceof ServerLevel serverLevel) {
			// Get perpendicular direction for wall width
			double perpX = -lookVec.f_82481_;
			double perpZ = lookVec.f_82479_;
			double perpLen = Math.sqrt(perpX * perpX + perpZ * perpZ);
			// When looking almost straight up or down the horizontal part has near-zero length and
			// cannot be normalized, so the wall falls back to the x axis.
			if (perpLen > 0.001) {
				perpX /= perpLen;
				perpZ /= perpLen;
			} else {
				perpX = 1.0;
				perpZ = 0.0;
			}

			for (int w = -1; w <= 1; w++) { // 3 wide
				for (int y = 0; y < 3; y++) { // 3 tall
					// Offsets are rounded to whole blocks. Looking along a diagonal, the
					// perpendicular is about (0.707, 0.707), which rounds to 1 on both axes, so
					// the outer columns sit at the diagonal neighbours.
					int bx = centerPos.m_123341_() + (int)Math.round(w * perpX);
					int bz = centerPos.m_123343_() + (int)Math.round(w * perpZ);
					BlockPos placePos = new BlockPos(bx, centerPos.m_123342_() + y, bz);

					// Only place on passable blocks
					if (level.m_8055_(placePos).m_60795_() || level.m_8055_(placePos).m_247087_()) {
						serverLevel.m_7731_(placePos, BlockRegistry.SHADOW_BLOCK.get().m_49966_(), 3);
						// Each placed block also gets a block tick scheduled for duration ticks
						// later, at its own position. Blocks that were skipped get no tick.
						serverLevel.m_186460_(placePos, BlockRegistry.SHADOW_BLOCK.get(), duration);
					}
				}
			}
		}

		player.m_5496_(SoundEvents.f_11986_, 1.0f, 0.5f);
		
		// Award EXP: Base * Action Impact
		int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(4)), player);
		if (player instanceof ServerPlayer sp) {
			SkillInstance si = SpiderCapability.get(sp) != null ? SpiderCapability.get(sp).getSkillInstance("shadow_magic") : null;
			if (si != null) si.addExperience(expReward, sp);
		}

		player.m_5661_(Component.m_237113_("§5Solid Shadow manifests! (+ " + expReward + " EXP)"), true);
	}

	/**
	 * Mode 5: Shadow Manipulation - Pull or Push target
	 */
	private boolean executeMode5ShadowManipulation(Player player, SkillInstance instance, Level level, int skillLevel) {
		LivingEntity target = getRaycastTarget(player, 10.0);
		if (target == null) {
			player.m_5661_(Component.m_237113_("§cNo target found!"), true);
			return false;
		}

		// With a null instance the sub-mode is 0, which is Pull.
		int subMode = (instance != null) ? instance.getSubModeIndex() : 0;
		
		// Get Magic attribute for scaling
		PlayerSpiderData shadowData = SpiderCapability.get(player);
		int shadowMagic = (shadowData != null) ? shadowData.getMagic() : 0;
		
		// For example, a level 8 cast has base damage 10 + 16 = 26. No damage is dealt in this
		// method: the amount is only stored in the entry below.
		float baseDamage = 10 + (skillLevel * 2);
		float damage = shadowMagic > 0 ? getScaledDamageT1(baseDamage, shadowMagic) : baseDamage;
		// The tracked entry counts down only the 15-tick animation. The longer Slowness duration,
		// 60 + 20 per level, is carried separately in slowDuration.
		int animDuration = 15; // Fast animation
		int slowDuration = 60 + (skillLevel * 20);

		// Caster and target feet positions
		Vec3 casterPos = player.m_20182_();
		Vec3 targetPos = target.m_20182_();
		
		// Enhanced visual: track stretch for client animation
		ACTIVE_STRETCHES.add(new ActiveStretch(casterPos, targetPos, subMode, animDuration));

		// Track target with pending damage and slowness
		AFFECTED_ENTITIES.put(target.m_20148_(), new AffectedEntity(target.m_20148_(), 5, animDuration, 1.0f, player.m_20148_(), subMode, slowDuration, damage));

		player.m_5496_(SoundEvents.f_11852_, 1.0f, 0.5f);
		
		// Award EXP: Base * Action Impact
		int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(5)), player);
		if (player instanceof ServerPlayer sp) {
			SkillInstance si = SpiderCapability.get(sp) != null ? SpiderCapability.get(sp).getSkillInstance("shadow_magic") : null;
			if (si != null) si.addExperience(expReward, sp);
		}

		String modeStr = (subMode == 0) ? "Pull" : "Push";
		player.m_5661_(Component.m_237113_("§5Shadow " + modeStr + " affects " + target.m_7755_().getString() + "! (+ " + expReward + " EXP)"), true);
		return true;
	}

	/**
	 * Mode 6: Shadow Sink - Trap target underground
	 */
	private boolean executeMode6ShadowSink(Player player, Level level, int skillLevel) {
		LivingEntity target = getRaycastTarget(player, 8.0);
		if (target == null) {
			player.m_5661_(Component.m_237113_("§cNo target found!"), true);
			return false;
		}

		// For example, at level 2 this is 100 ticks and the base tick damage is 2 + 1 = 3.
		int duration = 60 + (skillLevel * 20);
		// Get Magic attribute for scaling
		PlayerSpiderData shadowData = SpiderCapability.get(player);
		int shadowMagic = (shadowData != null) ? shadowData.getMagic() : 0;
		
		float baseTickDamage = 2.0f + (skillLevel * 0.5f);
		float tickDamage = shadowMagic > 0 ? getScaledDamageT1(baseTickDamage, shadowMagic) : baseTickDamage;

		// Stop movement for 1.5s first
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 255, false, false));
		target.m_20242_(true);

		// Mark for client visual (sinking)
		AFFECTED_ENTITIES.put(target.m_20148_(), new AffectedEntity(target.m_20148_(), 6, duration, tickDamage, player.m_20148_(), 0));

		// After 0.5 seconds, sink target 2 blocks and create shadow pool
		ShockwaveScheduler.schedule(target.m_20194_().m_129783_(), 10, () -> {
			if (target.m_6084_()) {
				Vec3 sinkPos = target.m_20182_().m_82492_(0.0, 2.0, 0.0);
				target.m_6021_(sinkPos.f_82479_, sinkPos.f_82480_, sinkPos.f_82481_);
				target.m_20242_(false);

				// Track shadow pool at the original surface position
				BlockPos poolPos = BlockPos.m_274446_(target.m_20182_().m_82520_(0.0, 2.0, 0.0));
				ACTIVE_POOLS.add(new ActivePool(poolPos, target.m_20148_(), duration));
				// Sync shadow state to nearby clients
				syncToNearby(player);

				// Apply blindness
				target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, duration, 0, false, false));

				// Schedule tick damage using delayed server method
				scheduleTickDamage(target, player, tickDamage, duration - 10);
			}
		});

		player.m_5496_(SoundEvents.f_215762_, 1.0f, 0.3f);
		
		// Award EXP: Base * Action Impact
		int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(6)), player);
		if (player instanceof ServerPlayer sp) {
			SkillInstance si = SpiderCapability.get(sp) != null ? SpiderCapability.get(sp).getSkillInstance("shadow_magic") : null;
			if (si != null) si.addExperience(expReward, sp);
		}

		player.m_5661_(Component.m_237113_("§5Shadow Sink traps " + target.m_7755_().getString() + "! (+ " + expReward + " EXP)"), true);
		return true;
	}

	/**
	 * Schedule tick damage for Shadow Sink using delayed tasks.
	 */
	private void scheduleTickDamage(LivingEntity target, Player caster, float damage, int remainingTicks) {
		// Each call schedules at most one hit, 20 ticks ahead, and the hit then schedules the next
		// with 20 fewer ticks. For example, with a budget of 90 hits land at budgets 90, 70, 50,
		// 30 and 10, and the call with -10 stops, giving five hits.
		if (remainingTicks <= 0 || !target.m_6084_()) return;

		ShockwaveScheduler.schedule(target.m_20194_().m_129783_(), 20, () -> {
			// The chain also stops once the target's UUID is no longer in AFFECTED_ENTITIES. Any
			// entry for that UUID keeps it going, not only a Shadow Sink entry.
			if (target.m_6084_() && AFFECTED_ENTITIES.containsKey(target.m_20148_())) {
				target.m_6469_(DamageTypeRegistry.dark(caster, null), damage);
				// Schedule next damage tick
				scheduleTickDamage(target, caster, damage, remainingTicks - 20);
			}
		});
	}

	/**
	 * Get entity in view via raycast.
	 */
	private LivingEntity getRaycastTarget(Player player, double range) {
		Vec3 eyePos = player.m_20299_(1.0F);
		Vec3 lookVec = player.m_20252_(1.0F);
		Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(range));

		// The first block on the ray sets a squared-distance ceiling, so entities behind a wall
		// cannot be picked by the exact-hit pass below.
		HitResult blockHit = player.m_9236_().m_45547_(
			new ClipContext(eyePos, targetVec, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
		// Squared distances
		double blockDist = blockHit.m_6662_() != HitResult.Type.MISS ?
			eyePos.m_82557_(blockHit.m_82450_()) : Double.MAX_VALUE;

		// Candidates come from the ray segment's box grown by 1, which keeps the per-entity checks
		// to entities near the ray.
		AABB rayAABB = new AABB(eyePos, targetVec).m_82400_(1.0);
		List<LivingEntity> entities = player.m_9236_().m_6443_(
			LivingEntity.class, rayAABB, e -> e.m_6084_() && e != player);

		LivingEntity closest = null;
		double closestDist = blockDist;

		for (LivingEntity entity : entities) {
			// Each candidate's box is grown by 0.3 before clipping, so a ray that narrowly misses
			// an entity still counts. The nearest hit closer than the block wins.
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

		// Fall back to the entity closest to the look direction
		if (closest == null) {
			// The fallback accepts entities whose eye position lies within about 25.8 degrees of
			// the look direction, since cos is above 0.9, and no farther than range. It picks the
			// most aligned one and does not check blocks.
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

	private void syncToNearby(Player player) {
		if (player.m_9236_().m_5776_()) return;
		ShadowMagicSyncPacket packet = new ShadowMagicSyncPacket();
		// The cast assumes that any player reaching this point past the m_5776_ check is a
		// ServerPlayer.
		ServerPlayer sp = (ServerPlayer) player;
		for (ServerPlayer nearby : sp.m_20194_().m_6846_().m_11314_()) {
			// m_20270_ is compared to 64, so only players closer than 64 blocks receive the
			// packet, the caster included.
			if (nearby.m_20270_(player) < 64.0) {
				// The same packet instance is sent to every nearby player. It is built with no
				// arguments, so nothing about this particular cast is passed in.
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
		return List.of(
				"Shadow magic skill with 6 modes",
				"  • Requires: Magic Power Operation + Magic Perception (or Detection)",
				"",
				"Mode 1 - Dark Shadow: Enlarge shadows in area",
				"  • MP Cost: (30 + level * 5) * Magic/300",
				"  • Casting time: 10 ticks",
				"  • Radius: 6 blocks",
				"  • Shadow scale: 3.0x to 6.0x (based on level)",
				"  • Applies Darkness + Slowness to all entities in area",
				"  • Duration: 60 + level * 30 ticks",
				"",
				"Mode 2 - Shadow Surface: 5x5x5 dark cube",
				"  • MP Cost: (40 + level * 8) * Magic/300",
				"  • Casting time: 15 ticks",
				"  • Entities inside get Slowness II",
				"  • Duration: 100 + level * 40 ticks",
				"  • Level required: 1",
				"",
				"Mode 3 - Shadow Change: Morph target's shadow",
				"  • MP Cost: (50 + level * 10) * Magic/300",
				"  • Casting time: 20 ticks",
				"  • Damage: (40 + level * 5) * Magic/300 (Dark)",
				"  • Range: 8 blocks (raycast)",
				"  • Applies Slowness II + Darkness",
				"  • Duration: 60 + level * 30 ticks",
				"  • Level required: 3",
				"",
				"Mode 4 - Solid Shadow: 3x3 shadow wall",
				"  • MP Cost: (60 + level * 12) * Magic/300",
				"  • Casting time: 25 ticks",
				"  • Places 3 wide x 3 tall wall of shadow blocks",
				"  • Blocks decay after duration",
				"  • Duration: 80 + level * 30 ticks",
				"  • Level required: 5",
				"",
				"Mode 5 - Shadow Manipulation: Pull/Push target",
				"  • MP Cost: (70 + level * 15) * Magic/300",
				"  • Casting time: 20 ticks",
				"  • Damage: (10 + level * 2) * Magic/300 (Dark)",
				"  • Range: 10 blocks (raycast)",
				"  • Sub-mode Pull: teleports target toward caster",
				"  • Sub-mode Push: teleports target away from caster",
				"  • Applies Slowness",
				"  • Visual: fast growing shadow animation (15 ticks)",
				"  • Level required: 7",
				"",
				"Mode 6 - Shadow Sink: Trap target underground",
				"  • MP Cost: (100 + level * 20) * Magic/300",
				"  • Casting time: 30 ticks",
				"  • Stops movement, then sinks target 2 blocks",
				"  • Tick damage: (2 + level * 0.5) * Magic/300 (Dark) per second",
				"  • Applies Blindness",
				"  • Duration: 60 + level * 20 ticks",
				"  • Level required: 9",
				"",
				"Title Bonus: +10% EXP (Ruler of Wisdom)"
		);
	}

	// --- Tracking classes ---

	public static class AffectedEntity {
		/**
		 * remainingTicks is the only mutable field. maxTicks keeps the starting value so a
		 * countdown can be compared against it.
		 */
		public final UUID entityId;
		public final int mode;
		public int remainingTicks;
		public final int maxTicks;
		public final float scaleFactor;
		public final UUID casterId;
		/**
		 * Holds the sub-mode index. Only Shadow Manipulation passes a nonzero value, and the other
		 * modes pass 0.
		 */
		public final int subMode; // 0=Pull, 1=Push
		public final int slowDuration;
		public final float damage;

		/**
		 * The shorter constructors chain to the full one, defaulting slowDuration and damage to 0.
		 */
		public AffectedEntity(UUID entityId, int mode, int ticks, float scale, UUID casterId, int subMode) {
			this(entityId, mode, ticks, scale, casterId, subMode, 0, 0f);
		}

		public AffectedEntity(UUID entityId, int mode, int ticks, float scale, UUID casterId, int subMode, int slowDuration) {
			this(entityId, mode, ticks, scale, casterId, subMode, slowDuration, 0f);
		}

		/**
		 * remainingTicks and maxTicks both start at the same ticks value.
		 */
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
	 * Stores the center block and radius from Shadow Surface with a countdown. Only remainingTicks
	 * can change after construction.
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
	 * Stores the caster and target feet positions captured at cast time, the Pull or Push
	 * sub-mode, and a countdown that starts at 15 ticks.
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
	 * Stores the original surface block above a sunk target, that target's UUID, and a countdown
	 * taken from the Shadow Sink duration.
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
