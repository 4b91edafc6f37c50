// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final DirectionProperty f_61372_ = DirectionProperty.m_156949_("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN);
    /**
     * Values run north, south, west, east here, unlike Minecraft's north, east, south, west order.
     */
    public static final DirectionProperty f_61374_ = DirectionProperty.m_156949_("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final DirectionProperty f_155997_ = DirectionProperty.m_156949_("vertical_direction", Direction.UP, Direction.DOWN);
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.m_61598_("half", DoubleBlockHalf.class,
            DoubleBlockHalf.LOWER, DoubleBlockHalf.UPPER);
    public static final BooleanProperty f_61443_ = BooleanProperty.m_61465_("lit");
}
