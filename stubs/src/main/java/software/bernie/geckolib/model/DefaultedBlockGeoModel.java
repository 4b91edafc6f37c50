// Stand-in for GeckoLib's software.bernie.geckolib.model.DefaultedBlockGeoModel: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** A block model whose files follow from one id: geo/block, textures/block and animations/block. */
public class DefaultedBlockGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation modelPath;
    private final ResourceLocation texturePath;
    private final ResourceLocation animationPath;

    public DefaultedBlockGeoModel(ResourceLocation assetSubpath) {
        String ns = assetSubpath.m_135827_();
        String path = assetSubpath.m_135815_();
        this.modelPath = new ResourceLocation(ns, "geo/block/" + path + ".geo.json");
        this.texturePath = new ResourceLocation(ns, "textures/block/" + path + ".png");
        this.animationPath = new ResourceLocation(ns, "animations/block/" + path + ".animation.json");
    }

    @Override
    public ResourceLocation getModelResource(T animatable) { return modelPath; }

    @Override
    public ResourceLocation getTextureResource(T animatable) { return texturePath; }

    @Override
    public ResourceLocation getAnimationResource(T animatable) { return animationPath; }
}
