// Stand-in for Minecraft's net.minecraft.util.RandomSource: not the real code; only what this project uses, with plain bodies.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers, backed by java.util.Random. */
public interface RandomSource {
    /** A new source with a random seed. */
    static RandomSource m_216327_() {
        return new JavaRandom(new Random());
    }

    /** A new source with the seed. */
    static RandomSource m_216335_(long seed) {
        return new JavaRandom(new Random(seed));
    }

    boolean m_188499_();

    double m_188500_();

    float m_188501_();

    int m_188503_(int bound);

    long m_188505_();

    /** An int from min to max, both included. */
    default int m_216332_(int min, int max) {
        return m_188503_(max - min + 1) + min;
    }

    /** The source used by the stand-ins. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(Random random) {
            this.random = random;
        }

        @Override
        public boolean m_188499_() { return random.nextBoolean(); }

        @Override
        public double m_188500_() { return random.nextDouble(); }

        @Override
        public float m_188501_() { return random.nextFloat(); }

        @Override
        public int m_188503_(int bound) { return random.nextInt(bound); }

        @Override
        public long m_188505_() { return random.nextLong(); }
    }
}
