// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.AnimationController: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/**
 * A named controller: holds its handler, the animation it was last given, its state and speed.
 * No keyframes are played: a set animation counts as running until reset or stopped.
 */
public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    public enum State { RUNNING, TRANSITIONING, PAUSED, STOPPED }

    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected int transitionLength;
    protected RawAnimation currentRawAnimation;
    protected State animationState = State.STOPPED;
    protected double animationSpeed = 1.0;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() { return name; }

    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (!rawAnimation.equals(currentRawAnimation) || animationState == State.STOPPED) {
            this.currentRawAnimation = rawAnimation;
            this.animationState = State.RUNNING;
        }
    }

    /** The animation being played, or null when none. */
    public RawAnimation getCurrentAnimation() { return animationState == State.STOPPED ? null : currentRawAnimation; }

    public State getAnimationState() { return animationState; }

    public boolean hasAnimationFinished() { return currentRawAnimation != null && animationState == State.STOPPED; }

    public void forceAnimationReset() {
        this.currentRawAnimation = null;
        this.animationState = State.STOPPED;
    }

    public void stop() { this.animationState = State.STOPPED; }

    public void setAnimationSpeed(double speed) { this.animationSpeed = speed; }

    /** Runs the handler once for this state; a STOP result stops the controller. */
    public PlayState process(AnimationState<T> state) {
        state.withController(this);
        PlayState result = stateHandler.handle(state);
        if (result == PlayState.STOP) stop();
        return result;
    }
}
