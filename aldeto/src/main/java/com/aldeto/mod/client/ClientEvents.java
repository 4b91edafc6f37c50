/*
 * Wires up client-side rendering in three mod-bus handlers. onClientSetup assigns block render
 * layers to the poison fluid's source and flowing forms and to the kiln. It also registers a
 * skill_type item property on the magic book, computed from the string under the stack's "skill"
 * tag. registerRenderers maps each entity type to a renderer factory, and most Geo mob factories
 * attach a thread-binding layer to every renderer they build; it also registers three block entity
 * renderers. addLayers then walks the renderers in the skin map, adding the thread layer to Geo
 * living renderers that lack one and two more layers to each player renderer.
 */
package com.aldeto.mod.client;

import com.aldeto.mod.client.renderer.AnogratchRenderer;
import com.aldeto.mod.client.renderer.BlackMagicMissileRenderer;
import com.aldeto.mod.client.renderer.BlackSpearRenderer;
import com.aldeto.mod.client.renderer.CentipedeBodySegmentRenderer;
import com.aldeto.mod.client.renderer.CentipedeTailRenderer;
import com.aldeto.mod.client.renderer.DarkBulletRenderer;
import com.aldeto.mod.client.renderer.DarkSlashRenderer;
import com.aldeto.mod.client.renderer.EarthBallProjectileRenderer;
import com.aldeto.mod.client.renderer.EarthDragonArabaRenderer;
import com.aldeto.mod.client.renderer.EggEntityRenderer;
import com.aldeto.mod.client.renderer.ElroeBaladoradoRenderer;
import com.aldeto.mod.client.renderer.ElroeBasiliskRenderer;
import com.aldeto.mod.client.renderer.ElroeDaznatchRenderer;
import com.aldeto.mod.client.renderer.ElroeFerectRenderer;
import com.aldeto.mod.client.renderer.ElroeFrogRenderer;
import com.aldeto.mod.client.renderer.ElroeGastruchRenderer;
import com.aldeto.mod.client.renderer.ElroeGeafrogRenderer;
import com.aldeto.mod.client.renderer.ElroeGreymRenderer;
import com.aldeto.mod.client.renderer.ElroeGunerushRenderer;
import com.aldeto.mod.client.renderer.ElroeGunesevenRenderer;
import com.aldeto.mod.client.renderer.ElroeKoliftRenderer;
import com.aldeto.mod.client.renderer.ElroePeckatotRenderer;
import com.aldeto.mod.client.renderer.ElroeRandanelRenderer;
import com.aldeto.mod.client.renderer.EnergyBallRenderer;
import com.aldeto.mod.client.renderer.FinjicoteRenderer;
import com.aldeto.mod.client.renderer.FireballProjectileRenderer;
import com.aldeto.mod.client.renderer.GenericAldetoMobRenderer;
import com.aldeto.mod.client.renderer.GoblinRenderer;
import com.aldeto.mod.client.renderer.HighFinjicoteRenderer;
import com.aldeto.mod.client.renderer.HumanEntityRenderer;
import com.aldeto.mod.client.renderer.HumanoidVillagerRenderer;
import com.aldeto.mod.client.renderer.HybridAldetoMobRenderer;
import com.aldeto.mod.client.renderer.LesserTaratectRenderer;
import com.aldeto.mod.client.renderer.PebbleProjectileRenderer;
import com.aldeto.mod.client.renderer.SmallLesserSnailRenderer;
import com.aldeto.mod.client.renderer.SmallLesserTaratectRenderer;
import com.aldeto.mod.client.renderer.SmallPoisonTaratectRenderer;
import com.aldeto.mod.client.renderer.SmallTaratectRenderer;
import com.aldeto.mod.client.renderer.SnakeBodySegmentRenderer;
import com.aldeto.mod.client.renderer.SnakeTailRenderer;
import com.aldeto.mod.client.renderer.StoneStatueBlockEntityRenderer;
import com.aldeto.mod.client.renderer.TaratectRenderer;
import com.aldeto.mod.client.renderer.ThreadHookRenderer;
import com.aldeto.mod.client.renderer.WaterFlowRenderer;
import com.aldeto.mod.client.renderer.ZoaEleRenderer;
import com.aldeto.mod.client.renderer.block.ForgingAnvilBER;
import com.aldeto.mod.client.renderer.block.KumoStatueBlockEntityRenderer;
import com.aldeto.mod.client.renderer.layer.SnakeThreadBindGeoLayer;
import com.aldeto.mod.client.renderer.layer.ThreadBindGeoLayer;
import com.aldeto.mod.data.FluidRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * This class is on the MOD bus and only on the client, so it receives lifecycle and
 * renderer-registration events, not in-game events.
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClientEvents {

    /**
     * Both fluid entries and the kiln entry are keyed by the fluid or block object itself. Any
     * further fluid variant or block that needs a layer therefore gets its own line inside the
     * same queued lambda.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // FMLClientSetupEvent handlers can run in parallel across mods. enqueueWork moves these
        // writes to shared vanilla tables onto the main thread so they don't race.
        event.enqueueWork(() -> {
            // 流体の描画レイヤーを解決
            ItemBlockRenderTypes.setRenderLayer(FluidRegistry.POISON_FLUID_SOURCE.get(), RenderType.m_110466_());
            // The flowing fluid is a separate object from the source and needs its own entry.
            ItemBlockRenderTypes.setRenderLayer(FluidRegistry.POISON_FLUID_FLOWING.get(), RenderType.m_110466_());

            // 窯ブロック：カットアウトレイヤーに設定
            ItemBlockRenderTypes.setRenderLayer(
                    com.aldeto.mod.data.BlockRegistry.KILN.get(),
                    RenderType.m_110463_()
            );

            // 魔書アイテムのスキル種類別モデルオーバーライド
            // skill_type プロパティ: スキル名の文字コード合計を1000で割った余りを1000で割った 0.000〜0.999 の float
            // JSON の overrides で各範囲にモデルを割り当て可能
            net.minecraft.resources.ResourceLocation skillTypeProperty =
                    new net.minecraft.resources.ResourceLocation("aldeto", "skill_type");

            // For example, "abc" sums to 97+98+99 = 294 and gives 0.294, and a sum of 1294 also
            // gives 0.294. Names made of the same characters in any order, such as "ab" and "ba",
            // share a value, so override ranges cannot tell them apart.
            ItemProperties.register(
                    com.aldeto.mod.data.ItemRegistry.MAGIC_BOOK.get(),
                    skillTypeProperty,
                    (stack, level, entity, seed) -> {
                        // If either check fails the result is 0.0. That is also the value for a
                        // name whose code sum is an exact multiple of 1000.
                        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("skill")) return 0.0F;
                        // This read is reached only when the stack has a tag and that tag holds
                        // the "skill" key, so it never runs on a stack where either is missing.
                        String skillId = stack.m_41783_().m_128461_("skill");
                        // An empty id also returns 0.0 before any summing. A model range starting
                        // at 0.0 is therefore chosen for a missing tag, a missing key and an empty
                        // name alike.
                        if (skillId.isEmpty()) return 0.0F;
                        // スキル名を文字コード合計に変換して 0.000〜0.999 の float を返す
                        int sum = 0;
                        // The loop walks UTF-16 chars, so a character outside the Basic
                        // Multilingual Plane adds its two surrogate values separately. Each char
                        // adds at most 65535, so the int sum stays non-negative for names of up to
                        // 32768 chars, and the result stays within 0.000 to 0.999.
                        for (char c : skillId.toCharArray()) {
                            // A non-ASCII letter weighs far more than an ASCII one. For example,
                            // 'ス' (U+30B9) adds 12473 on its own, which by itself maps to 0.473.
                            sum = sum + (int) c;
                        }
                        // Float division gives values in steps of 0.001 from 0.000 to 0.999, never
                        // 1.0.
                        return (sum % 1000) / 1000.0F;
                    });
        });
    }

    /**
     * Each call pairs one entity type with a factory that takes the renderer context. Constructor
     * references build a bare renderer, while the lambdas further down also attach a layer before
     * returning. The first entry targets a vanilla entity type rather than one from MobRegistry.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // 村人のカスタムレンダラー
        event.registerEntityRenderer(EntityType.f_20492_, HumanoidVillagerRenderer::new);

        // カスタムエンティティ
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.PEBBLE_PROJECTILE.get(), PebbleProjectileRenderer::new);
        // 蜘蛛の糸系エンティティ
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.SPIDER_WEB_PROJECTILE.get(), ThrownItemRenderer::new);
        // NoopRenderer draws nothing, so these entities have no visible model on the client.
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.SPIDER_WEB_TRAP.get(), NoopRenderer::new);
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.SPIDER_WEB_BIND.get(), NoopRenderer::new);
        // エネルギー弾エンティティ
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.ENERGY_BALL.get(), EnergyBallRenderer::new);
        // Each projectile from here down to BLACK_MAGIC_MISSILE, apart from the two NoopRenderer
        // entries, gets its own renderer class and no extra layer.
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.WATER_FLOW.get(), WaterFlowRenderer::new);
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.EARTH_BALL_PROJECTILE.get(), EarthBallProjectileRenderer::new);
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.FIREBALL_PROJECTILE.get(), FireballProjectileRenderer::new);
        // FORTRESS_SHELL and LIGHTNING_FLOW also get NoopRenderer, so, like the web trap and bind,
        // nothing is drawn for them.
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.FORTRESS_SHELL.get(), NoopRenderer::new);
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.LIGHTNING_FLOW.get(), NoopRenderer::new);
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.DARK_BULLET.get(), DarkBulletRenderer::new);
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.DARK_SLASH.get(), DarkSlashRenderer::new);
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.BLACK_SPEAR.get(), BlackSpearRenderer::new);
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.BLACK_MAGIC_MISSILE.get(), BlackMagicMissileRenderer::new);
        // 糸フック系エンティティ
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.THREAD_HOOK.get(), ThreadHookRenderer::new);
        // ThrownItemRenderer draws the item the entity supplies, so it only fits entity types
        // whose class provides that item.
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.THREAD_PROJECTILE.get(), ThrownItemRenderer::new);

        // クモ系モブのカスタムレンダラー（糸ラッピングレイヤー付き）
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.SMALL_LESSER_TARATECT.get(), ctx -> {
            // The layer is attached inside the factory because each factory call builds a new
            // renderer instance. Every instance built when renderers are rebuilt needs its own
            // layer.
            SmallLesserTaratectRenderer r = new SmallLesserTaratectRenderer(ctx);
            // The layer is constructed with the very renderer it is attached to, and the factory
            // returns that renderer only after the layer is on it.
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        // The same build, attach and return steps repeat for each Geo mob below. Only the renderer
        // class changes, and for Ferect and the segmented mobs the layer class changes too.
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.LESSER_TARATECT.get(), ctx -> {
            LesserTaratectRenderer r = new LesserTaratectRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.SMALL_TARATECT.get(), ctx -> {
            SmallTaratectRenderer r = new SmallTaratectRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.SMALL_POISON_TARATECT.get(), ctx -> {
            SmallPoisonTaratectRenderer r = new SmallPoisonTaratectRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.ZOA_ELE.get(), ctx -> {
            ZoaEleRenderer r = new ZoaEleRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.TARATECT.get(), ctx -> {
            TaratectRenderer r = new TaratectRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        // カスタムモブのカスタムレンダラー（糸ラッピングレイヤー付き）
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.ELROE_PECKATOT.get(), ctx -> {
            ElroePeckatotRenderer r = new ElroePeckatotRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.ELROE_GREYM.get(), ctx -> {
            ElroeGreymRenderer r = new ElroeGreymRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.ELROE_FROG.get(), ctx -> {
            ElroeFrogRenderer r = new ElroeFrogRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.ELROE_GEAFROG.get(), ctx -> {
            ElroeGeafrogRenderer r = new ElroeGeafrogRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.GOBLIN.get(), ctx -> {
            GoblinRenderer r = new GoblinRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.ELROE_BALADORADO.get(), ctx -> {
            ElroeBaladoradoRenderer r = new ElroeBaladoradoRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.ELROE_RANDANEL.get(), ctx -> {
            ElroeRandanelRenderer r = new ElroeRandanelRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.ELROE_GASTRUCH.get(), ctx -> {
            ElroeGastruchRenderer r = new ElroeGastruchRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.ELROE_FERECT.get(), ctx -> {
            ElroeFerectRenderer r = new ElroeFerectRenderer(ctx);
            // Ferect and the centipede and snake segment and tail renderers take
            // SnakeThreadBindGeoLayer rather than ThreadBindGeoLayer. A new mob added here needs
            // the matching one.
            r.addRenderLayer(new SnakeThreadBindGeoLayer<>(r));
            return r;
        });
        // Body segments and tails are registered as separate entity types with separate renderer
        // classes. Each one therefore needs its own registration and its own layer.
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.CENTIPEDE_BODY_SEGMENT.get(), ctx -> {
            CentipedeBodySegmentRenderer r = new CentipedeBodySegmentRenderer(ctx);
            r.addRenderLayer(new SnakeThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.CENTIPEDE_TAIL.get(), ctx -> {
            CentipedeTailRenderer r = new CentipedeTailRenderer(ctx);
            r.addRenderLayer(new SnakeThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.SNAKE_BODY_SEGMENT.get(), ctx -> {
            SnakeBodySegmentRenderer r = new SnakeBodySegmentRenderer(ctx);
            r.addRenderLayer(new SnakeThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.SNAKE_TAIL.get(), ctx -> {
            SnakeTailRenderer r = new SnakeTailRenderer(ctx);
            r.addRenderLayer(new SnakeThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.EARTH_DRAGON_ARABA.get(), ctx -> {
            EarthDragonArabaRenderer r = new EarthDragonArabaRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.ELROE_KOLIFT.get(), ctx -> {
            ElroeKoliftRenderer r = new ElroeKoliftRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.ELROE_BASILISK.get(), ctx -> {
            ElroeBasiliskRenderer r = new ElroeBasiliskRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.ELROE_DAZNATCH.get(), ctx -> {
            ElroeDaznatchRenderer r = new ElroeDaznatchRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.SMALL_LESSER_SNAIL.get(), ctx -> {
            SmallLesserSnailRenderer r = new SmallLesserSnailRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });

        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.ANOGRATCH.get(), ctx -> {
            AnogratchRenderer r = new AnogratchRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.FINJICOTE.get(), ctx -> {
            FinjicoteRenderer r = new FinjicoteRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        // Finjicote and High Finjicote are distinct entity types, so each has its own renderer
        // factory and its own thread layer.
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.HIGH_FINJICOTE.get(), ctx -> {
            HighFinjicoteRenderer r = new HighFinjicoteRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.ELROE_GUNERUSH.get(), ctx -> {
            ElroeGunerushRenderer r = new ElroeGunerushRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.ELROE_GUNESEVEN.get(), ctx -> {
            ElroeGunesevenRenderer r = new ElroeGunesevenRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });

        // 汎用エンティティ
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.GENERIC_ALDETO_MOB.get(), ctx -> {
            // Every entity of the generic type is drawn by a renderer that has the thread layer
            // attached, like the named mobs above.
            GenericAldetoMobRenderer r = new GenericAldetoMobRenderer(ctx);
            r.addRenderLayer(new ThreadBindGeoLayer<>(r));
            return r;
        });

        // 人間レンダラー
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.HUMAN.get(), HumanEntityRenderer::new);
        // 人間の身体レンダラー
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.HUMAN_BODY.get(), HybridAldetoMobRenderer::new);

        // 卵エンティティ
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.EGG_ENTITY.get(), EggEntityRenderer::new);

        // 毒球エンティティ
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.POISON_BALL.get(), ThrownItemRenderer::new);
        // 排出物エンティティ
        event.registerEntityRenderer(com.aldeto.mod.data.MobRegistry.EXPEL_PROJECTILE.get(), ThrownItemRenderer::new);

        // 自作ブロックエンティティレンダラー
        event.registerBlockEntityRenderer(
                com.aldeto.mod.data.BlockEntityRegistry.STONE_STATUE.get(),
                StoneStatueBlockEntityRenderer::new);
        // Block entity renderers go through the same event but take a block entity type and a
        // block entity renderer factory. None of the three registered here gets an extra layer.
        event.registerBlockEntityRenderer(
                com.aldeto.mod.data.BlockEntityRegistry.KUMO_STATUE.get(),
                KumoStatueBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(
                com.aldeto.mod.data.BlockEntityRegistry.FORGING_ANVIL.get(),
                ForgingAnvilBER::new);
    }

    // skinMap のGeoレンダラーに糸レイヤーが無ければ追加する
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Skin-map renderers are not created by registerRenderers above, so their layer has to be
        // added in this handler.
        for (EntityRenderer<?> renderer :
                Minecraft.m_91087_().m_91290_().getSkinMap().values()) {
            // Entries that are both Geo renderers and LivingEntityRenderer get the thread layer;
            // player renderers get the race-model and sand-breath layers.
            if (renderer instanceof software.bernie.geckolib.renderer.GeoEntityRenderer) {
                // Being a Geo renderer is not enough on its own. Only entries that are also
                // LivingEntityRenderer are scanned, so a Geo renderer for a non-living entity in
                // the map is left unchanged.
                if (renderer instanceof net.minecraft.client.renderer.entity.LivingEntityRenderer) {
                    // The flag is reset for each renderer, so a layer found on one renderer never
                    // counts for the next.
                    boolean hasLayer = false;
                    // The scan keeps the layer at most once per renderer, even if this handler
                    // runs again on the same instance. A layer counts only if it is an instance of
                    // ThreadBindGeoLayer.
                    for (Object layer : ((software.bernie.geckolib.renderer.GeoEntityRenderer<?>) renderer).getRenderLayers()) {
                        // instanceof also matches subclasses of ThreadBindGeoLayer, so any such
                        // layer already in the list stops another one from being added.
                        if (layer instanceof ThreadBindGeoLayer) {
                            hasLayer = true;
                            // The scan stops at the first match, since one match is enough to skip
                            // adding.
                            break;
                        }
                    }
                    // The layer is added only after the whole list has been scanned, so the list
                    // is never changed while the loop above is iterating over it.
                    if (!hasLayer) {
                        addGeoLayer((software.bernie.geckolib.renderer.GeoEntityRenderer) renderer);
                    }
                }
            }
            // 玩家渲染器：种族模型层与吐沙效果层
            if (renderer instanceof net.minecraft.client.renderer.entity.player.PlayerRenderer playerRenderer) {
                // Each player renderer in the skin map gets both layers, whether or not it also
                // passed the Geo branch. Unlike the thread layer above, nothing checks for an
                // existing copy of these layers before they are added.
                playerRenderer.m_115326_(new com.aldeto.mod.client.renderer.SpiderRenderLayer(playerRenderer));
                // SandBreathRenderLayer is added right after SpiderRenderLayer, and both are
                // constructed with this same player renderer.
                playerRenderer.m_115326_(new com.aldeto.mod.client.renderer.layer.SandBreathRenderLayer(playerRenderer));
            }
        }
    }

    /**
     * The raw parameter lets the diamond infer a type for a renderer whose entity type is only
     * known as a wildcard. The unchecked and raw warnings from that are suppressed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addGeoLayer(software.bernie.geckolib.renderer.GeoEntityRenderer renderer) {
        // Each call makes a fresh layer, constructed with the renderer it is attached to, in the
        // same way as the registerRenderers factories.
        renderer.addRenderLayer(new ThreadBindGeoLayer<>(renderer));
    }
}
