/*
 * Resizes a player's hitbox to match their current evolution, and supplies the per-evolution scale
 * factor that rendering also uses. On each size event for an initialized non-human player, it
 * either swaps in a fixed box from BoundBoxRegistry when the race model is shown, or scales the
 * pending size by getScaleForEvolution. getScaleForEvolution sends the evolution to one small
 * table per enum family, and a null evolution or an unlisted family yields 1.0, meaning no change.
 * The login handler calls m_6210_ on the joining server player.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.evolution.basilisk.BasiliskEvolution;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.fish.FishEvolution;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.core.evolution.mouse.MouseEvolution;
import com.aldeto.mod.core.evolution.penguin.PenguinEvolution;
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

@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SizeHandler {

    /**
     * LOWEST priority makes this run after handlers at higher priorities, so the size it sets is
     * the final one, and the non-race branch scales whatever size earlier handlers left in
     * getNewSize rather than a fixed base size.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntitySize(EntityEvent.Size event) {
        if (!(event.getEntity() instanceof Player player)) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // Capability data that is not yet initialized leaves the vanilla size alone.
            if (!data.isInitialized()) return;

            // Human form, human race and vampire race all keep the normal player size, whatever
            // evolution is stored.
            boolean isHuman = data.isHumanForm() || data.isHumanRace() || data.isVampireRace();
            if (isHuman) return;

            Evolution evo = data.getCurrentEvolution();

            // With the race model shown, the box comes whole from BoundBoxRegistry, so
            // getScaleForEvolution is not applied on top of it.
            if (data.isRenderRaceModel()) {
                // race model: use the evolution's own bounding box directly
                EntityDimensions box = BoundBoxRegistry.getAABBForEvolution(evo);
                event.setNewSize(box);
                // Eye height is derived from box.f_20378_: 0.2 of it while sleeping and 0.85
                // otherwise, so a value of 2.0 gives 0.4 asleep and 1.7 in any other pose.
                float eyeH = event.getPose() == Pose.SLEEPING ? box.f_20378_ * 0.2F : box.f_20378_ * 0.85F;
                event.setNewEyeHeight(eyeH);
            } else {
                float scale = getScaleForEvolution(evo);
                // A factor of exactly 1.0 skips the call and leaves the pending size as it was; a
                // goblin OGRE, for example, passes 1.5 to m_20388_.
                if (scale != 1.0f) {
                    event.setNewSize(event.getNewSize().m_20388_(scale));
                }
            }
        });
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
        // Only the server-side player is handled; m_6210_ is called on it once at login.
        if (event.getEntity() instanceof ServerPlayer sp) {
            sp.m_6210_();
        }
    }

    /**
     * Public because SizeHandlerClient calls it for render scaling, so the hitbox and the drawn
     * model get the same factor. Each instanceof test routes to that family's table; null,
     * HumanEvolution, MonkeyEvolution and any type not listed return 1.0. Example:
     * SpiderEvolution.QUEEN_TARATECT goes to getSpiderScale and returns 3.5.
     */
    public static float getScaleForEvolution(Evolution evo) {
        if (evo == null) return 1.0f;
        if (evo instanceof GoblinEvolution) return getGoblinScale((GoblinEvolution) evo);
        if (evo instanceof HumanEvolution) return 1.0f;
        if (evo instanceof FrogEvolution) return getFrogScale((FrogEvolution) evo);
        if (evo instanceof SnakeEvolution) return getSnakeScale((SnakeEvolution) evo);
        if (evo instanceof RandanelEvolution) return getDinoScale((RandanelEvolution) evo);
        if (evo instanceof BugEvolution) return getBugScale((BugEvolution) evo);
        if (evo instanceof CentipedeEvolution) return getCentipedeScale((CentipedeEvolution) evo);
        if (evo instanceof SnailEvolution) return getSnailScale((SnailEvolution) evo);
        if (evo instanceof SpiderEvolution) return getSpiderScale((SpiderEvolution) evo);
        if (evo instanceof BasiliskEvolution) return getBasiliskScale((BasiliskEvolution) evo);
        if (evo instanceof EarthDragonEvolution) return getEarthDragonScale((EarthDragonEvolution) evo);
        if (evo instanceof LightDragonEvolution) return getLightDragonScale((LightDragonEvolution) evo);
        if (evo instanceof MonkeyEvolution) return 1.0f;
        if (evo instanceof BeeEvolution) return getBeeScale((BeeEvolution) evo);
        if (evo instanceof PenguinEvolution) return getPenguinScale((PenguinEvolution) evo);
        if (evo instanceof MouseEvolution) return getMouseScale((MouseEvolution) evo);
        if (evo instanceof FishEvolution) return getFishScale((FishEvolution) evo);
        return 1.0f;
    }

    private static float getGoblinScale(GoblinEvolution evo) {
        // A switch expression with no default must cover every enum constant, so adding a
        // GoblinEvolution constant stops compilation until it gets a case here; the same holds for
        // every table below except getSpiderScale. HOBGOBLIN and ONI map to 1.0 and so leave the
        // size unchanged.
        return switch (evo) {
            case GOBLIN -> 0.5f;
            case GOBLIN_FIGHTER, GOBLIN_RANGER, GOBLIN_SHAMAN -> 0.65f;
            case HOBGOBLIN -> 1.0f;
            case HIGH_GOBLIN -> 1.25f;
            case OGRE, OGRE_SHAMAN -> 1.5f;
            case HIGH_OGRE -> 1.7f;
            case OGRE_GENERAL, OGRE_KING -> 2.0f;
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

    /**
     * 4.0 is the largest factor in any of these tables.
     */
    private static float getSnakeScale(SnakeEvolution evo) {
        return switch (evo) {
            case ELROE_BALADORADO -> 4.0f;
        };
    }

    private static float getSpiderScale(SpiderEvolution evo) {
        // Unlike the other tables this one has a default, so a new SpiderEvolution constant still
        // compiles and silently gets 1.0. SMALL_LESSER_TARATECT's 0.2 is the smallest factor in
        // any table.
        return switch (evo) {
            case SMALL_LESSER_TARATECT -> 0.2f;
            case SMALL_TARATECT, SMALL_POISON_TARATECT, ZOA_ELE, MINIMUM_LESSER_HORO_NEIA -> 0.4f;
            case LESSER_TARATECT, POISON_TARATECT, LESSER_POISON_TARATECT, TARATECT -> 0.85f;
            case GREAT_POISON_TARATECT, GREAT_TARATECT -> 1.6f;
            case EDE_SAINE -> 0.6f;
            case ZANA_HOROWA -> 1.1f;
            case ARCH_TARATECT -> 1.4f;
            case GREATER_TARATECT, GREATER_POISON_TARATECT, ORTHOCADINAHT -> 3.0f;
            case QUEEN_TARATECT -> 3.5f;
            case ARACHNE, PUPPET_TARATECT, ORIGIN_TARATECT -> 1.0f;
            default -> 1.0f;
        };
    }

    private static float getEarthDragonScale(EarthDragonEvolution evo) {
        return switch (evo) {
            case ELROE_KOLIFT -> 0.3f;
            case ELROE_KOBALT -> 0.35f;
            case ELROE_KOVASH -> 0.6f;
            case ELROE_KORAITH -> 1.2f;
            case EARTH_DRAGON_ARABA -> 3.0f;
        };
    }

    private static float getLightDragonScale(LightDragonEvolution evo) {
        return switch (evo) {
            case LIGHT_WYRM -> 1.5f;
            case LIGHT_DRAGON_BYAKU -> 3.0f;
        };
    }

    private static float getBeeScale(BeeEvolution evo) {
        return switch (evo) {
            case FINJICOTE -> 0.8f;
            case HIGH_FINJICOTE -> 1.0f;
        };
    }

    private static float getBasiliskScale(BasiliskEvolution evo) {
        return switch (evo) {
            case ELROE_BASILISK -> 0.5f;
        };
    }

    private static float getPenguinScale(PenguinEvolution evo) {
        return switch (evo) {
            case ELROE_PECKATOT -> 0.85f;
        };
    }

    private static float getMouseScale(MouseEvolution evo) {
        return switch (evo) {
            case ELROE_GREYM -> 0.3f;
        };
    }

    private static float getFishScale(FishEvolution evo) {
        return switch (evo) {
            case ELROE_DAZNATCH -> 0.7f;
        };
    }

    private static float getSnailScale(SnailEvolution evo) {
        // Values do not follow case order: after GAIA_CARAPACE reaches 3.2, MAIDEN_CORN_SNAIL and
        // SCALED_SLIME_SNAIL start again below 1.0 at 0.85 and 0.75.
        return switch (evo) {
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
