/*
 * Implements a two-mode active skill whose work is split between casting and ticking. On the
 * server, completeExecution sends mode index 1 to a toggle that flips the instance's enabled flag.
 * It sends mode index 2 to an instant raycast that cancels a target's casting through
 * DisperseMagicPacket. The toggle itself is free; onTick charges MP and yellow SP once per second
 * while the flag is on and switches it off when either runs short. isModeUnlocked keeps index 2
 * locked below level 10, and getMpCost and getCooldown report the same formulas the dispersal
 * charges.
 */
package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.DisperseMagicPacket;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Dragon Power - Multi-mode active skill.
 *
 * Mode 0 (index 1) - "Dragon Power": Toggle. When ON, drains MP + SP each second.
 *   Buffs all stats by 3000 + (level-1)*111. Auto-disables when MP or SP runs out.
 *   L1: +3,000  L2: +3,111  ...  L10: +4,000
 *   EXP gained each second MP is spent.
 *
 * Mode 1 (index 2, unlocked at level 10) - "Disperse Magic": Instant cast.
 *   Raycasts up to 40 blocks, cancels the target's current casting.
 *   Cooldown: max(30, 60 - level*3) ticks.
 */
public class DragonPowerSkill extends Skill {

    public static final String SKILL_ID = "dragon_power";
    /**
     * Maximum reach in blocks of the dispersal raycast; it is also squared to give the pick
     * distance limit.
     */
    private static final double DISPERSE_RANGE = 40.0;

    public DragonPowerSkill() {
        super(
                SKILL_ID,
                "Dragon Power",
                new ResourceLocation("aldeto", "textures/gui/skills/dragon_power.png"),
                SkillType.ACTIVE,
                false,
                "Active"
        );
        // The rest of the class refers to these two modes as index 1 and index 2.
        addMode("Dragon Power");
        addMode("Disperse Magic");
    }

    // =========================================================================
    // Mode gating
    // =========================================================================

    @Override
    public boolean isModeUnlocked(int modeIndex, int skillLevel, Player player) {
        // Index 1 is always available, index 2 needs level 10 or higher, and any other index,
        // including 0, is locked. The player argument is never read.
        return switch (modeIndex) {
            case 1 -> true;
            case 2 -> skillLevel >= 10;
            default -> false;
        };
    }

    @Override
    public boolean isModeUnlocked(int modeIndex, int skillLevel) {
        // Passes a null player, which the three-argument version never reads.
        return isModeUnlocked(modeIndex, skillLevel, null);
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    // =========================================================================
    // Completion
    // =========================================================================

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // On the client nothing runs and true is returned. On the server, missing data or a mode
        // index other than 1 or 2 reports failure.
        if (player.m_9236_().f_46443_) return true;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        return switch (modeIndex) {
            case 1 -> executeDragonPowerToggle(player, data);
            case 2 -> executeDisperseMagic(player, instance);
            default -> false;
        };
    }

    // =========================================================================
    // Mode 0: Dragon Power (toggle)
    // =========================================================================

    private boolean executeDragonPowerToggle(Player player, PlayerSpiderData data) {
        // The instance is looked up again from the data by SKILL_ID instead of taken from the
        // caller. If the player has no such skill, nothing toggles and false is returned.
        SkillInstance instance = data.getSkillInstance(SKILL_ID);
        if (instance == null) return false;
        boolean isActive = instance.isEnabled();
        // Only the flag changes here and nothing is charged when turning on. The first payment
        // comes from onTick at the next 20-tick boundary of the player's own tick count.
        instance.setEnabled(!isActive);
        if (!isActive) {
            player.m_5661_(
                    Component.m_237113_("\u00a76[Dragon Power] \u00a7aON"), true);
        } else {
            player.m_5661_(
                    Component.m_237113_("\u00a76[Dragon Power] \u00a77OFF"), true);
        }
        return true;
    }

    // =========================================================================
    // Mode 1: Disperse Magic (instant)
    // =========================================================================

    private boolean executeDisperseMagic(Player player, SkillInstance instance) {
        if (player.m_9236_().f_46443_) return true;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        SkillInstance inst = data.getSkillInstance(SKILL_ID);
        if (inst == null) return false;

        // Check cooldown
        if (inst.getCooldownTicks() > 0) return false;

        // MP cost
        int mpCost = 8 + inst.getLevel() * 2;
        // The cooldown is checked before charging, so a cast made during cooldown costs nothing.
        // MP is 8 + 2 × level, which is 10 at level 1 and 28 at level 10. If it cannot be paid, no
        // cooldown starts.
        if (!data.consumeMP(mpCost)) {
            player.m_5661_(
                    Component.m_237113_("\u00a76[Dragon Power] \u00a77Not enough MP!"), true);
            return false;
        }

        // Cooldown
        int cooldown = Math.max(30, 60 - inst.getLevel() * 3);
        // The cooldown starts, and the MP is already spent, before the raycast, so a cast that
        // finds no target still pays both. Level 1 gives max(30, 57) = 57 ticks; level 10 gives
        // max(30, 30) = 30, the floor.
        inst.startCooldown(cooldown, 1);

        // Raycast
        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20252_(1.0f);
        // The end point lies 40 blocks from the eyes along the view direction.
        Vec3 endPos = eyePos.m_82549_(lookVec.m_82490_(DISPERSE_RANGE));

        // The search box is the player's hitbox stretched 40 blocks along the look vector and
        // padded by one block. Only players and AldetoMob entities that are not spectators and
        // can be picked count as targets. The last argument is the squared reach.
        EntityHitResult hitResult = ProjectileUtil.m_37287_(
                player,
                eyePos,
                endPos,
                player.m_20191_().m_82369_(lookVec.m_82490_(DISPERSE_RANGE)).m_82400_(1.0),
                e -> (e instanceof Player || e instanceof AldetoMob)
                        && !e.m_5833_()
                        && e.m_6087_(),
                DISPERSE_RANGE * DISPERSE_RANGE);

        // A null result means no entity passed the filter within reach.
        if (hitResult != null && hitResult.m_6662_() == HitResult.Type.ENTITY) {
            if (player instanceof ServerPlayer sp) {
                // The dispersal is only sent for a ServerPlayer; for any other Player the target
                // is found but nothing is sent, and true is still returned.
                DisperseMagicPacket.disperse(sp, hitResult.m_82443_());
            }
            return true;
        }

        player.m_5661_(
                Component.m_237113_("\u00a76[Dragon Power] \u00a77No target found!"), true);
        // A miss still returns true, as its MP and cooldown have already been taken.
        return true;
    }

    // =========================================================================
    // Ticking and cost helpers
    // =========================================================================

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance(SKILL_ID);
        // Nothing happens while the toggle is off or the skill is missing, so upkeep is only drawn
        // while enabled.
        if (instance == null || !instance.isEnabled()) return;

        // Drain MP + SP every 1 second (20 ticks)
        if (player.f_19797_ % 20 == 0) {
            // Charges fall on multiples of 20 of the player's own tick counter. Both costs are 10
            // + 8 × level: 18 at level 1 and 90 at level 10.
            int mpCost = 10 + level * 8;
            int spCost = 10 + level * 8;

            // MP is taken first and SP second. If MP is short, SP is untouched; if SP is short,
            // that second's MP has already been consumed. Either way the toggle turns off and no
            // EXP is granted.
            if (!data.consumeMP(mpCost)) {
                instance.setEnabled(false);
                player.m_5661_(
                        Component.m_237113_("\u00a76[Dragon Power] \u00a77OFF (out of MP)"), true);
                return;
            }

            if (!data.consumeSPYellow(spCost)) {
                instance.setEnabled(false);
                player.m_5661_(
                        Component.m_237113_("\u00a76[Dragon Power] \u00a77OFF (out of SP)"), true);
                return;
            }

            // A flat 15 EXP for each second in which both costs were paid, whatever the level.
            instance.addExperience(15, player);
        }
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // Only index 2 costs MP, using the same 8 + 2 × level as executeDisperseMagic; a null
        // instance counts as level 1, giving 10. The toggle's upkeep is charged in onTick, not
        // through this getter.
        if (modeIndex == 2) {
            int level = instance != null ? instance.getLevel() : 1;
            return 8 + level * 2;
        }
        return 0;
    }

    @Override
    public int getYellowSpCost(SkillInstance instance, int modeIndex) {
        // Always 0; yellow SP is drawn only by onTick's per-second upkeep.
        return 0;
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        // Follows the same formula as executeDisperseMagic, for mode index 2.
        if (modeIndex == 2) {
            return Math.max(30, 60 - level * 3);
        }
        return 0;
    }

    // =========================================================================
    // Skill metadata
    // =========================================================================

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public String getDescription() {
        return "Channel the full power of a dragon. Raises all stats at the cost of MP and SP. " +
                "Unlocks Disperse Magic at level 10.";
    }

    @Override
    public float getBaseExp() {
        return 100.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.5f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.5f;
    }

    @Override
    public float getTypeModifier() {
        return 1.15f;
    }

    @Override
    public List<String> getEvolutionChain() {
        // Empty, so this skill has no evolution target.
        return List.of();
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Multi-mode Dragon Power Skill",
                "",
                "Mode 0 - Dragon Power (toggle):",
                "  Raises all stats by 3000 + (Lv-1) x 111",
                "  (L1: +3000, L10: +4000)",
                "  Applies to: HP, MP, Attack, Defense, Magic, Resistance, Speed",
                "  MP Cost: 10 + Lv x 8 per second",
                "  SP Cost: 10 + Lv x 8 per second",
                "",
                "Mode 1 - Disperse Magic (Lv10):",
                "  Cancel target's casting within 40 blocks",
                "  Raycast along look vector to find target",
                "  MP Cost: 8 + Lv x 2",
                "  Cooldown: max(30, 60 - Lv x 3) ticks"
        );
    }
}
