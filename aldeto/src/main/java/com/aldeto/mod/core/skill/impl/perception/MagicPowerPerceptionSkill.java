package com.aldeto.mod.core.skill.impl.perception;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Magic Power Perception skill - ACTIVE toggle.
 * When activated, player can look at creatures to see their current MP.
 * Constraint: Cannot be enabled while the Detection skill is active.
 *
 * Unlock: Starting spider type Orthocadinaht grants Magic Power Perception Lv.4
 */
public class MagicPowerPerceptionSkill extends Skill {

    public MagicPowerPerceptionSkill() {
        super("magic_power_perception", "Magic Power Perception",
                new ResourceLocation("aldeto", "textures/gui/skills/magic_power_perception.png"),
                SkillType.ACTIVE, false, "Perception");
    }

    /**
     * Always true. The Detection conflict is enforced in onToggle, not here.
     */
    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // Always allow toggling via player's skill list
        return true;
    }

    /**
     * When toggled, check mutual exclusion with Detection skill.
     * If Detection is active, this skill cannot be enabled.
     */
    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // Without spider data nothing runs, so the instance keeps whatever enabled state it
        // already had.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // Check if Detection is active
            SkillInstance detectionInstance = data.getSkillInstance("detection");
            // Only enabling is blocked. Turning the skill off always goes through, even while
            // Detection is on.
            if (active && detectionInstance != null && detectionInstance.isEnabled()) {
                // Cannot enable if Detection is active
                if (instance != null) {
                    instance.setEnabled(false);
                }
                // Only server players get the refusal message. On any other player the instance is
                // still forced off, but silently.
                if (player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.m_5661_(
                            Component.m_237113_("§cCannot enable Magic Power Perception while Detection is active!"),
                            true
                    );
                }
                // Returning here skips onPerceptionSkillToggled, so a refused enable is never
                // reported to the player data.
                return;
            }

            // Apply mutual exclusion and toggle
            data.onPerceptionSkillToggled(active);
            // The flag is set after onPerceptionSkillToggled, so that call still sees the state
            // from before this toggle.
            if (instance != null) {
                instance.setEnabled(active);
            }
        });
    }

    /**
     * Called when the skill key is pressed while this skill is active.
     * Performs a raycast to find a target and shows their current MP.
     */
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Returns true on this side as well, so the key press counts as handled everywhere.
        if (player.m_9236_().f_46443_) {
            return true; // Client side, actual logic handled on server
        }

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // Raycast to find target
            double range = 20.0; // 20 blocks range for magic perception
            // The reach is a fixed 20 blocks at every level. Only the perception limit scales with
            // level.
            LivingEntity target = getLookTarget(player, range);

            if (target != null) {
                // Get target's current MP
                int targetCurrentMp = getEntityCurrentMp(target);
                int playerMaxMp = data.getMaxMP();
                int level = instance.getLevel();

                // Perception limit: playerMaxMp × (1 + 0.9 × (level - 1))
                // Level 1: 1x MaxMP, Level 10: 9.1x MaxMP
                double perceptionLimit = playerMaxMp * (1.0 + 0.9 * (level - 1));

                // Compares an int MP against a double limit. At the starting Lv.4 with MaxMP 200
                // the limit is 200 × 3.7 = 740, so 740 is shown and 741 is hidden. Targets that
                // report 0 are always shown.
                if (targetCurrentMp <= perceptionLimit) {
                    player.m_5661_(
                            Component.m_237113_("§9Target MP: " + targetCurrentMp),
                            true // Overlay message
                    );
                } else {
                    player.m_5661_(
                            Component.m_237113_("§cTarget MP: ??? (Too High to Perceive)"),
                            true
                    );
                }

                // Grant EXP for scanning magical target
                float baseGain = this.getBaseGain();
                // The title must match this exact string. EXP is granted on every scan that finds
                // a target, including "Too High" results.
                if (data.hasTitle("Ruler of Sloth")) {
                    baseGain *= 1.1f;
                }
                float levelFactor = 1.0f / (1.0f + level * 0.1f);
                float expGain = 5.0f;
                // The result is truncated to int. Lv.4: 3 × (1/1.4) × 5 ≈ 10.7 → 10, or ≈ 11.8 →
                // 11 with the title. Lv.10: 3 × 0.5 × 5 = 7.5 → 7.
                instance.addExperience((int)(baseGain * levelFactor * expGain), player);
            } else {
                // A miss grants no EXP.
                player.m_5661_(
                        Component.m_237113_("§7No magical target perceived in range."),
                        true
                );
            }
        });

        // Returned on a miss too, so a scan that finds nothing still counts as an execution.
        return true;
    }

    /**
     * Raycast to find the entity the player is looking at.
     */
    private LivingEntity getLookTarget(Player player, double range) {
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 viewVec = player.m_20252_(1.0f);
        // The end point lies exactly range blocks from the eye along the view vector.
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));

        // The candidate box is the player's box stretched along the whole look path and then grown
        // by 1.0 on each side. Only LivingEntity instances that pass m_6084_() are accepted.
        EntityHitResult hitResult = ProjectileUtil.m_37304_(
                player.m_9236_(),
                player,
                eyePos,
                endPos,
                player.m_20191_().m_82369_(viewVec.m_82490_(range)).m_82400_(1.0),
                (e) -> e instanceof LivingEntity && e.m_6084_()
        );

        // The pattern match rejects both a null result and a hit that is not living.
        if (hitResult != null && hitResult.m_82443_() instanceof LivingEntity living) {
            return living;
        }
        return null;
    }

    /**
     * Get the current MP of an entity.
     */
    private int getEntityCurrentMp(LivingEntity entity) {
        // A player without spider data reports 0, as does any entity type not handled below.
        if (entity instanceof Player playerEntity) {
            return SpiderCapability.getSpiderData(playerEntity)
                    .map(data -> data.getMP())
                    .orElse(0);
        } else if (entity instanceof AldetoMob aldetoMob) {
            return aldetoMob.getCurrentMP();
        } else if (entity instanceof Villager villager) {
            // A villager without VillagerCapability data reports 0.
            return VillagerCapability.get(villager)
                    .map(villagerData -> villagerData.getMaxMP())
                    .orElse(0);
        }
        return 0;
    }

    /**
     * A fixed 20 ticks at every level. The getBehavior text states the same value.
     */
    @Override
    public int getCooldown(int level) { return 20; } // 1 second cooldown

    @Override
    public float getBaseGain() {
        return 3f;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    /** Scan is free — no MP cost per use. */
    @Override
    public int getMpCost() {
        return 0;
    }

    @Override
    public String getDescription() {
        return "The veil of arcane energy parts before your inner eye. By gazing upon a creature, "
                + "you divine the strength of its magical essence — the pools of power that flow within. "
                + "Even the lingering echoes of spent magic shimmer in the air like heat waves, "
                + "revealing recent sorcery to your discerning sight.";
    }

    @Override
    public float getBaseExp() {
        return 40.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.3f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.5f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    /**
     * Magic Power Perception is received from initial spider creation (Orthocadinaht).
     */
    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of("Naturally learned by evolving:", "Start as Spider (Orthocadinaht grants Lv. 4)");
    }

    @Override
    public List<String> getBehavior() {
        // These lines repeat the constants and formulas in completeExecution and the getters, and
        // must be edited along with them.
        return List.of(
                "Active Effect: Scan target to reveal MP via raycast",
                "  • Range: 20 blocks (raycast)",
                "  • MP Cost: 0 (free scan)",
                "  • Cooldown: 1 second (20 ticks)",
                "  • Perception limit: playerMaxMp × (1 + 0.9 × (level - 1))",
                "    → Lv1: 1× MaxMP, Lv10: 9.1× MaxMP",
                "",
                "EXP Sources: Per successful target scan",
                "  • baseGain = 3",
                "  • levelFactor = 1 / (1 + level × 0.1)",
                "  • EXP per scan = baseGain × levelFactor × 5",
                "  • Title Bonus: +10% EXP (Ruler of Sloth)",
                "",
                "Note: Cannot be enabled while Detection is active"
        );
    }
}
