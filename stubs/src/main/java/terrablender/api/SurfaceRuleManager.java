// Stand-in for TerraBlender's terrablender.api.SurfaceRuleManager: not the real code; only what this project uses, with plain bodies.
package terrablender.api;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.levelgen.SurfaceRules;

/** Surface rules added per category and namespace. */
public class SurfaceRuleManager {
    private static final Map<RuleCategory, Map<String, SurfaceRules.RuleSource>> RULES = new EnumMap<>(RuleCategory.class);

    public static void addSurfaceRules(RuleCategory category, String namespace, SurfaceRules.RuleSource rules) {
        RULES.computeIfAbsent(category, c -> new LinkedHashMap<>()).put(namespace, rules);
    }

    public static Map<String, SurfaceRules.RuleSource> getSurfaceRules(RuleCategory category) {
        return RULES.getOrDefault(category, Map.of());
    }

    public enum RuleCategory {
        OVERWORLD,
        NETHER
    }
}
