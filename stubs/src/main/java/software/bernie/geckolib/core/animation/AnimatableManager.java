// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.AnimatableManager: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.core.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** The controllers of one animatable instance, registered once by the animatable itself. */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> animationControllers = new LinkedHashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar();
        animatable.registerControllers(registrar);
        for (AnimationController<?> controller : registrar.controllers.values()) {
            animationControllers.put(controller.getName(), (AnimationController) controller);
        }
    }

    public Map<String, AnimationController<T>> getAnimationControllers() { return animationControllers; }

    public static final class ControllerRegistrar {
        private final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> controller : controllers) this.controllers.put(controller.getName(), controller);
            return this;
        }

        public ControllerRegistrar remove(String name) {
            this.controllers.remove(name);
            return this;
        }
    }
}
