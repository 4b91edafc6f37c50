// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.food;

public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;

    FoodProperties(int nutrition, float saturationModifier) {
        this.nutrition = nutrition;
        this.saturationModifier = saturationModifier;
    }

    public int m_38744_() {
        return this.nutrition;
    }

    public float m_38745_() {
        return this.saturationModifier;
    }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;

        public Builder m_38760_(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        public Builder m_38758_(float saturationModifier) {
            this.saturationModifier = saturationModifier;
            return this;
        }

        public Builder m_38757_() {
            return this;
        }

        /**
         * The effect and its probability are ignored here, unlike Minecraft, which keeps them in
         * the built properties.
         */
        public Builder effect(java.util.function.Supplier<net.minecraft.world.effect.MobEffectInstance> effect, float probability) {
            return this;
        }

        public FoodProperties m_38767_() {
            return new FoodProperties(this.nutrition, this.saturationModifier);
        }
    }
}
