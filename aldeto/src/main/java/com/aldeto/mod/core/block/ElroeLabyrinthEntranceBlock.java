/*
 * Provides the invisible entrance portal that sends a living entity into the labyrinth dimension
 * and records where it came from. It writes the persistent-data keys that ElroeLabyrinthExitBlock
 * reads: the in-portal and just-joined flags, the portal cooldown and the saved exit coordinates.
 * Arrival is always a fixed point in the labyrinth, wherever the entrance stands.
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.util.ITeleporter;

public class ElroeLabyrinthEntranceBlock extends Block {

    /**
     * Names the same dimension as the exit block's LABYRINTH_KEY, and the exit block only reacts
     * inside that level.
     */
    private static final ResourceKey<Level> LABYRINTH_KEY = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("aldeto", "the_great_elroe_labyrinth"));

    public ElroeLabyrinthEntranceBlock(BlockBehaviour.Properties properties) {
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
        // Returns at once where m_5776_ holds; the teleport needs the MinecraftServer obtained
        // below.
        if (level.m_5776_()) return;

        // Unlike the exit block, no dimension check follows, so this portal acts in whichever
        // level it is placed.
        if (entity instanceof LivingEntity living) {
            CompoundTag nbt = living.getPersistentData();
            nbt.m_128379_("aldeto_in_portal", true);

            // Skip while the just-joined flag is set
            if (nbt.m_128471_("aldeto_just_joined")) return;

            // Cooldown check
            long gameTime = level.m_46467_();
            if (nbt.m_128454_("aldeto_portal_cd") > gameTime) return;
            // The cooldown is stamped before the destination lookup: stepping in at tick 500
            // blocks both portals until tick 600, even if the labyrinth level is missing.
            nbt.m_128356_("aldeto_portal_cd", gameTime + 100L);

            MinecraftServer server = level.m_7654_();

            ServerLevel destLevel = server.m_129880_(LABYRINTH_KEY);
            if (destLevel != null) {
                // Save exit position
                nbt.m_128347_("aldeto_exit_x", living.m_20185_());
                nbt.m_128347_("aldeto_exit_y", living.m_20186_());
                nbt.m_128347_("aldeto_exit_z", living.m_20189_());
                // Set together with the exit position, so neither portal fires again for this
                // entity while the flag remains true.
                nbt.m_128379_("aldeto_just_joined", true);

                // Teleport to labyrinth spawn
                living.changeDimension(destLevel, new ITeleporter() {
                    @Override
                    public Entity placeEntity(Entity entity, ServerLevel currentWorld, ServerLevel destWorld,
                                              float yaw, Function<Boolean, Entity> repositionEntity) {
                        Entity teleported = repositionEntity.apply(false);
                        // Fixed arrival point in the labyrinth
                        teleported.m_6021_(0.0, 221.0, -2.0);
                        return teleported;
                    }
                });
            }
        }
    }
}
