package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Spatial Maneuvering Skill - Auto-evolves to Dimensional Maneuvering at LV.10
 * Allows walking on air as if it were solid ground, preventing falling while active
 *
 * Evolution Chain: Spatial Maneuvering -> Dimensional Maneuvering
 *
 * Base Cost: 100
 * Base Gain: 3.0 (granted each time SP is consumed, scaled down by level)
 * Base Exp: 50.0
 * Growth Rate: 1.4f
 */
public class SpatialManeuveringSkill extends Skill {

    /**
     * The id "spatial_maneuvering" is also hard-coded in onTick, evolve and the capability removal
     * in evolve. All of them must change together.
     */
    public SpatialManeuveringSkill() {
        super("spatial_maneuvering", "Spatial Maneuvering",
                new ResourceLocation("aldeto", "textures/gui/skills/spatial_maneuvering.png"),
                SkillType.ACTIVE, true, "Active");
    }


    @Override
    public int getMpCost() {
        return 0; // No MP cost
    }

    @Override
    public int getYellowSpCost() {
        return 0; // SP consumed over time while active, not on activation
    }

    @Override
    public int getCooldown(int level) {
        return 10; // Delay between toggle changes
    }

    @Override
    public int getCastingTime() {
        return 0; // Instant activation
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public float getBaseGain() {
        return 3.0f; // Exp granted each time SP is consumed
    }

    @Override
    public float getBaseExp() {
        return 50.0f;
    }

    @Override
    public int getMaxLevel() {
        return 10; // Evolution at LV.10
    }

    @Override
    public int getExpGain() {
        return 0; // No flat exp on completeExecution
    }

    @Override
    public float getGrowthRate() {
        return 1.4f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.0f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return false;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // The toggle runs only when f_46443_ is false. Otherwise the method returns false with no
        // state change and no message.
        if (player.m_9236_().f_46443_) {
            return false;
        }

        // A null instance is rejected before anything is flipped, so no message is shown either.
        if (instance == null) {
            return false;
        }

        // Toggle spatial maneuvering on/off
        boolean newEnabled = !instance.isEnabled();
        // Each successful call inverts the flag, so two calls in a row leave it where it started.
        instance.setEnabled(newEnabled);

        if (newEnabled) {
            player.m_5661_(
                    Component.m_237113_("\u00a7aSpatial Maneuvering: ON"),
                    true
            );
        } else {
            player.m_5661_(
                    Component.m_237113_("\u00a7cSpatial Maneuvering: OFF"),
                    true
            );
        }

        return true;
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Get the skill instance from player data
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // The instance is fetched by id rather than passed in. The level argument, not this
            // instance's own level, feeds the exp formula below.
            SkillInstance instance = data.getSkillInstance("spatial_maneuvering");
            if (instance == null || !instance.isEnabled()) {
                return;
            }

            // Check if at max level and ready to evolve
            if (!player.m_9236_().f_46443_ && instance.isMaxLevel() &&
                instance.getExperience() >= instance.getRequiredExperience() &&
                instance.canSkillEvolve()) {
                // Evolution needs all four checks: the f_46443_ guard, max level, experience at or
                // above the requirement, and canSkillEvolve. Returning here skips the gravity and
                // SP handling for this tick, because the old instance has just been removed.
                evolve(player, data, instance);
                return;
            }

            // Counteract gravity to make player walk on air
            Vec3 vel = player.m_20184_();
            // Only downward motion is cancelled. Upward speed is kept so jumping still rises, and
            // horizontal speed is left as it was.
            if (vel.f_82480_ < 0.0) {
                player.m_20334_(vel.f_82479_, 0.0, vel.f_82481_);
            }
            // Reset fall distance
            player.f_19789_ = 0.0f;

            // Deduct 1 SP Yellow per second (server-side only)
            if (!player.m_9236_().f_46443_ && player.m_9236_().m_46467_() % 20L == 0L) {
                // Charges run when m_46467_ is a multiple of 20, so they follow that counter, not
                // the moment of enabling. The first charge can come 0 to 19 ticks after turning
                // on. A failed charge disables the skill and grants no exp.
                if (!data.consumeSPYellow(1)) {
                    // No SP left, turn off skill
                    instance.setEnabled(false);
                    player.m_5661_(
                            Component.m_237113_("\u00a7cSpatial Maneuvering: OFF (No SP)"),
                            true
                    );
                } else {
                    // Advance exp when SP is consumed
                    float baseGain = getBaseGain();
                    // Exp per charge shrinks with level and is truncated. Level 1 gives 3/1.1 =
                    // 2.73 -> 2, level 5 gives 3/1.5 = 2, and level 10 gives 3/2 = 1.5 -> 1. It
                    // stays at least 1 up to level 20.
                    float levelFactor = 1.0f / (1.0f + level * 0.1f);
                    int passiveExp = (int) (baseGain * levelFactor);
                    instance.addExperience(passiveExp, player);
                }
            }
        });
    }

    /**
     * Evolves Spatial Maneuvering to Dimensional Maneuvering
     */
    private void evolve(Player player, PlayerSpiderData data, SkillInstance old) {
        // Disable the old skill
        old.setEnabled(false);

        // Remove the old skill
        data.removeSkill("spatial_maneuvering");

        // Grant the new evolved skill at level 1
        data.addSkill("dimensional_maneuvering", 1);

        // The evolved skill starts at level 1 and disabled, so the player has to toggle it on. A
        // null lookup is tolerated.
        SkillInstance newInstance = data.getSkillInstance("dimensional_maneuvering");
        if (newInstance != null) {
            newInstance.setEnabled(false);
        }

        // Server-side: update capability and notify the player
        if (player instanceof ServerPlayer serverPlayer) {
            // Capability removal and markDirty run only for a ServerPlayer. For any other player
            // only the data object changes.
            PlayerEventHandler.removeSkillFromCapability(serverPlayer, "spatial_maneuvering");

            // Send patch-note style evolution message
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN));
            // The levels in this text are literal. Keep them in step with getMaxLevel and with the
            // level passed to addSkill.
            serverPlayer.m_213846_(
                    Component.m_237113_("SKILL [")
                            .m_7220_(Component.m_237113_("Spatial Maneuvering: LV. 10")
                                    .m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                            .m_7220_(Component.m_237113_("[Dimensional Maneuvering: LV. 1]")
                                    .m_130940_(ChatFormatting.GREEN))
            );
            serverPlayer.m_213846_(separator);

            // Mark data for client sync
            SpiderCapability.markDirty(serverPlayer);
        }
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    @Override
    public String getDescription() {
        return "Lets you stand on air as if it were solid ground. Toggle by using the skill. Consumes SP while active.";
    }

    @Override
    public List<String> getBehavior() {
        List<String> lines = new ArrayList<>();
        lines.add("Active Skill: Spatial Maneuvering");
        lines.add("");
        lines.add("Effect: Air under your feet acts like solid ground");
        lines.add("  - Cannot fall while active");
        lines.add("  - Walk horizontally on air at current Y level");
        lines.add("  - Jump to move upward in the air");
        lines.add("  - NOT flight \u2014 cannot fly freely");
        lines.add("");
        lines.add("Cost: 1 Yellow SP per second");
        lines.add("Toggle: Use skill from skillset to activate/deactivate");
        lines.add("");
        lines.add("Evolution: Auto-evolves to Dimensional Maneuvering at LV.10 with 100% EXP");
        return lines;
    }

    @Override
    public List<String> getEvolutionChain() {
        // This id must match the one granted by addSkill in evolve.
        return List.of("dimensional_maneuvering");
    }
}
