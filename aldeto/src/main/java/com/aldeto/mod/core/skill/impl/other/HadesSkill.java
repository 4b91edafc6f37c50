package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.DamageTypeRegistry;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

/**
 * Hades Skill - Manifests Hades (God of the Underworld), channeling ability.
 *
 * Effect: While using this ability, your target takes heresy damage every tick.
 * Range is the player entity reach × 2.
 *
 * Mechanics:
 * - No casting time (instant activation)
 * - Uses continuous channeling mechanic
 * - MP Cost: 20 per second while channeling
 * - Heresy Damage: 2 per tick (deals SHP only)
 * - Must keep looking at target to maintain attack
 * - Stops immediately when released or looking away
 * - Auto-deactivates when MP runs out
 *
 * Visual Effects:
 * - Soul fire aura appears around the user while channeling
 * - Hidden in first-person for the caster, visible in other views and to other players
 */
public class HadesSkill extends Skill {

    /**
     * Dealt once per onHoldTick call with a target, so 20 calls per second give 40 per second.
     */
    private static final float HERESY_DAMAGE = 2.0f;
    /**
     * Scales the entity reach attribute. Example: 3.0 gives a 6.0 block ray.
     */
    private static final double REACH_MULTIPLIER = 2.0;
    /**
     * Charged only on ticks where the tick counter is a multiple of 20.
     */
    private static final int MP_COST_PER_SECOND = 20;

    public HadesSkill() {
        super(
                "hades",
                "Hades",
                new ResourceLocation("aldeto", "textures/gui/skills/hades.png"),
                SkillType.ACTIVE,
                false,
                "Other"
        );
    }

    // ═══════════════════════════ Configuration ═══════════════════════════

    @Override
    public int getMaxLevel() {
        return 1;  // No leveling
    }

    @Override
    public int getBaseCost() {
        return -1;  // Cannot learn directly
    }

    @Override
    public int getMpCost() {
        // Zero because all MP is drawn in onHoldTick. A nonzero value here would charge twice.
        return 0;  // No instant MP cost (channeling costs MP per second via onHoldTick)
    }

    @Override
    public int getYellowSpCost() {
        return 0;  // Free
    }

    @Override
    public int getCastingTime() {
        return 0;  // Instant
    }

    @Override
    public boolean isHoldToCast() {
        return true;  // Hold-to-cast channeling ability
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return false;  // Use hotkey only
    }

    // ═══════════════════════════ Execution Logic ═══════════════════════════

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Reports success without starting channeling or sending the message.
        if (player.m_9236_().f_46443_) return true;
        if (instance == null) return false;

        // Start channeling
        instance.startChanneling(modeIndex);
        player.m_5661_(
                Component.m_237113_("§4[Hades] §cChanneling... Release to stop."),
                true
        );

        return true;
    }

    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        // Check MP and consume per second (every 20 ticks)
        var data = SpiderCapability.get(player);
        if (data == null) return;

        // Charging follows the shared tick counter, not the start of the hold. A hold that starts
        // just after a multiple of 20 runs up to 19 ticks before its first charge.
        if (player.f_19797_ % 20 == 0) {
            if (!data.consumeMP(MP_COST_PER_SECOND)) {
                // Out of MP - stop channeling
                var instance = data.getSkillInstance(getId());
                // Channeling is cleared only if the instance exists. The message and the skipped
                // damage apply either way.
                if (instance != null) instance.clearChanneling();
                player.m_5661_(
                        Component.m_237113_("§4[Hades] §cDeactivated (No MP)"),
                        true
                );
                return;
            }
        }

        // Deal Heresy damage to targeted entity
        LivingEntity target = findTarget(player);
        // MP is still charged on ticks with no target.
        if (target != null) {
            // Deal heresy damage (deals SHP only)
            DamageSource damageSource = DamageTypeRegistry.fromElement(DamageElement.HERESY, player, null);
            // fromElement may give null, in which case nothing is dealt this tick.
            if (damageSource != null) {
                target.m_6469_(damageSource, HERESY_DAMAGE);
            }
        }
    }

    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        // Stop channeling
        var data = SpiderCapability.get(player);
        if (data != null) {
            var instance = data.getSkillInstance(getId());
            if (instance != null) {
                instance.clearChanneling();
            }
        }

        // Sent on every release, even if channeling was already cleared for lack of MP.
        player.m_5661_(
                Component.m_237113_("§4[Hades] §7Deactivated."),
                true
        );
    }

    /**
     * Raycast to find the living entity the player is looking at.
     *
     * Returns null if no living entity is hit within range.
     *
     * Uses player entity reach attribute × 2.
     */
    private LivingEntity findTarget(Player player) {
        // Get player entity reach
        double reach = player.m_21133_(ForgeMod.ENTITY_REACH.get()) * REACH_MULTIPLIER;

        // Raycast for entities
        Vec3 eyePos = player.m_146892_();
        Vec3 viewVec = player.m_20252_(1.0f);
        // End point of the ray: the eye position plus the view vector scaled by reach.
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(reach));

        // Create search box for entities
        AABB searchBox = player.m_20191_()
                .m_82369_(viewVec.m_82490_(reach))
                .m_82400_(1.0);

        // Look for LivingEntity targets
        EntityHitResult hitResult = ProjectileUtil.m_37304_(
                player.m_9236_(),
                player,
                eyePos,
                endPos,
                searchBox,
                entity -> !entity.m_5833_() && entity.m_6087_() && entity != player
        );

        // Hits on entities that are not LivingEntity count as no target.
        if (hitResult != null && hitResult.m_82443_() instanceof LivingEntity target) {
            return target;
        }

        return null;  // Not looking at entity
    }

    // ═══════════════════════════ Description ═══════════════════════════

    @Override
    public String getDescription() {
        return "Manifests Hades";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Skill: Hades (Hold-to-Cast Channeling)",
                "",
                "Effect: While channeling, deals heresy damage to the",
                "  target you are looking at every tick.",
                "",
                "Mechanics:",
                "  - Heresy Damage: 2 per tick (deals SHP, not HP)",
                "  - Range: Player entity reach x 2",
                "  - Must keep looking at the target to deal damage",
                "  - Looking away stops damage immediately",
                "  - MP Cost: 20 per second while channeling",
                "  - Auto-deactivates when MP runs out",
                "",
                "Visual Effects:",
                "  - Soul fire aura appears around your body while channeling",
                "  - Aura is hidden in first-person view for the caster",
                "  - Visible to other players in all perspectives",
                "",
                "Cost: 20 MP per second"
        );
    }
}
