// Stand-in for Minecraft's net.minecraft.world.level.levelgen.SurfaceRules: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;

/** Surface rule descriptions (kept as data; nothing builds terrain from them in the stand-in). */
public class SurfaceRules {
    public static final ConditionSource f_189375_ = new ConditionSource("on_floor");
    public static final ConditionSource f_189376_ = new ConditionSource("under_floor");

    public static ConditionSource m_189425_() {
        return new ConditionSource("above_preliminary_surface");
    }

    public static RuleSource m_189390_(BlockState state) {
        return new RuleSource("block", List.of(state));
    }

    public static RuleSource m_189394_(ConditionSource condition, RuleSource then) {
        return new RuleSource("if_true", List.of(condition, then));
    }

    public static RuleSource m_198272_(RuleSource... rules) {
        return new RuleSource("sequence", List.of((Object[]) rules));
    }

    public record ConditionSource(String kind) {
    }

    public record RuleSource(String kind, List<Object> parts) {
    }
}
