// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSpecialEffects: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.biome;

/**
 * Build drops foliage and grass colors and gives 0 for unset ones; Minecraft keeps both and throws
 * when fog, water, water fog or sky lacks.
 */
public class BiomeSpecialEffects {
    private final int fogColor;
    private final int waterColor;
    private final int waterFogColor;
    private final int skyColor;

    BiomeSpecialEffects(int fogColor, int waterColor, int waterFogColor, int skyColor) {
        this.fogColor = fogColor;
        this.waterColor = waterColor;
        this.waterFogColor = waterFogColor;
        this.skyColor = skyColor;
    }

    public static class Builder {
        private int fogColor;
        private int waterColor;
        private int waterFogColor;
        private int skyColor;
        private int foliageColor;
        private int grassColor;

        public Builder m_48019_(int color) {
            this.fogColor = color;
            return this;
        }

        public Builder m_48034_(int color) {
            this.waterColor = color;
            return this;
        }

        public Builder m_48037_(int color) {
            this.waterFogColor = color;
            return this;
        }

        public Builder m_48040_(int color) {
            this.skyColor = color;
            return this;
        }

        public Builder m_48043_(int color) {
            this.foliageColor = color;
            return this;
        }

        public Builder m_48045_(int color) {
            this.grassColor = color;
            return this;
        }

        public BiomeSpecialEffects m_48018_() {
            return new BiomeSpecialEffects(fogColor, waterColor, waterFogColor, skyColor);
        }
    }
}
