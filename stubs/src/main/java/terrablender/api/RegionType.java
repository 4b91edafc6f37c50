// Stand-in for TerraBlender's terrablender.api.RegionType: not the real code; only what this project uses, with plain bodies.
package terrablender.api;

public enum RegionType {
    OVERWORLD,
    NETHER
}
