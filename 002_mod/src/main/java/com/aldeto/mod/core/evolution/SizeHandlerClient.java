/*
 * Scales the rendered player model on the client by the same factor SizeHandler uses for
 * evolutions. The pre-render handler pushes the pose stack and applies a uniform scale. The
 * post-render handler pops the stack. Both handlers must reach the same decision in each frame, or
 * the pushes and pops would not pair up.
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
        try {
            Player player = event.getEntity();
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                if (!data.isInitialized()) return;
                // Human form or human race forces 1.0, and a factor of 1.0 means nothing is
                // pushed.
                float targetScale = 1.0f;
                if (!data.isHumanForm() && !data.isHumanRace()) {
                    targetScale = SizeHandler.getScaleForEvolution(data.getCurrentEvolution());
                }
        
                if (targetScale != 1.0f) {
                    // Scale the model; popped again in onRenderPlayerPost.
                    event.getPoseStack().m_85836_(); 
                    event.getPoseStack().m_85841_(targetScale, targetScale, targetScale);

                    if (player.m_6069_() && targetScale < 0.2f) {
                        event.getPoseStack().m_85837_(0.0, 1.0, 0.0);
                    }
                }
            });
        } catch (Exception exception) {
            // Exceptions are printed and swallowed so the frame still renders.
            exception.printStackTrace();
        }
    }
    
    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        try {
            Player player = event.getEntity();
            
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                float targetScale = 1.0f;
                // The factor is worked out again from the same inputs as in the pre handler, and
                // the isInitialized test moves into the condition below, so the pop happens
                // exactly when a push did.
                if (!data.isHumanForm() && !data.isHumanRace()) {
                    targetScale = SizeHandler.getScaleForEvolution(data.getCurrentEvolution());
                }
        
                if (data.isInitialized() && targetScale != 1.0f) {
                    event.getPoseStack().m_85849_();
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
