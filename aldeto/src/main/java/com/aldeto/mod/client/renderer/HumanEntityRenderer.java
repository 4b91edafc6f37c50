/*
 * Draws HumanEntity as a humanoid, choosing a broad or slim model and a texture path from the
 * entity's gender and skin variant. The render method first swaps in the model for the entity's
 * gender and lets the base class draw it. For entities whose race or evolution id is "vampire", it
 * then draws the same model again with a pale overlay value, inside its own push and pop of the
 * pose stack. Texture locations are built once per gender and variant and reused from a static
 * cache shared by all instances.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.entity.humans.HumanEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * 人类实体渲染器
 * 使用 Villager 材质目录结构
 * 支持外貌变体
 */
public class HumanEntityRenderer extends HumanoidMobRenderer<HumanEntity, HumanoidModel<HumanEntity>> {
    
    /**
     * Static and concurrent, so every renderer instance shares one map; it gains one entry for
     * each distinct gender and variant pair that gets drawn.
     */
    private static final Map<String, ResourceLocation> TEXTURE_CACHE = new ConcurrentHashMap<>();
    private static final ResourceLocation DEFAULT_TEXTURE =
            new ResourceLocation("aldeto", "textures/entity/villager/male/male_0.png");
    /**
     * Both models are built once in the constructor; the render method switches between them for
     * each entity.
     */
    private final HumanoidModel<HumanEntity> broadModel;
    private final HumanoidModel<HumanEntity> slimModel;
    
    public HumanEntityRenderer(EntityRendererProvider.Context context) {
        // The model passed to super is built from the same layer as broadModel; the render method
        // replaces it before each draw.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_)), 0.5f);
        this.broadModel = new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_));
        this.slimModel = new HumanoidModel<>(context.m_174023_(ModelLayers.f_171166_));
    }

    @Override
    public ResourceLocation m_5478_(HumanEntity entity) {
        // Anything other than female falls into the male directory and prefix.
        String genderDir = entity.isFemale() ? "female" : "male";
        String prefix = entity.isFemale() ? "female_" : "male_";
        int variant = entity.getSkinVariant();

        // The key leaves out the namespace and the ".png" extension but still maps one-to-one to a
        // path; a female with variant 2 gets the key "female/female_2".
        String cacheKey = genderDir + "/" + prefix + variant;

        // For that key, the texture location is
        // aldeto:textures/entity/villager/female/female_2.png, which is built on first use and
        // then reused.
        return TEXTURE_CACHE.computeIfAbsent(cacheKey, k ->
                new ResourceLocation("aldeto", "textures/entity/villager/" + genderDir + "/" + prefix + variant + ".png")
        );
    }

    @Override
    public void m_7392_(HumanEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The model must be swapped before super renders, because the base class draws whatever
        // f_115290_ holds at that point.
        this.f_115290_ = entity.isFemale() ? this.slimModel : this.broadModel;
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        
        // 吸血鬼皮肤渲染——在主渲染之后执行
        if (entity == null) return;
        try {
            // The comparison is written as "vampire".equals(...), so a null race or evolution id
            // counts as not vampire instead of throwing.
            boolean isVampire = "vampire".equals(entity.getMobRaceId()) 
                    || "vampire".equals(entity.getMobEvolutionId());
            if (!isVampire) return;
            
            // 叠加苍白白色覆盖渲染——不修改纹理资源
            int paleOverlay = OverlayTexture.m_118093_(OverlayTexture.m_118088_(0.18f),
                    OverlayTexture.m_118096_(false));
            // The overlay pass uses the same texture that m_5478_ returns for the entity, so the
            // pale tint lines up with the skin's UVs.
            VertexConsumer vcWhite = buffer.m_6299_(
                    RenderType.m_110458_(m_5478_(entity)));
            // Push and pop keep the pose stack balanced for the rest of the frame. Inside, the
            // body turn, flip and offset that super applied (and popped) are applied again, so the
            // overlay lies on the drawn model.
            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_)));
            poseStack.m_85841_(-1.0f, -1.0f, 1.0f);
            poseStack.m_252880_(0.0f, -1.501f, 0.0f);
            // All four colour arguments are 1f, so the overlay comes only from paleOverlay, drawn
            // with the model returned by m_7200_().
            this.m_7200_().m_7695_(poseStack, vcWhite, packedLight, 
                    paleOverlay, 1f, 1f, 1f, 1f);
            poseStack.m_85849_();
        } catch (Throwable t) {
            // Any throwable from the overlay pass is logged instead of thrown, so the main model
            // that super already drew stays on screen.
            AldeToMod.LOGGER.error("[HumanEntityRenderer] vampire skin whitening CRASHED", t);
        }
    }
}
