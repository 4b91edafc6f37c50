// Stand-in for TerraBlender's terrablender.api.SurfaceRuleManager: not the real code; only what this project uses, with plain bodies.
package terrablender.api;

public class SurfaceRuleManager {
}
