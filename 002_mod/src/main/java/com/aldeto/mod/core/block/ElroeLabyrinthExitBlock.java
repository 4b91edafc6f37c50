/*
 * Provides the invisible exit portal of the labyrinth dimension: a living entity standing in it
 * while inside that dimension is sent to the overworld. It shares its persistent-data keys with
 * ElroeLabyrinthEntranceBlock, namely an in-portal flag, a just-joined flag and a portal cooldown,
 * and both blocks honour them the same way. The entrance block stores the position the entity left
 * from, and this block's teleporter puts the entity back there. When no position is stored, it
 * falls back to the top of the world spawn column.
 */
package com.aldeto.mod.core.block;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.util.ITeleporter;

public class ElroeLabyrinthExitBlock extends Block {

    /**
     * LABYRINTH_KEY names the same dimension the entrance block teleports into, and OVERWORLD_KEY
     * is the level looked up on the server as the destination.
     */
    private static final ResourceKey<Level> OVERWORLD_KEY = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("minecraft", "overworld"));
    private static final ResourceKey<Level> LABYRINTH_KEY = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("aldeto", "the_great_elroe_labyrinth"));

    public ElroeLabyrinthExitBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Stops where m_5776_ reports true; everything below relies on the level's
        // MinecraftServer.
        if (level.m_5776_()) return;

        if (entity instanceof LivingEntity living) {
            // Only work when in labyrinth
            if (!level.m_46472_().equals(LABYRINTH_KEY)) return;

            CompoundTag nbt = living.getPersistentData();
            // Marked on every call while the entity stays inside, before any of the early returns
            // below.
            nbt.m_128379_("aldeto_in_portal", true);

            // Skip while the just-joined flag is set
            if (nbt.m_128471_("aldeto_just_joined")) return;

            // Cooldown check
            long gameTime = level.m_46467_();
            // The stored value is the earliest tick a new teleport may start. Entering at tick
            // 1000 stores 1100, and because the test is strictly greater, tick 1100 is allowed
            // again.
            if (nbt.m_128454_("aldeto_portal_cd") > gameTime) return;
            // The cooldown is written before the overworld lookup, so even a failed lookup blocks
            // retries for 100 ticks.
            nbt.m_128356_("aldeto_portal_cd", gameTime + 100L);

            MinecraftServer server = level.m_7654_();

            ServerLevel overworld = server.m_129880_(OVERWORLD_KEY);
            if (overworld == null) return;

            // Set before changeDimension so that either portal block refuses the arriving entity
            // while the flag stays true.
            nbt.m_128379_("aldeto_just_joined", true);

            // Teleport to overworld
            living.changeDimension(overworld, new ITeleporter() {
                @Override
                public Entity placeEntity(Entity entity, ServerLevel currentWorld, ServerLevel destWorld,
                                          float yaw, Function<Boolean, Entity> repositionEntity) {
                    // Lets the default placement put the entity in the destination first; its
                    // position is overwritten just after.
                    Entity teleported = repositionEntity.apply(false);
                    // Try to return to the saved entrance position
                    if (nbt.m_128441_("aldeto_exit_x")) {
                        double tx = nbt.m_128459_("aldeto_exit_x");
                        double ty = nbt.m_128459_("aldeto_exit_y");
                        double tz = nbt.m_128459_("aldeto_exit_z");
                        teleported.m_6021_(tx, ty, tz);
                    } else {
                        // Fallback: world spawn
                        BlockPos spawn = destWorld.m_220360_();
                        int sy = destWorld.m_6924_(Heightmap.Types.WORLD_SURFACE,
                                spawn.m_123341_(), spawn.m_123343_());
                        // Centres on the spawn block and stands one above the surface height:
                        // spawn (10, 64, -3) with surface 70 lands at (10.5, 71.0, -2.5).
                        teleported.m_6021_(spawn.m_123341_() + 0.5, sy + 1.0, spawn.m_123343_() + 0.5);
                    }
                    return teleported;
                }
            });
        }
    }
}
