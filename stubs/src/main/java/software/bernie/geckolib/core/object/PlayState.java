// Stand-in for GeckoLib's software.bernie.geckolib.core.object.PlayState: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE, STOP
}
