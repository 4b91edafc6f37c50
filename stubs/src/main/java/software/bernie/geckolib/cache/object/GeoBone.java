// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoBone: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/** A bone: name, children and the transform values the project reads and writes; nothing is computed. */
public class GeoBone implements CoreGeoBone {
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private float rotX;
    private float rotY;
    private float rotZ;
    private float scaleX = 1;
    private float pivotY;
    private boolean hidden;

    public GeoBone(GeoBone parent, String name) {
        this.name = name;
        if (parent != null) parent.children.add(this);
    }

    @Override public String getName() { return name; }
    public List<GeoBone> getChildBones() { return children; }

    @Override public float getRotX() { return rotX; }
    @Override public float getRotY() { return rotY; }
    @Override public float getRotZ() { return rotZ; }
    @Override public void setRotX(float value) { rotX = value; }
    @Override public void setRotY(float value) { rotY = value; }

    @Override public float getScaleX() { return scaleX; }

    @Override public float getPivotY() { return pivotY; }

    @Override public boolean isHidden() { return hidden; }
    @Override public void setHidden(boolean hidden) { this.hidden = hidden; }
}
