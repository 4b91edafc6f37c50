/*
 * Fires a piercing water projectile along the caster's look direction on the server, paid for with
 * water drawn through StomachStorageMenu unless the caster is in water or holding a water bucket.
 * completeExecution checks the cost, spawns a WaterBladeEntity with level-scaled damage and a
 * fixed lifetime, sets a fixed cooldown and grants experience. It then stores fresh impact data in
 * a per-thread slot. calculateImpact reads that slot, so it reflects the latest cast made on the
 * same thread.
 */
package com.aldeto.mod.tensura.skill.impl;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.tensura.client.gui.StomachStorageMenu;
import com.aldeto.mod.tensura.entity.WaterBladeEntity;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Water Blade Skill
 *
 * Active skill - shoots a blade of pressurized water from the player's stomach storage.
 * Pierces through all entities in a straight line and stops on solid blocks.
 * Each enemy is hit once.
 *
 * Damage: 5 + level * 3
 * Range: 100 blocks
 * Water Cost: 50 mB from stomach storage (FREE if submerged or holding bucket).
 * MP Cost: 0
 * Cooldown: 20 ticks (1 second)
 *
 * Level scaling:
 *   Lv1  -> 8 dmg  | Lv10 -> 35 dmg
 */
public class WaterBladeSkill extends Skill {

    public static final String SKILL_ID = "water_blade";

    private static final int WATER_COST = 50; // mB
    private static final int RANGE = 100; // blocks
    private static final int COOLDOWN_TICKS = 20; // 1 second

    // Current hit data for level bonus (on-kill bonus)
    private static class ImpactData {
        /**
         * impact defaults to 0 here, so a thread that has never cast gets 0 from calculateImpact;
         * killed adds the bonus only when it is true.
         */
        float impact = 0.0f;
        boolean killed = false;
    }

    /**
     * Each thread gets its own ImpactData for this skill object; withInitial builds a fresh
     * default instance on a thread's first read.
     */
    private final ThreadLocal<ImpactData> lastImpact = ThreadLocal.withInitial(ImpactData::new);

    public WaterBladeSkill() {
        super(
                SKILL_ID,
                "Water Blade",
                new ResourceLocation("kumo_tensura", "textures/gui/skills/water_blade.png"),
                SkillType.ACTIVE,
                false,
                "Active"
        );
    }

    /**
     * Both arguments are ignored, so the cooldown is 20 ticks at every level and mode.
     */
    @Override
    public int getCooldown(int modeIndex, int level) {
        return COOLDOWN_TICKS;
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        return 0; // No MP; the cost is water from the stomach.
    }

    @Override
    public int getBaseCost() { return 200; }

    @Override
    public float getBaseGain() { return 12.0f; }

    @Override
    public float getBaseExp() { return 80.0f; }

    @Override
    public float getGrowthRate() { return 1.5f; }

    @Override
    public float getDifficultyModifier() { return 1.3f; }

    @Override
    public float getTypeModifier() { return 1.1f; }

    @Override
    public int getMaxLevel() { return 10; }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Returns true without acting when the level flag is set; the cast proceeds only on a
        // ServerLevel with a non-null instance.
        if (player.m_9236_().f_46443_) return true;
        if (instance == null) return false;

        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return false;

        // Free cast when in water or holding a water bucket
        boolean holdingBucket = player.m_21205_().m_150930_(Items.f_42447_)
                || player.m_21206_().m_150930_(Items.f_42447_);
        boolean inWater = player.m_20069_();
        // Either condition waives the water cost; inWater is also reused later to choose the
        // feedback wording.
        boolean freeCast = inWater || holdingBucket;

        if (!freeCast) {
            // takeWaterFromStomach reports how much it took; anything short of 50 mB cancels the
            // cast before the blade spawns, the cooldown is set or experience is granted.
            int taken = StomachStorageMenu.takeWaterFromStomach(player, WATER_COST);
            if (taken < WATER_COST) {
                player.m_5661_(Component.m_237113_(
                        "§9[Water Blade] §cNot enough water in stomach! (" + taken + "/" + WATER_COST + " mB)"
                ), true);
                return false;
            }
        }

        int level = instance.getLevel();
        // Flat damage of 5 plus 3 per level: level 1 gives 8 and level 10 gives 35.
        float damage = 5.0f + level * 3.0f;
        // RANGE is an int divided by a float, so this is float division: ceil(100 / 1.8) =
        // ceil(55.6). The entity receives this tick count rather than the range itself.
        int lifetimeTicks = (int) Math.ceil(RANGE / 1.8F); // 56 ticks
        Vec3 lookVec = player.m_20252_(1.0f);

        WaterBladeEntity blade = new WaterBladeEntity(serverLevel, player, damage, lookVec, lifetimeTicks);
        serverLevel.m_7967_(blade);

        // The cooldown is set here directly, always passing mode 1; getCooldown returns 20 either
        // way.
        int cd = getCooldown(1, level);
        instance.setCooldown(cd, cd, 1);

        if (freeCast) {
            player.m_5661_(Component.m_237113_(
                    "§9[Water Blade] §fWater Blade fired! §a(Free cast - " + (inWater ? "in water" : "holding water bucket") + ")"
            ), true);
        } else {
            player.m_5661_(Component.m_237113_(
                    "§9[Water Blade] §fWater Blade fired! §b" + String.format("%.1f", damage) + " §fdamage! (Cost: " + WATER_COST + " mB)"
            ), true);
        }

        // Grants 5 experience per level on each cast, e.g. 20 at level 4; free casts earn the same
        // amount.
        instance.addExperience(Math.round(5 * level), player);

        serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0f, 1.3f);

        // Reset impact data for next hit
        ImpactData impactData = new ImpactData();
        // A new ImpactData replaces the old one after every successful cast, so right after a cast
        // killed reads false and impact reads 1.0.
        impactData.impact = 1.0f; // base impact
        lastImpact.set(impactData);

        return true;
    }

    /**
     * Calculates impact bonus for this skill, when casted.
     * 1.0f - base, 1.5f - with on-kill bonus
     */
    public float calculateImpact() {
        ImpactData data = lastImpact.get();
        float impact = data.impact;
        // The kill bonus adds 0.5 capped at 2.0; from the post-cast value of 1.0 this yields 1.5.
        if (data.killed) {
            impact = Math.min(2.0f, impact + 0.5f);
        }
        return impact;
    }

    @Override
    public String getDescription() {
        return "A water-based skill that manifests a blade of pressurized water from the stomach storage, " +
                "shooting it forward as a deadly projectile that deals water damage.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Skill: Water Blade",
                "",
                "Summons a pressurized water crescent and shoots it forward in a straight line.",
                "It pierces through enemies (each is hit once) and stops on solid blocks.",
                "Range: 100 blocks",
                "",
                "Damage: 5 + level x 3 (flat, no magic scaling)",
                "  Lv1: 8 HP | Lv10: 35 HP",
                "",
                "Water Cost: 50 mB from stomach storage per use",
                "  • FREE if player is submerged in water",
                "  • FREE if player is holding a water bucket",
                "",
                "MP Cost: 0",
                "Cooldown: 20 ticks",
                "",
                "EXP: 5 x level per cast",
                "Max Level: 10"
        );
    }
}
