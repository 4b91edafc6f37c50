/*
 * Adjusts each player's collision size and eye height from the player's evolution data.
 * onEntitySize runs at the lowest priority. For initialized, non-human players it either replaces
 * the size with the box from BoundBoxRegistry, when the race model is rendered, or multiplies the
 * size already on the event by a factor from getScaleForEvolution. That factor comes from a chain
 * of type checks that hands each evolution enum to its own switch of fixed multipliers.
 * SizeHandlerClient and SpiderCapability reuse the same factor for model scale and reach. A login
 * handler also calls m_6210_ on each server player.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.snakes.SnakeEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * SizeHandler
 *
 * - Uses Forge's EntityEvent.Size event to override bounding box and eye height
 * - When render-race-model is enabled, uses the race model's BoundBox values (via BoundBoxRegistry)
 * - When disabled, falls back to the small per-evolution render scale multipliers
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SizeHandler {

    /**
     * Lowest priority makes this handler run after higher-priority handlers of the same event, so
     * the size it sets is the one that stands unless another lowest-priority handler follows.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntitySize(EntityEvent.Size event) {
        // Non-player entities keep whatever size the event already carries.
        if (!(event.getEntity() instanceof Player player)) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // Uninitialized data, human form and human race all leave the size untouched, and
            // ifPresent already skips players without the capability.
            if (!data.isInitialized()) return;
            if (data.isHumanForm() || data.isHumanRace()) return;

            Evolution evolution = data.getCurrentEvolution();

            // Race-model mode replaces the size outright, while the other mode multiplies the size
            // the event already carries, so there the result builds on what earlier handlers set.
            if (data.isRenderRaceModel()) {
                // Use race model bounding box
                EntityDimensions raceDims = BoundBoxRegistry.getAABBForEvolution(evolution);
                event.setNewSize(raceDims);
                // eye height: adjust based on pose (sleeping vs standing)
                float eye = event.getPose() == Pose.SLEEPING ? raceDims.f_20378_ * 0.2f : raceDims.f_20378_ * 0.85f;
                event.setNewEyeHeight(eye);
            } else {
                // Use previous small render scale (proportional change)
                float baseScale = getScaleForEvolution(evolution);
                // A factor of exactly 1.0 leaves the event as it is; GREAT_TARATECT, for example,
                // gives 1.6, so the event's size goes through m_20388_ with 1.6.
                if (baseScale != 1.0f) {
                    EntityDimensions vanilla = event.getNewSize();
                    event.setNewSize(vanilla.m_20388_(baseScale));
                }
            }
        });
    }

    // Refresh dimensions on login
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            sp.m_6210_();
        }
    }

    /**
     * 根據不同種族對應不同的大小
     */
    public static float getScaleForEvolution(Evolution evo) {
        // A null evolution, HumanEvolution, MonkeyEvolution and any type not tested here all give
        // 1.0, which means no size change.
        if (evo == null) return 1.0f;
        if (evo instanceof GoblinEvolution goblinEvo) return getGoblinScale(goblinEvo);
        if (evo instanceof HumanEvolution) return 1.0f;
        if (evo instanceof FrogEvolution frogEvo) return getFrogScale(frogEvo);
        if (evo instanceof SnakeEvolution snakeEvo) return getSnakeScale(snakeEvo);
        if (evo instanceof RandanelEvolution dinoEvo) return getDinoScale(dinoEvo);
        if (evo instanceof BugEvolution bugEvo) return getBugScale(bugEvo);
        if (evo instanceof CentipedeEvolution centipedeEvo) return getCentipedeScale(centipedeEvo);
        if (evo instanceof SnailEvolution snailEvo) return getSnailScale(snailEvo);
        if (evo instanceof SpiderEvolution spiderEvo) return getSpiderScale(spiderEvo);
        if (evo instanceof EarthDragonEvolution earthDragonEvo) return getEarthDragonScale(earthDragonEvo);
        if (evo instanceof MonkeyEvolution) return 1.0f;
        if (evo instanceof BeeEvolution beeEvo) return getBeeScale(beeEvo);
        return 1.0f;
    }

    /**
     * An enum switch expression with no default must name every constant, so adding a constant to
     * GoblinEvolution, or to the other enums handled below without a default, needs a new case
     * before the code compiles. Goblins run from 0.5 for GOBLIN to 2.0 for OGRE_GENERAL and
     * OGRE_KING, and ONI is back at 1.0.
     */
    private static float getGoblinScale(GoblinEvolution evo) {
        return switch (evo) {
            case GOBLIN -> 0.5f;
            case GOBLIN_RANGER, GOBLIN_SHAMAN, GOBLIN_FIGHTER -> 0.65f;
            case HOBGOBLIN -> 1.0f;
            case HIGH_GOBLIN -> 1.25f;
            case OGRE -> 1.5f;
            case OGRE_SHAMAN -> 1.5f;
            case HIGH_OGRE -> 1.7f;
            case OGRE_GENERAL -> 2.0f;
            case OGRE_KING -> 2.0f;
            case ONI -> 1.0f;
        };
    }

    private static float getFrogScale(FrogEvolution evo) {
        return switch (evo) {
            case ELROE_FROG, ELROE_GEAFROG -> 0.6f;
        };
    }

    private static float getDinoScale(RandanelEvolution evo) {
        return switch (evo) {
            case ELROE_RANDANEL -> 0.75f;
        };
    }

    private static float getBugScale(BugEvolution evo) {
        return switch (evo) {
            case ELROE_GASTRUCH -> 0.5f;
        };
    }

    private static float getCentipedeScale(CentipedeEvolution evo) {
        return switch (evo) {
            case ELROE_FERECT -> 1.6f;
        };
    }

    private static float getSnakeScale(SnakeEvolution evo) {
        return switch (evo) {
            // At 4 this is the largest factor in these tables, so the box becomes four times as
            // wide and as tall.
            case ELROE_BALADORADO -> 4f;
        };
    }

    private static float getSpiderScale(SpiderEvolution evo) {
        return switch (evo) {
            case SMALL_LESSER_TARATECT -> 0.2f;
            case SMALL_TARATECT, SMALL_POISON_TARATECT, ZOA_ELE, MINIMUM_LESSER_HORO_NEIA -> 0.4f;
            case LESSER_TARATECT, POISON_TARATECT, LESSER_POISON_TARATECT, TARATECT -> 0.85f;
            case GREAT_POISON_TARATECT, GREAT_TARATECT -> 1.6f;
            case EDE_SAINE -> 0.6f;
            case ZANA_HOROWA -> 1.1f;
            case ARCH_TARATECT -> 1.4f;
            case GREATER_TARATECT, GREATER_POISON_TARATECT, ORTHOCADINAHT -> 3f;
            case QUEEN_TARATECT -> 3.5f;
            case ARACHNE, PUPPET_TARATECT, ORIGIN_TARATECT -> 1.0f;
            // Unlike the other tables this switch has a default, so spider evolutions not named
            // here get 1.0 and new constants compile without a case.
            default -> 1.0f;
        };
    }

    private static float getEarthDragonScale(EarthDragonEvolution evo) {
        return switch (evo) {
            // Earth dragon forms span a wide range, from 0.3 for ELROE_KOLIFT to 3.0 for
            // EARTH_DRAGON_ARABA.
            case EARTH_DRAGON_ARABA -> 3.0f;
            case ELROE_KOLIFT -> 0.3f;
            case ELROE_KOBALT -> 0.35f;
            case ELROE_KOVASH -> 0.6f;
        };
    }

    private static float getBeeScale(BeeEvolution evo) {
        return switch (evo) {
            case FINJICOTE -> 0.8f;
            case HIGH_FINJICOTE -> 1.0f;
        };
    }

    private static float getSnailScale(SnailEvolution evo) {
        return switch (evo) {
            // The snail line grows from 0.25 at SMALL_LESSER_SNAIL to 3.2 at GAIA_CARAPACE, and
            // its side branches stay near 1.0.
            case SMALL_LESSER_SNAIL -> 0.25f;
            case SMALL_GREEN_SNAIL -> 0.45f;
            case GREEN_SNAIL -> 0.8f;
            case IRON_SHELL_SNAIL -> 1.3f;
            case FORTRESS_SNAIL -> 2.0f;
            case GAIA_CARAPACE -> 3.2f;
            case MAIDEN_CORN_SNAIL -> 0.85f;
            case HARVEST_BARONESS -> 1.1f;
            case CORN_MAID_VALKYRIE -> 1.4f;
            case SCALED_SLIME_SNAIL -> 0.75f;
            case GREATER_SCALED_SNAIL -> 1.0f;
            case ARCH_SCALED_SNAIL -> 1.3f;
            case CORN_CARAPACE_PRINCESS -> 1.0f;
        };
    }
}
