/*
 * Runs an active leadership skill that, on the server, spends yellow SP and spawns one egg entity
 * per skill level at the player's feet. The egg type is chosen from the player's current race.
 * onActivate reads the skill instance for its level and consumes resources before any egg is
 * created. It then maps the race id through getEggTypeForRace; a race with no egg type gets an
 * action-bar message and no eggs. The cost, cooldown and experience getters return fixed values or
 * simple level formulas.
 */
package com.aldeto.mod.core.skill.impl.leadership;

import com.aldeto.mod.core.entity.eggs.EggEntity;
import com.aldeto.mod.core.entity.eggs.EggType;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.MobRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EggLayingSkill extends Skill {
    
    public EggLayingSkill() {
        super(
                "egg_laying",
                "Egg-Laying",
                new ResourceLocation("aldeto", "textures/gui/skills/egg_laying.png"),
                SkillType.ACTIVE,
                false,
                "Leadership"
        );
        addMode("Lay");
    }
    
    @Override
    public String getDescription() {
        return "Lay eggs that hatch into your race's kin after 3 minutes.";
    }
    
    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Skill: Lay eggs that hatch into mobs of your race",
                "",
                "Spider race: Hatches into Small Lesser Taratect",
                "Earth Dragon race: Hatches into Elroe Kolift",
                "",
                "Number of eggs = skill level",
                "Eggs hatch after 3 minutes (3600 ticks)",
                "Eggs are invulnerable while incubating",
                "",
                "Costs: 20 + 5×level SP Yellow",
                "Cooldown: 5 seconds"
        );
    }
    
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        return 0; // No MP cost for this skill
    }
    
    @Override
    public int getYellowSpCost(SkillInstance instance, int modeIndex) {
        // A missing instance is priced as level 1, so it costs 25; level 3 costs 20 + 15 = 35.
        int level = instance != null ? instance.getLevel() : 1;
        return 20 + (level * 5);
    }
    
    @Override
    public int getCooldown(int level) {
        // The level argument is ignored, so every level has the same cooldown.
        return 100; // 5 seconds
    }

    @Override
    public float getBaseGain() {
        return 2.0f;
    }
    
    @Override
    public float getBaseExp() {
        return 55.0f;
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
    
    @Override
    public int getBaseCost() {
        return -1; // Use custom cost function
    }
    
    @Override
    public void onActivate(Player player, int modeIndex) {
        // Returns on the client side, so resource use and spawning happen only on the server.
        if (player.m_9236_().f_46443_) return;
        
        SkillInstance instance = SpiderCapability.get(player).getSkillInstance("egg_laying");
        // A missing skill instance falls back to level 1, which lays exactly one egg.
        int level = instance != null ? instance.getLevel() : 1;
        
        // Consume resources
        if (!consumeResources(player, instance, modeIndex)) {
            return;
        }
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        // Get the appropriate egg type based on race
        EggType eggType = getEggTypeForRace(data);
        if (eggType == null) {
            player.m_5661_(Component.m_237113_("§cYour race cannot lay eggs!"), true);
            return;
        }
        
        // Spawn eggs at the player's feet
        Level world = player.m_9236_();
        BlockPos feetPos = player.m_20183_();
        int spawned = 0;
        
        // Runs once per level: level 3 spawns three eggs, while a level of zero or less spawns
        // none and also skips the sound.
        for (int i = 0; i < level; i++) {
            // The zero offset places every egg on the same block as the player's feet.
            BlockPos spawnPos = feetPos.m_7918_(0, 0, 0);
            
            // Create and configure egg entity
            EggEntity egg = new EggEntity(
                    MobRegistry.EGG_ENTITY.get(),
                    world
            );
            egg.setEggType(eggType);
            // Adding 0.5 to x and z centres the egg in the block; the egg takes the player's yaw
            // and a pitch of zero.
            egg.m_7678_(
                    spawnPos.m_123341_() + 0.5,
                    spawnPos.m_123342_(),
                    spawnPos.m_123343_() + 0.5,
                    player.m_146908_(),
                    0.0f
            );
            
            // Spawn the egg
            world.m_7967_(egg);
            spawned++;
        }
        
        // Play sound effect
        if (spawned > 0) {
            world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_144057_, SoundSource.PLAYERS, 1.0f, 1.0f);
        }
    }
    
    /**
     * Get the appropriate egg type for a player's race.
     * @param data Player spider data
     * @return EggType for the race, or null if race cannot lay eggs
     */
    private EggType getEggTypeForRace(PlayerSpiderData data) {
        String raceId = data.getCurrentEvolution().getRaceId();
        
        // Race ids must match exactly; any other id, including a differently cased one, yields
        // null and the caller reports that the race cannot lay eggs.
        return switch (raceId) {
            case "spider" -> EggType.TARATECT_EGG;
            case "earth_dragon" -> EggType.EARTH_WYRM_EGG;
            default -> null; // Other races cannot lay eggs
        };
    }
}
