// Stand-in for Minecraft's net.minecraft.core.BlockPos: not the real code; only what this project uses, with plain bodies.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    private static final int BITS_XZ = 26;
    private static final int BITS_Y = 12;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i other) {
        this(other.m_123341_(), other.m_123342_(), other.m_123343_());
    }

    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos m_274446_(Position position) {
        return m_274561_(position.m_7096_(), position.m_7098_(), position.m_7094_());
    }

    public static long m_121882_(int x, int y, int z) {
        long packed = 0L;
        packed |= ((long) x & ((1L << BITS_XZ) - 1)) << (BITS_XZ + BITS_Y);
        packed |= ((long) z & ((1L << BITS_XZ) - 1)) << BITS_Y;
        packed |= (long) y & ((1L << BITS_Y) - 1);
        return packed;
    }

    public static BlockPos m_122022_(long packed) {
        int x = (int) (packed << (64 - BITS_XZ - BITS_XZ - BITS_Y) >> (64 - BITS_XZ));
        int y = (int) (packed << (64 - BITS_Y) >> (64 - BITS_Y));
        int z = (int) (packed << (64 - BITS_XZ - BITS_Y) >> (64 - BITS_XZ));
        return new BlockPos(x, y, z);
    }

    public long m_121878_() {
        return m_121882_(m_123341_(), m_123342_(), m_123343_());
    }

    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    public BlockPos m_121955_(Vec3i other) {
        return m_7918_(other.m_123341_(), other.m_123342_(), other.m_123343_());
    }

    public BlockPos m_5484_(Direction direction, int distance) {
        return m_7918_(direction.m_122429_() * distance, direction.m_122430_() * distance, direction.m_122431_() * distance);
    }

    public BlockPos m_121945_(Direction direction) {
        return m_5484_(direction, 1);
    }

    public BlockPos m_7494_() {
        return m_6630_(1);
    }

    public BlockPos m_6630_(int distance) {
        return m_7918_(0, distance, 0);
    }

    public BlockPos m_7495_() {
        return m_6625_(1);
    }

    public BlockPos m_6625_(int distance) {
        return m_7918_(0, -distance, 0);
    }

    public BlockPos m_122012_() {
        return m_5484_(Direction.NORTH, 1);
    }

    public BlockPos m_122019_() {
        return m_5484_(Direction.SOUTH, 1);
    }

    public BlockPos m_122024_() {
        return m_5484_(Direction.WEST, 1);
    }

    public BlockPos m_122029_() {
        return m_5484_(Direction.EAST, 1);
    }

    public BlockPos m_7949_() {
        return this;
    }

    public static Iterable<BlockPos> m_121940_(BlockPos first, BlockPos second) {
        int minX = Math.min(first.m_123341_(), second.m_123341_());
        int minY = Math.min(first.m_123342_(), second.m_123342_());
        int minZ = Math.min(first.m_123343_(), second.m_123343_());
        int maxX = Math.max(first.m_123341_(), second.m_123341_());
        int maxY = Math.max(first.m_123342_(), second.m_123342_());
        int maxZ = Math.max(first.m_123343_(), second.m_123343_());
        java.util.List<BlockPos> positions = new java.util.ArrayList<>();
        // The result is a ready-made list of new immutable positions in which x changes fastest,
        // then z, then y. Minecraft's version instead yields one reused mutable position lazily,
        // with x fastest, then y, then z, so positions kept there need m_7949_.
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    positions.add(new BlockPos(x, y, z));
                }
            }
        }
        return positions;
    }

    public static java.util.stream.Stream<BlockPos> m_121990_(BlockPos first, BlockPos second) {
        return java.util.stream.StreamSupport.stream(m_121940_(first, second).spliterator(), false);
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos(double x, double y, double z) {
            this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) {
            return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(this);
        }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            m_142451_(x);
            m_142448_(y);
            m_142443_(z);
            return this;
        }

        @Override
        public MutableBlockPos m_142451_(int x) {
            super.m_142451_(x);
            return this;
        }

        @Override
        public MutableBlockPos m_142448_(int y) {
            super.m_142448_(y);
            return this;
        }

        @Override
        public MutableBlockPos m_142443_(int z) {
            super.m_142443_(z);
            return this;
        }
    }
}
