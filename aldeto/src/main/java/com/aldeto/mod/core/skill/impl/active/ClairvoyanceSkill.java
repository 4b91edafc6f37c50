/*
 * Defines a hold-to-cast vision skill with three modes: the server does the work and the client
 * draws the effect from packets. While the key is held, onHoldTick charges yellow SP and grants
 * EXP once every 20 game ticks. On every tick of the hold it also sends the client a
 * ClairvoyancePacket with the clamped mode, the zoom factor and the level. When the key is
 * released, or SP cannot be paid, onHoldEnd sends a mode-0 packet and clears the casting state.
 * Separately, onTick watches for a maxed, fully experienced instance and replaces it with
 * panoptic_vision at level 1.
 */
package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.ClairvoyancePacket;
import com.aldeto.mod.network.NetworkManager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

public class ClairvoyanceSkill extends Skill {
    
    private static final float ZOOM_MULTIPLIER = 0.4f;  // 60% FOV reduction
    
    public ClairvoyanceSkill() {
        super(
            "clairvoyance",
            "Clairvoyance",
            new ResourceLocation("aldeto", "textures/gui/skills/clairvoyance.png"),
            SkillType.ACTIVE,
            true,
            "Active"
        );
        // These three mode names match the numbering used by modeIndexToMode: 1 is Zoom, 2 is
        // X-Ray and 3 is Zoom + X-Ray.
        addMode("Zoom");
        addMode("X-Ray");
        addMode("Zoom + X-Ray");
    }
    
    @Override
    public List<String> getEvolutionChain() {
        return List.of("panoptic_vision");
    }
    
    @Override
    public List<String> getBehavior() {
        return List.of(
            "Active Skill: Clairvoyance (Hold-to-Cast)",
            "",
            "3 Modes (cycle with mode key):",
            "  Mode 1: Zoom only (60% FOV)",
            "  Mode 2: X-ray only (see through blocks)",
            "  Mode 3: Zoom + X-ray",
            "",
            "X-ray range scales with skill level",
            "  Level 1: 10 blocks, Level 10: 28 blocks",
            "",
            "SP Cost: 10 SP/sec (reduced by 1 per level)",
            "EXP Gain: 4 EXP/sec while active"
        );
    }
    
    @Override
    public int getBaseCost() {
        return -1;
    }
    
    @Override
    public float getBaseGain() {
        // Base EXP per second; onHoldTick divides it by 1 + level × 0.1 and truncates the result
        // before granting it.
        return 4.0f;
    }
    
    @Override
    public int getMpCost() {
        // No MP is charged; the running cost is the yellow SP drained each second in onHoldTick.
        return 0;
    }
    
    /**
     * Starts at 10 SP at level 1 and drops by one per level: level 5 gives 10 - 4 = 6 and level 10
     * gives 1. The Math.max floor keeps higher or out-of-range levels at 1 instead of 0 or below
     * (level 11 would give 0 and becomes 1).
     */
    public static int getSpCostPerSecond(int level) {
        return Math.max(1, 10 - (level - 1));
    }
    
    @Override
    public int getCooldown(int level) {
        // No cooldown; the skill is paid for continuously while held instead.
        return 0;
    }
    
    @Override
    public int getMaxLevel() {
        return 10;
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
    public boolean canEvolve() {
        return true;
    }
    
    public String getT1SkillId() {
        return "telescopic_sight";
    }
    
    /**
     * Returns the same id that getEvolutionChain lists and that evolve installs.
     */
    public String getT3SkillId() {
        return "panoptic_vision";
    }
    
    /**
     * Get the zoom multiplier for FOV
     */
    public static float getZoomMultiplier() {
        return ZOOM_MULTIPLIER;
    }
    
    /**
     * Clamp mode index to a valid mode (1=Zoom, 2=X-Ray, 3=Zoom+X-Ray)
     */
    private static int modeIndexToMode(int modeIndex) {
        // Any index outside 1..3 is moved to the nearest end: 0 or a negative value becomes 1
        // (Zoom), and 4 or more becomes 3 (Zoom + X-Ray). So a hold tick never sends mode 0; mode
        // 0 only comes from onHoldEnd.
        return Math.max(1, Math.min(3, modeIndex));
    }
    
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Skill state and packets are handled on the server only; the client-side call returns at
        // once.
        if (player.m_9236_().f_46443_) {
            return;
        }
        
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("clairvoyance");
            // Without a clairvoyance instance in the player's data there is nothing to evolve.
            if (instance == null) return;
            
            // Check for evolution
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                // Evolution needs all three conditions: maximum level, experience at or past the
                // requirement, and the instance's own permission. The check runs on each onTick
                // call, whether or not the key is held.
                if (instance.canSkillEvolve()) {
                    evolve(player, data, instance);
                }
            }
        });
    }
    
    /**
     * The clairvoyance entry is removed from the data before panoptic_vision is added at level 1.
     * For a server player, PlayerEventHandler also drops the old skill from the capability, four
     * chat lines announce the change between separator bars, and the capability is marked dirty.
     * The announced "LV. 10" is fixed text and matches getMaxLevel.
     */
    private void evolve(Player player, PlayerSpiderData data, SkillInstance old) {
        data.removeSkill("clairvoyance");
        data.addSkill("panoptic_vision", 1);
        data.getSkillInstance("panoptic_vision");
        if (player instanceof ServerPlayer sp) {
            PlayerEventHandler.removeSkillFromCapability(sp, "clairvoyance");
            Component sep = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            sp.m_213846_(sep);
            sp.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(
                    Component.m_237113_("SKILL [")
                            .m_7220_(Component.m_237113_("Clairvoyance: LV. 10").m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                            .m_7220_(Component.m_237113_("[Panoptic Vision: LV. 1]").m_130940_(ChatFormatting.GREEN))
            );
            sp.m_213846_(sep);
            SpiderCapability.markDirty(sp);
        }
    }
    
    /**
     * Called each server tick while the skill key is held (hold-to-cast).
     * Drains SP per second, executes visual effects, and grants EXP per second.
     * SP cost and EXP gain are reduced by skill level.
     */
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("clairvoyance");
            if (instance == null) return;
            
            // Execute effect every second (20 ticks)
            if (player.m_9236_().m_46467_() % 20 == 0) {
                // SP cost per second (reduced by level)
                int spCost = getSpCostPerSecond(level);
                
                // Charges fall on multiples of 20 of the world's game time, which all players
                // share, so the first charge can come 0 to 19 ticks after the key is pressed. If
                // SP cannot be paid, the cast is cleared and onHoldEnd sends the disable packet.
                // The return then leaves the lambda before the enable packet below, so the client
                // is not switched back on this tick.
                if (!data.consumeSPYellow(spCost)) {
                    instance.clearCasting();
                    onHoldEnd(player, level, modeIndex);
                    return;
                }
                
                // Grant EXP per second (reduced by level)
                float baseGain = getBaseGain();
                // EXP shrinks as level rises: level 1 gives 4 / 1.1 ≈ 3.64, cast down to 3; level
                // 5 gives 4 / 1.5 ≈ 2.67, so 2; level 10 gives 4 / 2 = 2. The int cast drops the
                // fraction every second.
                float levelFactor = 1.0f / (1.0f + level * 0.1f);
                instance.addExperience((int)(baseGain * levelFactor), player);
            }
            
            // Send clairvoyance packet to client on every server tick
            if (player instanceof ServerPlayer sp) {
                // The packet is sent again on every tick of the hold, not only on charge ticks, so
                // the client keeps getting the current mode and level for as long as the key is
                // held.
                int mode = modeIndexToMode(modeIndex);
                NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> sp),
                    new ClairvoyancePacket(mode, ZOOM_MULTIPLIER, level)
                );
            }
        });
    }
    
    /**
     * Called when the player releases the skill key (hold-to-cast).
     * Clears casting state, disables clairvoyance, stops effects.
     */
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        
        // The packet can only be addressed to a ServerPlayer. For any other Player, neither the
        // disable packet is sent nor the casting state cleared here.
        if (player instanceof ServerPlayer sp) {
            // Disable clairvoyance on client
            NetworkManager.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new ClairvoyancePacket(0, 1.0f, 1)  // Mode 0 = disabled
            );
            
            // Clear casting state
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                SkillInstance instance = data.getSkillInstance("clairvoyance");
                if (instance != null) {
                    instance.clearCasting();
                }
            });
        }
    }
    
    @Override
    public String getDescription() {
        return "Your perception transcends the physical plane -- walls dissolve into mere suggestions, their skeletal frames laid bare before your all-seeing gaze. The spider's eyes pierce through stone and earth, revealing the hidden architecture of the world. Distance compresses, and what was once hidden becomes as clear as glass.";
    }
    
    @Override
    public float getBaseExp() {
        return 60.0f;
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
        return 1.1f;
    }
}
