/*
 * Defines a passive skill whose onTick, while its instance in the spider capability is enabled and
 * the level flag is clear, spends MP and grants experience once every 20 ticks of the world
 * counter. It then grants vision_expansion once the level reaches 10. MP is charged before
 * experience, so a failed charge disables the skill and skips that tick's experience and grant.
 * The level 10 check runs on every tick, and the hasSkill test keeps the grant from repeating.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * Night Vision - Passive skill.
 * Continuously drains MP while active and grants Vision Expansion at level 10.
 */
public class NightVisionSkill extends Skill {
    public NightVisionSkill() {
        // Passes false for mode switching, so the modeIndex given to onTick goes unused here.
        super(
            "night_vision",
            "Night Vision",
            new ResourceLocation("aldeto", "textures/gui/skills/night_vision.png"),
            SkillType.PASSIVE,
            false,  // canModeSwitch
            "Passive"  // Tag
        );
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public int getCooldown(int level) {
        return 0;  // Passive
    }

    @Override
    public String getDescription() {
        return "The darkness lifts its veil — night becomes day, shadows become substance. " +
               "What once hid from your sight now reveals itself in perfect clarity. " +
               "Darkness is merely another form of light you have learned to perceive.";
    }

    @Override
    public float getBaseExp() {
        return 40f;
    }

    @Override
    public float getGrowthRate() {
        return 1.3f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.5f;  // Initial difficulty
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;  // Passive skill type modifier
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Naturally learned by evolving:",
            "Start as Small Lesser Taratect (grants Lv. 9)",
            "Evolve to Small Taratect (Lv. 10) or Lesser Taratect (Lv. 10)"
        );
    }

    @Override
    public int getMpCost() {
        // Charged once per 20 ticks in onTick, not once per tick.
        return 1;  // 1 MP per second while toggled on
    }

    @Override
    public float getBaseGain() {
        return 3f;  // EXP per second while toggled on
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(cap -> {
            SkillInstance inst = cap.getSkillInstance("night_vision");
            // A null instance means the capability holds no night_vision entry, so nothing is
            // charged or granted.
            if (inst != null && inst.isEnabled() && !player.m_9236_().f_46443_) {
                // Drain MP every second (20 ticks)
                if (player.m_9236_().m_46467_() % 20 == 0) {
                    // The clamp keeps a negative override from reaching consumeMP; with the value
                    // 1 it passes 1 unchanged.
                    int mpCost = Math.max(0, getMpCost());
                    if (!cap.consumeMP(mpCost)) {
                        inst.setEnabled(false);
                        // Returning ends this tick's work, and with the instance now disabled,
                        // later ticks skip every step until it is enabled again.
                        return;
                    }
                }
                
                // Gain EXP every second (20 ticks) while toggled on
                if (player.m_9236_().m_46467_() % 20 == 0) {
                    float baseGain = getBaseGain();
                    // Experience shrinks as level rises and the int cast truncates: level 1 gives
                    // 3 / 1.1 = 2.7, so 2; level 10 gives 3 / 2 = 1.5, so 1; from level 21 on it
                    // falls below 1 and becomes 0.
                    float levelFactor = 1f / (1f + level * 0.1f);
                    int gained = (int)(baseGain * levelFactor);
                    inst.addExperience(gained, player);
                }
                
                // Grant Vision Expansion at level 10
                if (level >= 10 && !cap.hasSkill("vision_expansion")) {
                    // Uses the level argument rather than the instance's stored level, so the
                    // grant follows whatever level the caller passes.
                    cap.addSkill("vision_expansion", 1);
                    
                    // Chat lines, sound and markDirty run only for a ServerPlayer; any other
                    // Player gets the skill without them.
                    if (player instanceof ServerPlayer sp) {
                        Component separator = Component.m_237113_("----------------------------------------")
                            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
                        Component msg = Component.m_237113_("<Condition satisfied. Skill [")
                            .m_7220_(Component.m_237113_("Vision Expansion").m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("] has been acquired.>").m_130940_(ChatFormatting.WHITE));
                        
                        // The message is framed by the same strikethrough separator, sent before
                        // and after it.
                        sp.m_213846_(separator);
                        sp.m_213846_(msg);
                        sp.m_213846_(separator);
                        
                        // Play learning sound effect
                        sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), 
                            SoundEvents.f_11871_, 
                            SoundSource.PLAYERS, 1.0f, 1.0f);
                        
                        SpiderCapability.markDirty(sp);
                    }
                }
            }
        });
    }
}
