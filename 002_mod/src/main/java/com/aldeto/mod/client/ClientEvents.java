/*
 * Client-only setup for the mod, run from events on the mod bus. onClientSetup gives both poison
 * fluid blocks a render layer and registers a "skill_type" item property on the magic book. That
 * property turns the book's stored skill id into a number from 0.0 to 0.999. registerRenderers
 * binds a renderer factory to each entity type and attaches a thread-bind layer to most creature
 * renderers. addLayers then walks the skin map after the renderers exist and adds a
 * ThreadBindGeoLayer to each Geo living renderer there that lacks one.
 */
package com.aldeto.mod.client;

import com.aldeto.mod.client.renderer.AnogratchRenderer;
import com.aldeto.mod.client.renderer.CentipedeBodySegmentRenderer;
import com.aldeto.mod.client.renderer.CentipedeTailRenderer;
import com.aldeto.mod.client.renderer.DarkBulletRenderer;
import com.aldeto.mod.client.renderer.DarkSlashRenderer;
import com.aldeto.mod.client.renderer.EarthBallProjectileRenderer;
import com.aldeto.mod.client.renderer.EarthDragonArabaRenderer;
import com.aldeto.mod.client.renderer.ElroeBaladoradoRenderer;
import com.aldeto.mod.client.renderer.ElroeFerectRenderer;
import com.aldeto.mod.client.renderer.ElroeFrogRenderer;
import com.aldeto.mod.client.renderer.ElroeGastruchRenderer;
import com.aldeto.mod.client.renderer.ElroeGeafrogRenderer;
import com.aldeto.mod.client.renderer.ElroeRandanelRenderer;
import com.aldeto.mod.client.renderer.EnergyBallRenderer;
import com.aldeto.mod.client.renderer.FinjicoteRenderer;
import com.aldeto.mod.client.renderer.FireballProjectileRenderer;
import com.aldeto.mod.client.renderer.GoblinRenderer;
import com.aldeto.mod.client.renderer.HighFinjicoteRenderer;
import com.aldeto.mod.client.renderer.HumanoidVillagerRenderer;
import com.aldeto.mod.client.renderer.PebbleProjectileRenderer;
import com.aldeto.mod.client.renderer.SmallLesserSnailRenderer;
import com.aldeto.mod.client.renderer.SmallLesserTaratectRenderer;
import com.aldeto.mod.client.renderer.SmallTaratectRenderer;
import com.aldeto.mod.client.renderer.SnakeBodySegmentRenderer;
import com.aldeto.mod.client.renderer.SnakeTailRenderer;
import com.aldeto.mod.client.renderer.WaterFlowRenderer;
import com.aldeto.mod.client.renderer.layer.SnakeThreadBindGeoLayer;
import com.aldeto.mod.client.renderer.layer.ThreadBindGeoLayer;
import com.aldeto.mod.data.FluidRegistry;
import com.aldeto.mod.data.ItemRegistry;
import com.aldeto.mod.data.MobRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * value = Dist.CLIENT keeps this subscriber from being loaded on a dedicated server, and the MOD
 * bus is where the setup and renderer events below are fired.
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClientEvents {
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Work passed to enqueueWork runs on the main thread after the parallel setup phase, so
        // these registry writes do not race with other mods' setup.
        event.enqueueWork(() -> {
            // Both the source and the flowing variant are set, so the fluid uses the same layer
            // whichever state its block shows.
            ItemBlockRenderTypes.setRenderLayer(FluidRegistry.POISON_FLUID_SOURCE.get(), RenderType.m_110466_());
            ItemBlockRenderTypes.setRenderLayer(FluidRegistry.POISON_FLUID_FLOWING.get(), RenderType.m_110466_());

            // Item model overrides can match this key, and they compare against the float that the
            // function below returns.
            ResourceLocation skillTypeProperty = new ResourceLocation("aldeto", "skill_type");
            // The function is called with stack, level, holder and seed, but only the stack is
            // read.
            ItemProperties.register(ItemRegistry.MAGIC_BOOK.get(), skillTypeProperty, (stack, level, entity, seed) -> {
                // A book without tag data, or without a "skill" entry, falls through to 0.0.
                if (stack.m_41782_() && stack.m_41783_().m_128441_("skill")) {
                    String skillId = stack.m_41783_().m_128461_("skill");
                    if (!skillId.isEmpty()) {
                        // Adding up the char codes ignores order, so "ab" and "ba" give the same
                        // value.
                        int sum = 0;
                        for (char c : skillId.toCharArray()) {
                            sum += c;
                        }
                        // For example, "ab" gives 97 + 98 = 195, and 195 % 1000 = 195, which
                        // returns 0.195. A sum of 2000 gives 0.0, the same value as a book with no
                        // skill.
                        return (float) (sum % 1000) / 1000.0f;
                    }
                }
                // An empty skill id also reaches this line.
                return 0.0f;
            });
        });
    }

    /**
     * エンティティレンダラの登録
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // A vanilla entity type, f_20492_, is also given a mod renderer here.
        event.registerEntityRenderer(EntityType.f_20492_, HumanoidVillagerRenderer::new);
        event.registerEntityRenderer(MobRegistry.PEBBLE_PROJECTILE.get(), PebbleProjectileRenderer::new);
        // ThrownItemRenderer draws the entity as a flat item sprite, so no model of its own is
        // needed.
        event.registerEntityRenderer(MobRegistry.SPIDER_WEB_PROJECTILE.get(), ThrownItemRenderer::new);
        // NoopRenderer draws nothing, so the trap, bind, shell and lightning flow entities are
        // invisible on the client.
        event.registerEntityRenderer(MobRegistry.SPIDER_WEB_TRAP.get(), NoopRenderer::new);
        event.registerEntityRenderer(MobRegistry.SPIDER_WEB_BIND.get(), NoopRenderer::new);
        event.registerEntityRenderer(MobRegistry.ENERGY_BALL.get(), EnergyBallRenderer::new);
        event.registerEntityRenderer(MobRegistry.WATER_FLOW.get(), WaterFlowRenderer::new);
        event.registerEntityRenderer(MobRegistry.EARTH_BALL_PROJECTILE.get(), EarthBallProjectileRenderer::new);
        event.registerEntityRenderer(MobRegistry.FIREBALL_PROJECTILE.get(), FireballProjectileRenderer::new);
        event.registerEntityRenderer(MobRegistry.FORTRESS_SHELL.get(), NoopRenderer::new);
        event.registerEntityRenderer(MobRegistry.LIGHTNING_FLOW.get(), NoopRenderer::new);
        event.registerEntityRenderer(MobRegistry.DARK_BULLET.get(), DarkBulletRenderer::new);
        event.registerEntityRenderer(MobRegistry.DARK_SLASH.get(), DarkSlashRenderer::new);

        // Each creature factory builds its renderer and attaches the layer before returning it, so
        // every renderer the factory makes gets its own layer instance.
        event.registerEntityRenderer(MobRegistry.SMALL_LESSER_TARATECT.get(), ctx -> {
            SmallLesserTaratectRenderer renderer = new SmallLesserTaratectRenderer(ctx);
            
            // geo版の拘束レイヤーを追加
            renderer.addRenderLayer(new ThreadBindGeoLayer<>(renderer));
            
            // The layer has to be added before this return, because the returned object is the
            // renderer that gets used.
            return renderer;
        });

        event.registerEntityRenderer(MobRegistry.SMALL_TARATECT.get(), ctx -> {
            SmallTaratectRenderer renderer = new SmallTaratectRenderer(ctx);
            renderer.addRenderLayer(new ThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        event.registerEntityRenderer(MobRegistry.ELROE_FROG.get(), ctx -> {
            ElroeFrogRenderer renderer = new ElroeFrogRenderer(ctx);
            renderer.addRenderLayer(new ThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        event.registerEntityRenderer(MobRegistry.ELROE_GEAFROG.get(), ctx -> {
            ElroeGeafrogRenderer renderer = new ElroeGeafrogRenderer(ctx);
            renderer.addRenderLayer(new ThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        event.registerEntityRenderer(MobRegistry.GOBLIN.get(), ctx -> {
            GoblinRenderer renderer = new GoblinRenderer(ctx);
            renderer.addRenderLayer(new ThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        event.registerEntityRenderer(MobRegistry.ELROE_BALADORADO.get(), ctx -> {
            ElroeBaladoradoRenderer renderer = new ElroeBaladoradoRenderer(ctx);
            renderer.addRenderLayer(new ThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        event.registerEntityRenderer(MobRegistry.ELROE_RANDANEL.get(), ctx -> {
            ElroeRandanelRenderer renderer = new ElroeRandanelRenderer(ctx);
            renderer.addRenderLayer(new ThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        event.registerEntityRenderer(MobRegistry.ELROE_GASTRUCH.get(), ctx -> {
            ElroeGastruchRenderer renderer = new ElroeGastruchRenderer(ctx);
            renderer.addRenderLayer(new ThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        // ELROE_FERECT and the four centipede and snake segment types use SnakeThreadBindGeoLayer,
        // while the other creatures use ThreadBindGeoLayer.
        event.registerEntityRenderer(MobRegistry.ELROE_FERECT.get(), ctx -> {
            ElroeFerectRenderer renderer = new ElroeFerectRenderer(ctx);
            renderer.addRenderLayer(new SnakeThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        event.registerEntityRenderer(MobRegistry.CENTIPEDE_BODY_SEGMENT.get(), ctx -> {
            CentipedeBodySegmentRenderer renderer = new CentipedeBodySegmentRenderer(ctx);
            renderer.addRenderLayer(new SnakeThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        event.registerEntityRenderer(MobRegistry.CENTIPEDE_TAIL.get(), ctx -> {
            CentipedeTailRenderer renderer = new CentipedeTailRenderer(ctx);
            renderer.addRenderLayer(new SnakeThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        event.registerEntityRenderer(MobRegistry.SNAKE_BODY_SEGMENT.get(), ctx -> {
            SnakeBodySegmentRenderer renderer = new SnakeBodySegmentRenderer(ctx);
            renderer.addRenderLayer(new SnakeThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        event.registerEntityRenderer(MobRegistry.SNAKE_TAIL.get(), ctx -> {
            SnakeTailRenderer renderer = new SnakeTailRenderer(ctx);
            renderer.addRenderLayer(new SnakeThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        event.registerEntityRenderer(MobRegistry.EARTH_DRAGON_ARABA.get(), ctx -> {
            EarthDragonArabaRenderer renderer = new EarthDragonArabaRenderer(ctx);
            renderer.addRenderLayer(new ThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        event.registerEntityRenderer(MobRegistry.SMALL_LESSER_SNAIL.get(), ctx -> {
            SmallLesserSnailRenderer renderer = new SmallLesserSnailRenderer(ctx);
            renderer.addRenderLayer(new ThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        event.registerEntityRenderer(MobRegistry.ANOGRATCH.get(), ctx -> {
            AnogratchRenderer renderer = new AnogratchRenderer(ctx);
            renderer.addRenderLayer(new ThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        event.registerEntityRenderer(MobRegistry.FINJICOTE.get(), ctx -> {
            FinjicoteRenderer renderer = new FinjicoteRenderer(ctx);
            renderer.addRenderLayer(new ThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        event.registerEntityRenderer(MobRegistry.HIGH_FINJICOTE.get(), ctx -> {
            HighFinjicoteRenderer renderer = new HighFinjicoteRenderer(ctx);
            renderer.addRenderLayer(new ThreadBindGeoLayer<>(renderer));
            return renderer;
        });

        // These use the same item-sprite renderer as the spider web projectile.
        event.registerEntityRenderer(MobRegistry.POISON_BALL.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(MobRegistry.EXPEL_PROJECTILE.get(), ThrownItemRenderer::new);
    }

    /**
     * AddLayers fires after the renderers have been created, so the skin map already holds its
     * renderers when this runs.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // スキンマップ内のGeoレンダラに、未追加なら拘束レイヤーを追加
        for (EntityRenderer<?> renderer : Minecraft.m_91087_().m_91290_().getSkinMap().values()) {
            // Both checks are needed: getRenderLayers comes from GeoEntityRenderer, and only
            // renderers that are also LivingEntityRenderer receive the layer.
            if (renderer instanceof GeoEntityRenderer && renderer instanceof LivingEntityRenderer) {
                boolean hasLayer = false;
                // Only a ThreadBindGeoLayer counts as present here, so a renderer that already has
                // one is left alone and this loop adds at most one.
                for (Object layer : ((GeoEntityRenderer<?>) renderer).getRenderLayers()) {
                    if (layer instanceof ThreadBindGeoLayer<?>) {
                        hasLayer = true;
                        break;
                    }
                }
                if (!hasLayer) {
                    addGeoLayer((GeoEntityRenderer) renderer);
                }
            }
        }
    }

    /**
     * The parameter uses the raw GeoEntityRenderer type so the generic layer can be built for a
     * renderer whose entity type is only known as a wildcard.
     */
    private static void addGeoLayer(GeoEntityRenderer renderer) {
        renderer.addRenderLayer(new ThreadBindGeoLayer<>(renderer));
    }
}
