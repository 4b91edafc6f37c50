/*
 * Sends living entities that touch this block while in the labyrinth dimension back to the
 * overworld. The touch handler first passes a chain of guards kept in the entity's persistent NBT
 * (a presence flag, a just-joined flag and a 100-tick cooldown). It then calls changeDimension
 * with an inline ITeleporter, whose placeEntity picks the landing spot: the saved
 * aldeto_exit_x/y/z position if one exists, else the surface above the nearest elroe_entrance
 * structure searched from world spawn, else the surface at world spawn.
 */
package com.aldeto.mod.core.block;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.util.ITeleporter;

/**
 * Invisible exit block inside The Great Elroe Labyrinth dimension.
 *
 * Behaviour:
 *   - Invisible (INVISIBLE render shape, no outline)
 *   - When a living entity steps into it, teleport it to the Overworld
 *   - If a saved exit position exists, teleport it there
 *   - Otherwise place it on the surface at the nearest Elroe entrance to the
 *     world spawn, or at the world spawn if none is found
 */
public class ElroeLabyrinthExitBlock extends Block {

    /**
     * Both dimension keys are built once from fixed resource locations; the handler matches the
     * current level against LABYRINTH_KEY and looks up the destination level with OVERWORLD_KEY.
     */
    private static final ResourceKey<Level> OVERWORLD_KEY = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    private static final ResourceKey<Level> LABYRINTH_KEY = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("aldeto", "the_great_elroe_labyrinth"));

    public ElroeLabyrinthExitBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    @SuppressWarnings("deprecation")
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    @SuppressWarnings("deprecation")
    public VoxelShape m_5939_(BlockState state, BlockGetter worldIn,
                                           BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    @Override
    public void m_7892_(BlockState state, Level level,
                             BlockPos pos, Entity entity) {
        // Entities that are not living return here, before any NBT is touched.
        if (level.m_5776_() || !(entity instanceof LivingEntity living)) return;

        // Only handle entities in the labyrinth dimension
        if (!level.m_46472_().equals(LABYRINTH_KEY)) return;

        // The same compound is captured by the teleporter below, so the guard flags and the saved
        // exit position come from one tag.
        CompoundTag nbt = living.getPersistentData();
        // aldeto_in_portal is written on every contact, before the other guards, so it marks
        // presence even when no teleport follows.
        nbt.m_128379_("aldeto_in_portal", true);
        // This block sets aldeto_just_joined right before teleporting, so while that flag stays
        // true every further contact stops here.
        if (nbt.m_128471_("aldeto_just_joined")) return;
        long gameTime = level.m_46467_();
        if (nbt.m_128454_("aldeto_portal_cd") > gameTime) return;
        // The cooldown is stored as an absolute game time: a contact at tick 5000 stores 5100, so
        // contacts before tick 5100 are refused and tick 5100 passes, because the test is strictly
        // greater.
        nbt.m_128356_("aldeto_portal_cd", gameTime + 100);

        ServerLevel overworld = level.m_7654_().m_129880_(OVERWORLD_KEY);
        // The cooldown is already written at this point, so a failed overworld lookup still starts
        // it, but the just-joined flag is only set once a destination exists.
        if (overworld == null) return;
        nbt.m_128379_("aldeto_just_joined", true);
        living.changeDimension(overworld, new ITeleporter() {
            @Override
            public Entity placeEntity(Entity entity, ServerLevel currentWorld, ServerLevel destWorld, float yaw, Function<Boolean, Entity> repositionEntity) {
                // All later position changes apply to the entity returned by repositionEntity,
                // which is also the value this method returns.
                Entity teleported = repositionEntity.apply(false);

                // Only the presence of the x key is tested; y and z are read on the assumption
                // that they were saved with it.
                if (nbt.m_128441_("aldeto_exit_x")) {
                    // Use saved exit position
                    double tx = nbt.m_128459_("aldeto_exit_x");
                    double ty = nbt.m_128459_("aldeto_exit_y");
                    double tz = nbt.m_128459_("aldeto_exit_z");
                    teleported.m_6021_(tx, ty, tz);
                } else {
                    // Find the world spawn position and search for nearby entrance
                    BlockPos spawn = destWorld.m_220360_();

                    TagKey<Structure> structureTag = TagKey.m_203882_(Registries.f_256944_,
                        new ResourceLocation("aldeto", "elroe_entrance"));
                    // The search can return null, which selects the spawn fallback below.
                    BlockPos nearest = destWorld.m_215011_(structureTag, spawn, 1600, false);

                    if (nearest != null) {
                        int sy = destWorld.m_6924_(Heightmap.Types.WORLD_SURFACE, nearest.m_123341_(), nearest.m_123343_());
                        // Example: an entrance at x 100, z -40 with a heightmap value of 70 lands
                        // the entity at (100.5, 71.0, -39.5), centred on the column and one block
                        // above the reported surface.
                        teleported.m_6021_((double) nearest.m_123341_() + 0.5, (double) sy + 1.0, (double) nearest.m_123343_() + 0.5);
                    } else {
                        int sy = destWorld.m_6924_(Heightmap.Types.WORLD_SURFACE, spawn.m_123341_(), spawn.m_123343_());
                        teleported.m_6021_((double) spawn.m_123341_() + 0.5, (double) sy + 1.0, (double) spawn.m_123343_() + 0.5);
                    }
                }

                return teleported;
            }
        });
    }
}
