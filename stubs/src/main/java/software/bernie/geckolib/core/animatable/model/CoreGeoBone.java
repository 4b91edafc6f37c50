// Stand-in for GeckoLib's software.bernie.geckolib.core.animatable.model.CoreGeoBone: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.core.animatable.model;

public interface CoreGeoBone {
    String getName();

    float getRotX();
    float getRotY();
    float getRotZ();
    void setRotX(float value);
    void setRotY(float value);

    float getScaleX();

    float getPivotY();

    boolean isHidden();
    void setHidden(boolean hidden);
}
