package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.AuditoryEnhancementPacket;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OlfactoryEnhancementPacket;
import com.aldeto.mod.network.VisionEnhancementPacket;
import com.aldeto.mod.network.tactile.TactileSyncPacket;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * Five Senses Super-Enhancement Skill
 * Evolved from: Five Senses Enhancement
 * 
 * This is an evolution skill that cannot be purchased with SP — it evolves
 * from Five Senses Enhancement.
 * 
 * PASSIVE MECHANICS:
 * - Same 5 toggleable modes as Five Senses Enhancement
 * - Effects are multiplied by its own level:
 *   Vision: BASE_MULT × (1 + 0.02 × evolvedLevel)
 *   Auditory: BASE_MULT × (1 + 0.02 × evolvedLevel)
 *   Olfactory: BASE_RANGE × (1 + 0.02 × evolvedLevel)
 *   Tactile: level sent to the client while active
 *   Taste: BASE_BOOST × (1 + 0.02 × evolvedLevel)
 * - 1 MP per second while any mode is active
 * - Gains EXP every second while any mode is active
 * - Gains more EXP with the "Ruler of Sloth" title
 */
public class FiveSensesSuperEnhancementSkill extends Skill {
    
    // Mode indices match Five Senses Enhancement
    public static final String[] SENSORY_SKILL_IDS = FiveSensesEnhancementSkill.SENSORY_SKILL_IDS;
    /**
     * The order must match the addMode calls, the index checks in sendModePacket and the 0-based
     * indices stored in the player data. Each index selects both the mode's name and its packet.
     */
    private static final String[] MODE_NAMES = { "Vision", "Auditory", "Olfactory", "Tactile", "Taste" };

    // ===== BASE ENHANCEMENT FACTORS =====
    private static final float BASE_VISION_MULT = 3.5f;
    private static final float BASE_AUDITORY_MULT = 3.0f;
    private static final float BASE_OLFACTORY_RANGE = 30.0f;
    private static final float BASE_TASTE_BOOST = 100.0f;
    
    public FiveSensesSuperEnhancementSkill() {
        super(
                "five_senses_super_enhancement",
                "Five Senses Super-Enhancement",
                new ResourceLocation("aldeto", "textures/gui/skills/five_senses_super_enhancement.png"),
                SkillType.ACTIVE,
                false,
                "Passive"
        );
        
        // Add the same 5 modes as Five Senses Enhancement
        this.addMode("Vision");
        this.addMode("Auditory");
        this.addMode("Olfactory");
        this.addMode("Tactile");
        this.addMode("Taste");
    }

    // ===== LEVEL-SCALED HELPERS =====
    
    /**
     * Get the evolved level multiplier: (1 + 0.02 × SUPER level)
     */
    private float getPowerMultiplier(int level) {
        return 1.0f + 0.02f * level;
    }
    
    // ==================== PASSIVE BEHAVIOR ====================
    
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            
            // Check if SUPER skill is enabled
            SkillInstance instance = data.getSkillInstance("five_senses_super_enhancement");
            if (instance == null || !instance.isEnabled()) return;
            
            // Check if any mode is active
            boolean anyActive = isAnyModeActive(data);
            
            // Mana cost: 1 MP per second (every 20 ticks) while any active
            if (anyActive && player.m_9236_().m_46467_() % 20L == 0L) {
                if (!data.consumeMP(1)) {
                    // Out of MP: disable all modes and SUPER skill
                    instance.setEnabled(false);
                    // Disable packets go out before the mode flags are cleared. sendDisablePackets
                    // only sends for modes still flagged active, so clearing the flags first would
                    // leave the client effects running.
                    sendDisablePackets(player, data);
                    disableAllModes(data);
                    return;
                }
                
                // EXP gain: baseGain / (1 + level × 0.1), × 1.1 with the title
                float baseGain = getBaseGain();
                // The cast below truncates the gain. At level 5 this factor is 1/1.5, so 3 × 0.667
                // gives 2 EXP and 3.3 with the title also gives 2. At level 10 the factor is 0.5,
                // giving 1 EXP with or without the title.
                float levelFactor = 1.0f / (1.0f + level * 0.1f);
                
                // faster growth from having "Ruler of Sloth" Title
                if (data.hasTitle("Ruler of Sloth"))
                    baseGain *= 1.1f;
                
                instance.addExperience((int) (baseGain * levelFactor), player);
            }
        });
    }

    // ==================== TOGGLE: Enable/Disable SUPER ====================
    
    @Override
    public void onToggle(Player player, SkillInstance instance, boolean isActive) {
        if (player.m_9236_().f_46443_) return;
        
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // The enabled flag is set first. completeExecution and onTick read it.
            instance.setEnabled(isActive);
            
            if (isActive) {
                // Packets are sent only for modes still flagged active. After a disable here or
                // when MP runs out, all flags are cleared, so re-enabling sends nothing until
                // modes are toggled one by one.
                sendEnablePackets(player, data);
            } else {
                sendDisablePackets(player, data);
                disableAllModes(data);
            }
        });
    }
    
    // ==================== INDIVIDUAL MODE EXECUTION ====================
    
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int selectedMode) {
        // selectedMode is 1-based: mode 1 is Vision (index 0) and mode 5 is Taste (index 4).
        int senseIndex = selectedMode - 1;  // 0-based for data storage
        if (senseIndex < 0 || senseIndex >= SENSORY_SKILL_IDS.length) return false;
        
        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return false;
        
        // Modes cannot change while the skill is disabled. The stored flags stay as they are.
        if (!instance.isEnabled()) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237113_("§cCannot toggle Five Senses Super modes while disabled!"), true);
            }
            return false;
        }
        
        boolean currentlyActive = data.isFiveSensesSuperModeActive(senseIndex);
        boolean newState = !currentlyActive;
        // Each call flips the stored state, so selecting the same mode twice turns it off again.
        data.setFiveSensesSuperMode(senseIndex, newState);
        
        if (player instanceof ServerPlayer sp) {
            int level = instance.getLevel();
            // The client receives the current instance level, so a level-up reaches the client
            // only on the next toggle or enable.
            sendModePacket(sp, senseIndex, level, newState);
            
            if (newState) {
                sp.m_5661_(Component.m_237113_("§a[Five Senses Super] " + MODE_NAMES[senseIndex] + " §aEnabled"), true);
            } else {
                sp.m_5661_(Component.m_237113_("§c[Five Senses Super] " + MODE_NAMES[senseIndex] + " §cDisabled"), true);
            }
        }
        
        return true;
    }
    
    @Override
    public boolean consumeResources(Player player, SkillInstance instance, int selectedMode) {
        // This always succeeds. MP is drained per second in onTick, not per toggle.
        return true;
    }
    
    // ==================== SKILL PROPERTIES ====================
    
    @Override public String getDescription() {
        return "The ultimate refinement of sensory mastery — a power that transcends the boundary of the five senses. "
                + "Each sense operates at a level far beyond normal enhancement, perceiving the world with a clarity "
                + "that borders on omniscience. The mana tribute remains constant, but the senses themselves have been "
                + "elevated to a realm of existence that lesser beings cannot comprehend.";
    }
    @Override public int getCooldown(int level) { return 0; }
    @Override public float getBaseGain() { return 3.0f; }
    @Override public int getBaseCost() { return -1; }  // cannot be purchased with SP
    @Override public int getMpCost() { return 0; }  // MP is drained in onTick (1 MP/sec while any mode is active)
    @Override public boolean canToggleFromSkillList(Player player, SkillInstance instance) { return true; }

    @Override public float getBaseExp() { return 50.0f; }
    @Override public float getGrowthRate() { return 1.4f; }
    @Override public float getDifficultyModifier() { return 1.5f; }
    @Override public float getTypeModifier() { return 1.1f; }

    @Override public int getMaxLevel() { return 10; }

    // ==================== CONVENIENCE METHODS ====================
    
    /**
     * Integrate existing standalone Five Senses Enhancement into SUPER.
     * Converts the base skill's levels into EXP for the Super skill
     * and removes the base skill.
     */
    public int integrateExistingSkills(Player player, PlayerSpiderData data) {
        if (player.m_9236_().f_46443_) return 0;
        
        int integratedExp = 0;
        
        // Integrate base Five Senses Enhancement
        String baseId = "five_senses_enhancement";
        SkillInstance baseInstance = data.getSkillInstance(baseId);
        if (baseInstance != null) {
            int baseLevel = baseInstance.getLevel();
            if (baseLevel > 0) {
                // Convert other skill level into EXP at 1/4 rate
                Optional<Skill> skillOpt = SkillManager.getSkill(baseId);
                if (skillOpt.isPresent()) {
                    Skill skill = skillOpt.get();
                    // Each level-up the base skill already completed is counted, at a quarter of
                    // its EXP, using integer division per level before summing. Base level 3 adds
                    // getExpToLevelUp(1)/4 + getExpToLevelUp(2)/4. Level 1 adds nothing.
                    for (int l = 1; l < baseLevel; l++) {
                        integratedExp += skill.getExpToLevelUp(l) / 4;
                    }
                }
                // Remove the base skill since it's being evolved
                data.removeSkill(baseId);
            }
        }
        
        // Apply the converted EXP to the Super
        if (integratedExp > 0) {
            SkillInstance superInstance = data.getSkillInstance("five_senses_super_enhancement");
            // EXP is applied only when the Super instance exists and the player is a ServerPlayer.
            // The computed total is returned either way.
            if (superInstance != null && player instanceof ServerPlayer sp) {
                superInstance.addExperience(integratedExp, sp);
            }
        }
        
        return integratedExp;
    }
    
    /**
     * Check if a specific sensory mode is active.
     * @param modeIndex 0=Vision, 1=Auditory, 2=Olfactory, 3=Tactile, 4=Taste
     */
    public static boolean isSenseActive(PlayerSpiderData data, int modeIndex) {
        return data.isFiveSensesSuperModeActive(modeIndex);
    }
    
    /**
     * Get the effective level for a sensory mode (super level if active, 0 if inactive).
     */
    public static int getEffectiveLevel(PlayerSpiderData data, int modeIndex) {
        // Returns 0 when the mode is inactive or the Super instance is missing.
        if (!data.isFiveSensesSuperModeActive(modeIndex)) return 0;
        SkillInstance superInstance = data.getSkillInstance("five_senses_super_enhancement");
        return superInstance != null ? superInstance.getLevel() : 0;
    }
    
    /**
     * Calculate enhanced vision multiplier.
     */
    public static float getVisionMultiplier(int superLevel) {
        // The multiplier rises 2% per level. At level 10 it is 3.5 × 1.2 = 4.2.
        return BASE_VISION_MULT * (1.0f + 0.02f * superLevel);
    }
    
    /**
     * Calculate enhanced auditory multiplier.
     */
    public static float getAuditoryMultiplier(int superLevel) {
        // At level 10 this is 3.0 × 1.2 = 3.6.
        return BASE_AUDITORY_MULT * (1.0f + 0.02f * superLevel);
    }
    
    /**
     * Calculate enhanced olfactory range.
     */
    public static float getOlfactoryRange(int superLevel) {
        // At level 10 the range is 30 × 1.2 = 36.
        return BASE_OLFACTORY_RANGE * (1.0f + 0.02f * superLevel);
    }
    
    /**
     * Calculate enhanced taste boost percentage.
     */
    public static int getTasteBoostPercent(int superLevel) {
        // The int cast truncates toward zero. Level 5 gives 110 and level 10 gives 120.
        return (int) (BASE_TASTE_BOOST * (1.0f + 0.02f * superLevel));
    }
    
    // ==================== PRIVATE HELPERS ====================
    
    private boolean isAnyModeActive(PlayerSpiderData data) {
        // The number of modes comes from SENSORY_SKILL_IDS, so MODE_NAMES must be at least as
        // long.
        for (int i = 0; i < SENSORY_SKILL_IDS.length; i++)
            if (data.isFiveSensesSuperModeActive(i)) return true;
        return false;
    }
    
    private void disableAllModes(PlayerSpiderData data) {
        for (int i = 0; i < SENSORY_SKILL_IDS.length; i++)
            data.setFiveSensesSuperMode(i, false);
    }
    
    private void sendModePacket(ServerPlayer sp, int modeIndex, int superLevel, boolean active) {
        // Index 4 (Taste) and any other index fall to default and send nothing.
        switch (modeIndex) {
            case 0 -> {  // Vision
                if (active) {
                    float mult = getVisionMultiplier(superLevel);
                    NetworkManager.sendToPlayer(sp, new VisionEnhancementPacket(true, mult));
                } else {
                    NetworkManager.sendToPlayer(sp, new VisionEnhancementPacket(false, 1.0f));
                }
            }
            case 1 -> {  // Auditory
                if (active) {
                    float mult = getAuditoryMultiplier(superLevel);
                    NetworkManager.sendToPlayer(sp, new AuditoryEnhancementPacket(true, mult));
                } else {
                    NetworkManager.sendToPlayer(sp, new AuditoryEnhancementPacket(false, 1.0f));
                }
            }
            case 2 -> {  // Olfactory
                if (active) {
                    float range = getOlfactoryRange(superLevel);
                    // The trail tracker is switched together with the client packet, so both sides
                    // follow the mode state.
                    EntityTrailTracker.setActive(sp, true);
                    NetworkManager.sendToPlayer(sp, new OlfactoryEnhancementPacket(true, range));
                } else {
                    EntityTrailTracker.setActive(sp, false);
                    NetworkManager.sendToPlayer(sp, new OlfactoryEnhancementPacket(false, 0.0f));
                }
            }
            case 3 -> {  // Tactile
                // The level is sent only while active. An inactive tactile mode sends level 0.
                NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> sp),
                    new TactileSyncPacket(active ? superLevel : 0, active));
            }
            default -> {
                // Taste: no packet is sent
            }
        }
    }
    
    private void sendEnablePackets(Player player, PlayerSpiderData data) {
        if (!(player instanceof ServerPlayer sp)) return;
        SkillInstance superInstance = data.getSkillInstance("five_senses_super_enhancement");
        // Falls back to level 1 if the Super instance is missing.
        int superLevel = superInstance != null ? superInstance.getLevel() : 1;
        
        for (int i = 0; i < SENSORY_SKILL_IDS.length; i++) {
            if (data.isFiveSensesSuperModeActive(i))
                sendModePacket(sp, i, superLevel, true);
        }
    }
    
    private void sendDisablePackets(Player player, PlayerSpiderData data) {
        if (!(player instanceof ServerPlayer sp)) return;
        for (int i = 0; i < SENSORY_SKILL_IDS.length; i++) {
            if (data.isFiveSensesSuperModeActive(i)) {
                // Level 0 has no effect here. With active false, every case sends fixed values.
                sendModePacket(sp, i, 0, false);
            }
        }
    }
    
    @Override public List<String> getBehavior() {
        return List.of(
                "Evolution Skill: Cannot be purchased with SP",
                "Evolves from: Five Senses Enhancement (max level + enough EXP)",
                "",
                "Same 5 modes as Five Senses Enhancement, but effects are stronger:",
                "  • Vision: 3.5x × (1 + 0.02 × level)",
                "  • Auditory: 3.0x × (1 + 0.02 × level)",
                "  • Olfactory: 30 blocks × (1 + 0.02 × level)",
                "  • Tactile: Enhanced level scaling",
                "  • Taste: 100% boost × (1 + 0.02 × level)",
                "",
                "MP Cost: 1 per second while ANY mode is active",
                "Title Bonus: +10% EXP (Ruler of Sloth)"
        );
    }
}
