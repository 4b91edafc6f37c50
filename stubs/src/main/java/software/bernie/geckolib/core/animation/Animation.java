// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.Animation: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.core.animation;

public record Animation(String name, double length, LoopType loopType) {
    public enum LoopType { DEFAULT, PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }
}
