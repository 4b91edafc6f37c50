// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.RawAnimation: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of named animation stages, each played once, looped or held. */
public final class RawAnimation {
    public record Stage(String animationName, Animation.LoopType loopType) {
    }

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() { return new RawAnimation(); }

    public RawAnimation thenPlay(String animationName) { return then(animationName, Animation.LoopType.PLAY_ONCE); }
    public RawAnimation thenLoop(String animationName) { return then(animationName, Animation.LoopType.LOOP); }

    public RawAnimation then(String animationName, Animation.LoopType loopType) {
        stages.add(new Stage(animationName, loopType));
        return this;
    }

    public List<Stage> getAnimationStages() { return stages; }

    @Override
    public boolean equals(Object o) { return o instanceof RawAnimation r && r.stages.equals(stages); }

    @Override
    public int hashCode() { return stages.hashCode(); }

    @Override
    public String toString() { return "RawAnimation" + stages; }
}
