package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DarkWorldSkillData;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Dark magic skill with four modes: Dark Bullet, Dark Blade, Dark Cannon (hold to cast)
 * and Dark World.
 * <p>
 * Casting requires Magic Power Operation (or Precise Magic Power Operation) together with
 * Magic Power Perception (or Detection); Height of Occultism satisfies both.
 * Once the skill is at max level with full experience, the caster is granted
 * {@code black_magic} (see {@link #getEvolutionChain}).
 */
public class DarkMagicSkill extends Skill {

    public DarkMagicSkill() {
        super("dark_magic",
                "Dark Magic",
                new ResourceLocation("aldeto", "textures/gui/skills/dark_magic.png"),
                SkillType.ACTIVE,
                false,
                "Magic");
        addMode("Dark Bullet");
        addMode("Dark Blade");
        addMode("Dark Cannon");
        addMode("Dark World");
    }

    @Override
    public boolean execute(Player player, SkillInstance instance, int mode) {
        // Check if player has required skills
        var spiderData = SpiderCapability.get(player);
        if (spiderData == null) return false;
        
        boolean hasPrecisePowerOp = spiderData.getSkillInstance("precise_magic_power_operation") != null;
        boolean hasPowerOp = spiderData.getSkillInstance("magic_power_operation") != null;
        boolean hasOccultism = spiderData.hasSkill("height_of_occultism");
        boolean hasAdvancedPerception = spiderData.getSkillInstance("magic_power_perception") != null;
        boolean hasBasicPerception = spiderData.getSkillInstance("detection") != null;

        // Height of Occultism meets both requirements by itself. Otherwise the caster needs one
        // power-operation skill and one perception skill. For example, Precise Magic Power
        // Operation without Magic Power Perception or Detection fails.
        boolean canMagic  = (hasPrecisePowerOp || hasPowerOp || hasOccultism) && (hasAdvancedPerception || hasBasicPerception || hasOccultism);

        if (!canMagic) {
            player.m_5661_(Component.m_237113_("§cDark Magic requires Magic Power Operation and Magic Perception!"), true);
            return false;
        }

        // The charge only starts after the base cast succeeds, and only for a server-side player.
        boolean ok = super.execute(player, instance, mode);

        // Start magic charging after a successful cast
        if (ok && player instanceof ServerPlayer sp) {
            startMagicCharge(sp, instance, mode);
        }

        return ok;
    }

    @Override
    public boolean isModeUnlocked(int mode, int instanceLevel) {
        // Modes are numbered from 1. Any other mode number counts as unlocked at every level.
        return switch (mode) {
            case 1 -> instanceLevel >= 1; // Dark Bullet
            case 2 -> instanceLevel >= 3; // Dark Blade
            case 3 -> instanceLevel >= 5; // Dark Cannon
            case 4 -> instanceLevel >= 8; // Dark World
            default -> true;
        };
    }

    @Override
    public int getCastingTime(int mode, int instanceLevel) {
        return switch (mode) {
            case 1 -> 100;  // Dark Bullet
            case 2 -> 80;   // Dark Blade
            case 3 -> 200;  // Dark Cannon (hold)
            case 4 -> 300;  // Dark World
            default -> 0;   // No casting for other modes
        };
    }

    @Override
    public int getMpCost(SkillInstance instance, int mode) {
        // A null instance is priced as level 1. For example, Dark Bullet at level 5 costs 300 +
        // 200 = 500.
        int level = instance != null ? instance.getLevel() : 1;
        int baseMode = switch (mode) {
            case 1 -> 300 + (level * 40);   // Dark Bullet: 300 + 40/lvl
            case 2 -> 350 + (level * 35);   // Dark Blade: 350 + 35/lvl
            case 3 -> 500 + (level * 30);   // Dark Cannon: 500 + 30/lvl (per tick when held)
            case 4 -> 600 + (level * 40);   // Dark World: 600 + 40/lvl
            default -> 300;
        };
        // Every formula gives at least 300 for non-negative levels, so the floor of 5 only matters
        // for a negative level.
        return Math.max(5, baseMode);
    }

    @Override
    public int minCastingTime(SkillInstance instance, int mode, int castingTimeTicks, LivingEntity caster) {
        // This is fixed at 2 ticks, whatever the mode, caster or requested casting time.
        return 2; // Very fast minimum cast time (0.1 seconds)
    }

    @Override
    public int getCooldown(int mode, int instanceLevel) {
        return switch (mode) {
            case 1 -> 40;   // Dark Bullet: short cooldown
            case 2 -> 50;   // Dark Blade
            case 3 -> 80;   // Dark Cannon
            case 4 -> 100;  // Dark World
            default -> 40;
        };
    }

    @Override
    public boolean shouldClearActionBarOnCastComplete(int mode) {
        return false; // Keep casting info on action bar after cast
    }

    @Override
    public int getBaseCost() {
        // -1 means there is no single base cost; per-mode costs come from getMpCost.
        return -1; // Dynamic per-mode
    }

    @Override
    public float getBaseGain() {
        return 15f;
    }

    @Override
    public float getBaseExp() {
        return 120f;
    }

    @Override
    public float getGrowthRate() {
        return 1.6f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.35f;
    }

    @Override
    public float getTypeModifier() {
        return 1.3f;
    }

    public float calculateActionImpact(int mode) {
        // Higher modes grant more EXP
        // Dark Bullet (1) = 1.25x
        // Dark Blade (2) = 1.5x
        // Dark Cannon (3) = 1.75x
        // Dark World (4) = 2.0x
        float baseImpact = 1f + (mode * 0.25f);
        // Modes 1 to 4 give 1.25 to 2.0. The 3.0 cap only applies from mode 8 upward.
        return Math.min(baseImpact, 3f);
    }

    protected int applyTitleBonus(int baseExp, Player player) {
        var spiderData = SpiderCapability.get(player);
        if (spiderData == null) return baseExp;

        float multiplier = 1f;

        if (spiderData.hasTitle("Ruler of Wisdom")) {
            multiplier += 0.1f; // +10% EXP
        }

        // Rounding happens after the multiplier. Without the title the base value is returned
        // unchanged.
        return Math.round(baseExp * multiplier);
    }

    @Override
    public boolean isHoldToCast(int mode) {
        // Dark Cannon is hold-to-cast
        return mode == 3;
    }

    @Override
    public void onCastingTick(Player player, int instanceLevel, int mode) {
        // Grant Slowness while casting
        int effectLevel = Math.max(0, (mode - 1) / 2);
        player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.f_19597_, 5, effectLevel, false, false, false));
    }

    @Override
    public void onTick(Player player, int skillLevel, int mode) {
        // Check evolution
        if (!player.m_9236_().f_46443_) { // Server side only
            // This is checked on every tick, not just when experience changes. Evolution needs
            // both max level and experience at or above the required amount.
            SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
                SkillInstance darkMagic = spiderData.getSkillInstance("dark_magic");
                if (darkMagic != null && darkMagic.isMaxLevel() &&
                    darkMagic.getExperience() >= darkMagic.getRequiredExperience()) {
                    // Evolve to Black Magic
                    evolveToBlackMagic(player, spiderData, darkMagic);
                }
            });
        }
    }

    private void evolveToBlackMagic(Player player, PlayerSpiderData spiderData, SkillInstance darkMagic) {
        // Check if already has black magic
        if (spiderData.hasSkill("black_magic")) {
            return;
        }

        // Add black magic skill at level 1
        spiderData.addSkill("black_magic", 1);

        // Send notification
        if (player instanceof ServerPlayer sp) {
            // Fancy command bar notification
            Component divider = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

            Component titleLine = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);

            Component skillLine = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Dark Magic: LV. 10")
                            .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS UNLOCKED "))
                    .m_7220_(Component.m_237113_("[Black Magic: LV. 1]")
                            .m_130940_(ChatFormatting.GREEN));

            sp.m_213846_(divider);
            sp.m_213846_(titleLine);
            sp.m_213846_(skillLine);
            sp.m_213846_(divider);

            // This marks the data as changed after black_magic is added, so the new skill is saved
            // and synced.
            SpiderCapability.markDirty(sp);
        }
    }

    @Override
    public java.util.List<String> getEvolutionChain() {
        return java.util.List.of("black_magic");
    }

    @Override
    public void onHoldTick(Player player, int level, int mode) {
        // The cannon is driven only on the server and only in mode 3.
        if (player.m_9236_().f_46443_ || mode != 3) return; // Server side, mode 3 only

        // Get skill instance for MP cost calculation
        com.aldeto.mod.core.skill.SkillInstance inst = SpiderCapability.getSpiderData(player)
                .map(data -> data.getSkillInstance("dark_magic")).orElse(null);

        // With no dark_magic instance there is nothing to price or damage with. The beam is
        // cleared and the change is synced so other players stop seeing it.
        if (inst == null) {
            DarkWorldSkillData.stopCannon(player.m_20148_());
            syncToNearby(player);
            return;
        }

        // Consume MP per tick for Dark Cannon (500 + 30/lvl total / 20 ticks per second = per-tick cost)
        int totalMpCost = getMpCost(inst, mode);
        // For Dark Cannon, the cost from getMpCost is treated as a per-second total and spread
        // over 20 ticks.
        float mpCostPerTick = totalMpCost / 20.0f;

        // Check if player still has MP
        boolean[] hasMp = {true};
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // The int cast drops the fraction and Math.max keeps each tick at 1 MP or more. At
            // level 10, 800 / 20 = 40 MP per tick. If consumeMP returns false, the beam is stopped
            // below.
            if (!data.consumeMP((int) Math.max(1, mpCostPerTick))) {
                hasMp[0] = false;
            }
        });

        if (!hasMp[0]) {
            // Out of MP, stop the cannon
            player.m_5661_(Component.m_237113_("§cNot enough MP to maintain Dark Cannon!"), true);
            DarkWorldSkillData.stopCannon(player.m_20148_());
            syncToNearby(player);
            return;
        }

        Vec3 eyePos = player.m_146892_();
        Vec3 direction = player.m_20154_();

        // Calculate damage based on level (800 + 20/lvl per tick)
        int skillLevel = inst.getLevel();
        float baseDamage = 800 + skillLevel * 20;

        // Apply charging bonus if available
        float damage = inst.getChargedTotalDamage() > 0 ? inst.getChargedTotalDamage() : baseDamage;

        // This runs every tick with the current eye position and look direction, so the beam
        // follows the player's aim while held.
        DarkWorldSkillData.updateCannon(player.m_20148_(), eyePos, direction, damage);

        // Sync cannon to nearby players so others see it
        syncToNearby(player);

        // Gain EXP per tick
        if (inst != null) {
            inst.addExperience(1, player);
        }

        // Apply slowness while holding
        player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.f_19597_, 5, 0, false, false, false));
    }

    @Override
    public void onHoldEnd(Player player, int skillLevel, int mode) {
        if (player.m_9236_().f_46443_) return;
        if (mode == 3) {
            // Only mode 3 has a running beam that needs to be cleared when the hold ends.
            DarkWorldSkillData.stopCannon(player.m_20148_());
            syncToNearby(player);
        }
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int mode) {
        if (player == null || player.m_9236_().m_5776_()) return false;

        PlayerSpiderData spiderData = SpiderCapability.get(player);
        if (spiderData == null) return false;

        Level level = player.m_9236_();
        int skillLevel = instance != null ? instance.getLevel() : 1;

        // Dark Cannon (mode 3) handles its own resource consumption in onHoldTick
        // Other modes need resource consumption here
        if (mode != 3) {
            // If resources cannot be paid, this returns before any projectile, slash or field is
            // created. Mode 3 instead pays per tick in onHoldTick.
            if (!super.consumeResources(player, instance, mode)) return false;
        }

        switch (mode) {
            case 1 -> { // Dark Bullet - Spawns a projectile entity
                executeDarkBullet(player, level, skillLevel, instance);
                syncToNearby(player); // Sync to nearby players
                return true;
            }
            case 2 -> { // Dark Blade - Creates a cutting dark energy
                executeDarkBlade(player, level, skillLevel, instance);
                syncToNearby(player); // Sync to nearby players
                return true;
            }
            case 3 -> { // Dark Cannon - Starts continuous beam (cancellable)
                Vec3 eyePos = player.m_146892_();
                Vec3 direction = player.m_20154_();
                // At level 10 this is 800 + 200 = 1000.
                int baseDamage = 800 + skillLevel * 20;
                // The beam starts with the uncharged level damage (1000 at level 10). From the
                // next hold tick, onHoldTick swaps in the charged total if one exists.
                DarkWorldSkillData.startCannon(player.m_20148_(), eyePos, direction, 60, baseDamage);
                syncToNearby(player); // Sync to nearby players
                return true;
            }
            case 4 -> { // Dark World - Area effect
                executeDarkWorld(player, level, skillLevel, instance);
                syncToNearby(player); // Sync to nearby players
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private void executeDarkBullet(Player player, Level level, int skillLevel, SkillInstance instance) {
        // Calculate damage: 500 + 50 * skillLevel
        float baseDamage = 500 + skillLevel * 50;

        // Apply charged bonus
        float damage = instance != null && instance.getChargedTotalDamage() > 0
                ? instance.getChargedTotalDamage() : baseDamage;

        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);

        com.aldeto.mod.core.entity.others.DarkBulletEntity bullet =
            new com.aldeto.mod.core.entity.others.DarkBulletEntity(level, player, damage, 1.5f);
        // The position is set before the bullet is spawned, so it starts at the caster's eyes.
        bullet.m_146884_(eyePos);
        bullet.m_6686_(lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_, 1.5f, 0.0f);

        // The bullet is added to the world only after its position and motion are set.
        level.m_7967_(bullet);

        // Grant EXP
        int exp = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(1)), player);
        if (instance != null) {
            instance.addExperience(exp, player);
        }

        player.m_5661_(Component.m_237113_("§8Dark Bullet launched!"), true);
    }

    private void executeDarkBlade(Player player, Level level, int skillLevel, SkillInstance instance) {
        float baseDamage = 600 + skillLevel * 40;

        // Apply charged bonus
        float damage = instance != null && instance.getChargedTotalDamage() > 0
                ? instance.getChargedTotalDamage() : baseDamage;

        player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);

        com.aldeto.mod.core.entity.others.DarkSlashEntity slash =
            new com.aldeto.mod.core.entity.others.DarkSlashEntity(level, player, damage, lookVec);
        level.m_7967_(slash);

        int exp = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(2)), player);
        if (instance != null) {
            instance.addExperience(exp, player);
        }

        player.m_5661_(Component.m_237113_("§8Dark Blade slashes forward!"), true);
    }

    private void executeDarkWorld(Player player, Level level, int skillLevel, SkillInstance instance) {
        float baseDamage = 50 + skillLevel * 5;
        float damage = instance != null && instance.getChargedTotalDamage() > 0
                ? instance.getChargedTotalDamage() : baseDamage;
        int radius = 30;
        // At level 10 this is 200 + 200 = 400 ticks.
        int duration = 200 + skillLevel * 20;  // 10 + 1/lvl seconds

        DarkWorldSkillData.addField(
            player.m_20148_(),
            player.m_20185_(), player.m_20186_(), player.m_20189_(),
            radius, duration, damage,
            player.m_9236_().m_46472_()
        );

        int exp = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(4)), player);
        if (instance != null) {
            instance.addExperience(exp, player);
        }

        player.m_5661_(Component.m_237113_("§8Dark World expands around you!"), true);
    }

    /**
     * Sync Dark Magic state to all nearby players (within 64 blocks)
     * so they can see the effects (dark bullets, fields, cannon beams)
     */
    private void syncToNearby(Player player) {
        // The cast below assumes a ServerPlayer once the client case has returned.
        if (player.m_9236_().m_5776_()) return; // Client side

        com.aldeto.mod.network.DarkMagicSyncPacket packet = new com.aldeto.mod.network.DarkMagicSyncPacket();

        // Send to all nearby players that can see this player
        ServerPlayer sp = (ServerPlayer) player;
        for (ServerPlayer nearby : sp.m_20194_().m_6846_().m_11314_()) {
            // The distance check is strict, so a player exactly 64 blocks away gets nothing. The
            // caster is included if they appear in the list.
            if (nearby.m_9236_() == player.m_9236_() && nearby.m_20270_(player) < 64) { // Within 64 blocks
                com.aldeto.mod.network.NetworkManager.sendToPlayer(nearby, packet);
            }
        }
    }

    @Override
    public String getDescription() {
        return "Dark magic skill with 4 modes. " +
               "Requires Magic Power Operation and Magic Perception.";
    }

    @Override
    public java.util.List<String> getBehavior() {
        return java.util.List.of(
            "Dark magic skill with 4 modes",
            "  • Requires: Magic Power Operation (or Precise) + Magic Perception (or Detection)",
            "",
            "Mode 1 - Dark Bullet: Projectile of dark energy",
            "  • MP Cost: 300 + level * 40",
            "  • Casting time: 100 ticks (5s)",
            "  • Damage: 500 + level * 50 (Dark)",
            "  • Applies Darkness on hit",
            "",
            "Mode 2 - Dark Blade: Cutting slash",
            "  • MP Cost: 350 + level * 35",
            "  • Casting time: 80 ticks (4s)",
            "  • Damage: 600 + level * 40 (Cutting)",
            "",
            "Mode 3 - Dark Cannon: Beam of destruction (Hold to cast)",
            "  • MP Cost: (500 + level * 30) / 20 per tick",
            "  • Casting time: 200 ticks (10s)",
            "  • Damage: 800 + level * 20 per tick (Dark)",
            "  • Range: 60 blocks, 6 block radius",
            "  • Duration: up to 60 ticks (3s)",
            "",
            "Mode 4 - Dark World: Domain expansion",
            "  • MP Cost: 600 + level * 40",
            "  • Casting time: 300 ticks (15s)",
            "  • Damage: 50 + level * 5 per tick (Dark)",
            "  • Radius: 30 blocks",
            "  • Duration: 200 + level * 20 ticks",
            "  • Applies Darkness + Blindness + Slowness",
            "",
            "Charge System (requires Magic Power Operation or Precise):",
            "  • Hold right-click with empty hands after casting to pour MP for bonus damage",
            "  • Tier 1: 1% Magic/sec, 10% Magic max cap",
            "  • Tier 2: Configurable rate, Level x 10% x Magic max cap",
            "  • Out of MP: charge stops and damage is finalized immediately",
            "",
            "Title Bonus: +10% EXP (Ruler of Wisdom)"
        );
    }

    @Override
    public boolean supportsCharging() {
        return true;
    }

    @Override
    public float getBaseDamageForCharge(SkillInstance instance, int subSkillIndex) {
        int skillLevel = instance != null ? instance.getLevel() : 1;
        return switch (subSkillIndex) {
            case 1 -> 500 + skillLevel * 50;
            case 2 -> 600 + skillLevel * 40;
            case 3 -> 800 + skillLevel * 20;
            case 4 -> 50 + skillLevel * 5;
            // Unknown indices fall back to the Dark Bullet formula.
            default -> 500 + skillLevel * 50;
        };
    }

    @Override
    public int getBaseMpCostForCharge(SkillInstance instance, int subSkillIndex) {
        int skillLevel = instance != null ? instance.getLevel() : 1;
        return switch (subSkillIndex) {
            // Rounds the same way onHoldTick does: (500 + level * 30) / 20, cut to an int and
            // floored at 1. At level 1 that is 530 / 20 = 26.5, so 26 MP per tick.
            case 3 -> Math.max(1, (int) ((500 + skillLevel * 30) / 20.0f)); // per-tick cost
            // Non-hold modes charge the full one-time cast cost.
            default -> getMpCost(instance, subSkillIndex);
        };
    }
}
