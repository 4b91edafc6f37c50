/*
 * Scales the drawn player model by the same factor SizeHandler uses for the hitbox, wrapping each
 * player render in a matched pair of pose stack calls. Pre calls m_85836_ and then m_85841_ with
 * the factor on all three axes, and Post calls m_85849_ under the same conditions. Both handlers
 * must keep identical tests, or the calls stop pairing up.
 */
package com.aldeto.mod.core.evolution;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class SizeHandlerClient {

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        // Exceptions are printed and swallowed so a failure in the capability lookup does not
        // propagate out of the render event.
        try {
            Player player = event.getEntity();
            SpiderCapability.getSpiderData(player).ifPresent(data -> { if (!data.isInitialized()) return;
                boolean isHuman = data.isHumanForm() || data.isHumanRace() || data.isVampireRace();
                float scale = isHuman ? 1.0f : SizeHandler.getScaleForEvolution(data.getCurrentEvolution());
                if (scale != 1.0f) {
                    event.getPoseStack().m_85836_();
                    event.getPoseStack().m_85841_(scale, scale, scale);
                    // Very small players are shifted up while swimming.
                    if (player.m_6069_() && scale < 0.2f) {
                        event.getPoseStack().m_85837_(0, 1, 0);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        try {
            Player player = event.getEntity();
            // Post checks isInitialized after computing the scale instead of returning early, but
            // it reaches m_85849_ under exactly the condition Pre used.
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                boolean isHuman = data.isHumanForm() || data.isHumanRace() || data.isVampireRace();
                float scale = isHuman ? 1.0f : SizeHandler.getScaleForEvolution(data.getCurrentEvolution());
                if (data.isInitialized() && scale != 1.0f) {
                    event.getPoseStack().m_85849_();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
