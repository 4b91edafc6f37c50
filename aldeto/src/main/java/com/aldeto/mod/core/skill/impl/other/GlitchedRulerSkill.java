package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.logic.EntitySwapHandler;
import com.aldeto.mod.core.logic.StatGlitchManager;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.GlitchEffectPacket;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OpenGlitchedSystemAccessPacket;
import com.aldeto.mod.network.StatGlitchPacket;

import java.util.List;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public class GlitchedRulerSkill extends Skill {

    /**
     * One shared generator serves every caster and is used only for the stat modifiers.
     */
    private static final Random RANDOM = new Random();
    /**
     * Mode numbers start at 1; any other index gets the default costs and executes nothing.
     */
    private static final int MODE_ENTITY_SWAP = 1;
    private static final int MODE_VISUAL_BUG = 2;
    private static final int MODE_STAT_GLITCH = 3;
    private static final int MODE_SYSTEM_ACCESS = 4;

    private static final double ENTITY_SWAP_RADIUS = 20.0;
    private static final double STAT_GLITCH_RADIUS = 30.0;
    private static final int STAT_GLITCH_DURATION_TICKS = 300;
    private static final int GLITCH_EFFECT_DURATION = 200; // 10 seconds in ticks

    public GlitchedRulerSkill() {
        super("glitched_ruler", "Glitched Ruler", 
              new ResourceLocation("aldeto", "textures/gui/skills/glitched_ruler.png"),
              SkillType.ACTIVE, false, "Other");
        
        addMode("can the world lag?");
        addMode("Visual bug?");
        addMode("M-My stats!?");
        addMode("Glitched System Access");
    }

    @Override
    public int getMaxLevel() {
        return 1;
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // Mode 1: can the world lag? - MP: 50
        // Mode 2: Visual bug? - MP: 30
        // Mode 3: M-My stats!? - MP: 60
        // Mode 4: Glitched System Access - MP: 40
        return switch (modeIndex) {
            // These MP and SP figures are repeated as text in getBehavior and must be changed
            // there too.
            case MODE_ENTITY_SWAP -> 50;
            case MODE_VISUAL_BUG -> 30;
            case MODE_STAT_GLITCH -> 60;
            case MODE_SYSTEM_ACCESS -> 40;
            default -> 30;
        };
    }

    @Override
    public int getYellowSpCost(SkillInstance instance, int modeIndex) {
        // Mode 1: can the world lag? - SP: 10
        // Mode 2: Visual bug? - SP: 5
        // Mode 3: M-My stats!? - SP: 15
        // Mode 4: Glitched System Access - SP: 10
        return switch (modeIndex) {
            case MODE_ENTITY_SWAP -> 10;
            case MODE_VISUAL_BUG -> 5;
            case MODE_STAT_GLITCH -> 15;
            case MODE_SYSTEM_ACCESS -> 10;
            default -> 5;
        };
    }

    @Override
    public int getCooldown(int level) {
        return 100; // 5 seconds base cooldown
    }

    @Override
    public float getBaseExp() {
        return 100f;
    }

    @Override
    public float getGrowthRate() {
        return 1.0f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.5f;
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return false;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        if (player == null || !(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        // Consume resources - return false if insufficient
        if (!consumeResources(player, instance, modeIndex)) {
            return false;
        }

        // Execute based on selected mode
        return switch (modeIndex) {
            case MODE_ENTITY_SWAP -> executeEntitySwap(serverPlayer);
            case MODE_VISUAL_BUG -> executeVisualBug(serverPlayer);
            case MODE_STAT_GLITCH -> executeStatGlitch(serverPlayer);
            case MODE_SYSTEM_ACCESS -> executeSystemAccess(serverPlayer);
            default -> false;
        };
    }

    private boolean executeEntitySwap(ServerPlayer player) {
        // Can the world lag? - Swap random entities within 20 block radius
        // Includes the user in the swap
        
        Vec3 playerPos = player.m_20182_();
        // The box spans from 20 below to 20 above the player on each axis, 40 blocks in all,
        // centred on the player.
        AABB searchBox = new AABB(
            playerPos.f_82479_ - ENTITY_SWAP_RADIUS, playerPos.f_82480_ - ENTITY_SWAP_RADIUS, playerPos.f_82481_ - ENTITY_SWAP_RADIUS,
            playerPos.f_82479_ + ENTITY_SWAP_RADIUS, playerPos.f_82480_ + ENTITY_SWAP_RADIUS, playerPos.f_82481_ + ENTITY_SWAP_RADIUS
        );
        
        List<LivingEntity> entities = player.m_9236_().m_6443_(LivingEntity.class, 
            searchBox, 
            entity -> entity.m_6084_() && !(entity instanceof Player && ((Player) entity).m_7500_()));
        
        // Include the player in the list for swapping
        if (!entities.contains(player)) {
            entities.add(player);
        }

        // With fewer than two entities there is nothing to exchange positions with.
        if (entities.size() < 2) {
            player.m_5661_(Component.m_237113_("§7§oNot enough entities nearby to swap."), true);
            return false;
        }

        // Randomly swap entity positions
        EntitySwapHandler.swapEntities(entities, (ServerLevel) player.m_9236_());
        
        player.m_5661_(Component.m_237113_("§a§o[Glitched Ruler] §f§oWorld lag activated! Entities swapped."), true);
        return true;
    }

    private boolean executeVisualBug(ServerPlayer player) {
        // Visual bug? - Make what a player is looking at see everything glitched for ~10 seconds
        
        // Raycast to find what player is looking at
        double reachDistance = 64.0;
        Vec3 eyePos = player.m_146892_();
        Vec3 viewVec = player.m_20252_(1.0F);
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(reachDistance));
        
        // Find entity at crosshair
        Entity target = findEntityAtCrosshair(player, eyePos, endPos, reachDistance);
        
        if (target == null) {
            player.m_5661_(Component.m_237113_("§7§oNo target found within range."), true);
            return false;
        }

        // Don't apply to self
        if (target.m_20148_().equals(player.m_20148_())) {
            player.m_5661_(Component.m_237113_("§7§oYou cannot target yourself for visual bug."), true);
            return false;
        }

        // Send glitch effect packet to the target player
        if (target instanceof LivingEntity livingTarget) {
            // 200 ticks is the roughly 10-second glitch duration.
            GlitchEffectPacket packet = 
                new GlitchEffectPacket(target.m_20148_(), GLITCH_EFFECT_DURATION);
            
            // Send to the player who cast it (so they see the target's reaction)
            // and to the target player (so they see the glitch effect)
            NetworkManager.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player), packet);
            
            // Non-player targets only get the packet on the caster's client, since they have no
            // client of their own.
            if (livingTarget instanceof ServerPlayer targetPlayer) {
                NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> targetPlayer), packet);
            }
            
            player.m_5661_(Component.m_237113_("§a§o[Glitched Ruler] §f§oVisual bug deployed!"), true);
            return true;
        }

        player.m_5661_(Component.m_237113_("§7§oTarget is not a valid living entity."), true);
        return false;
    }

    private boolean executeStatGlitch(ServerPlayer player) {
        // M-My stats!? - Modify all mobs/players within 30 block radius
        // Stats can be reduced by up to 50%, increased by up to 100%
        // Lasts for 15 seconds
        // Affects: atk, def, magic, res, speed, mp, sp yellow (NOT hp, sp red)
        
        Vec3 playerPos = player.m_20182_();
        // Like the swap box, this one is symmetric: 60 blocks on each axis centred on the
        // player.
        AABB searchBox = new AABB(
            playerPos.f_82479_ - STAT_GLITCH_RADIUS, playerPos.f_82480_ - STAT_GLITCH_RADIUS, playerPos.f_82481_ - STAT_GLITCH_RADIUS,
            playerPos.f_82479_ + STAT_GLITCH_RADIUS, playerPos.f_82480_ + STAT_GLITCH_RADIUS, playerPos.f_82481_ + STAT_GLITCH_RADIUS
        );
        
        List<LivingEntity> entities = player.m_9236_().m_6443_(LivingEntity.class, 
            searchBox, 
            entity -> entity.m_6084_());

        if (entities.isEmpty()) {
            player.m_5661_(Component.m_237113_("§7§oNo entities found in range."), true);
            return false;
        }

        int glitchedCount = 0;
        for (LivingEntity entity : entities) {
            // Generate modifier: 0.5 (50% reduction) to 2.0 (100% increase)
            float modifier = 0.5f + (RANDOM.nextFloat() * 1.5f);
            
            // Apply stat glitch
            StatGlitchManager.applyGlitch(entity, modifier, player.f_19797_ + STAT_GLITCH_DURATION_TICKS);
            glitchedCount++;
            
            // Sync to client if it's a player
            if (entity instanceof ServerPlayer serverTarget) {
                StatGlitchPacket packet = 
                    new StatGlitchPacket(entity.m_20148_(), modifier, STAT_GLITCH_DURATION_TICKS);
                NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> serverTarget), packet);
            }
        }

        player.m_5661_(Component.m_237113_("§a§o[Glitched Ruler] §f§oStats glitched for " + glitchedCount + " entities!"), true);
        return true;
    }

    /**
     * This mode has no server-side effect; it only tells the caster's client to open a screen.
     */
    private boolean executeSystemAccess(ServerPlayer player) {
        // Glitched System Access - Open the GUI on the caster's client
        
        OpenGlitchedSystemAccessPacket packet = 
            new OpenGlitchedSystemAccessPacket();
        NetworkManager.INSTANCE.send(
            PacketDistributor.PLAYER.with(() -> player), packet);
        
        return true;
    }

    private Entity findEntityAtCrosshair(Player player, Vec3 start, Vec3 end, double maxDist) {
        // Simple raycast to find entity at crosshair
        
        Entity closest = null;
        double closestDist = maxDist;
        
        // Candidates come from the player's box stretched along the look direction by maxDist and
        // grown by 1 on each axis. Only entities near the ray are tested.
        List<Entity> entityList = player.m_9236_().m_45933_(player, player.m_20191_().m_82369_(player.m_20252_(1.0F).m_82490_(maxDist)).m_82377_(1.0, 1.0, 1.0));
        
        for (Entity entity : entityList) {
            if (!entity.m_6087_()) continue;
            
            // Check if entity intersects with ray (simplified)
            AABB aabb = entity.m_20191_().m_82400_(0.3);
            var hitResult = aabb.m_82371_(start, end);
            
            if (hitResult.isPresent()) {
                Vec3 hitPos = hitResult.get();
                double dist = start.m_82554_(hitPos);
                // Strictly-less keeps the first of equally distant hits; distance never exceeds
                // maxDist because the ray is that long.
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = entity;
                }
            }
        }
        
        return closest;
    }

    @Override
    public String getDescription() {
        return "A corrupted ruler skill with 4 glitched modes. Handle with care.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Glitched Ruler - Unique Skill (Max Level 1)",
            "",
            "Mode 1 - can the world lag?",
            "  • Randomly swaps all entities within 20 blocks",
            "  • Including the user in the swap",
            "  • MP: 50, SP: 10",
            "",
            "Mode 2 - Visual bug?",
            "  • Target sees glitched overlay",
            "  • Random symbols, error text, wingdings",
            "  • Duration: ~10 seconds",
            "  • MP: 30, SP: 5",
            "",
            "Mode 3 - M-My stats!?",
            "  • All entities in 30 block radius",
            "  • Stats modified by -50% to +100%",
            "  • Duration: 15 seconds",
            "  • Affects: Atk, Def, Mag, Res, Speed, MP, SP Yellow",
            "  • NOT affected: HP, SP Red",
            "  • MP: 60, SP: 15",
            "",
            "Mode 4 - Glitched System Access",
            "  • Opens glitched system access GUI",
            "  • MP: 40, SP: 10"
        );
    }
}
