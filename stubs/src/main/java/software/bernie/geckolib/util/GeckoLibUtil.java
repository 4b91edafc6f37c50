// Stand-in for GeckoLib's software.bernie.geckolib.util.GeckoLibUtil: not the real code; only what this project uses, with plain bodies.
package software.bernie.geckolib.util;

public class GeckoLibUtil {
}
