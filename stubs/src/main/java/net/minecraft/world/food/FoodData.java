// Stand-in for Minecraft's net.minecraft.world.food.FoodData: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.food;

public class FoodData {
    private int f_38696_ = 20;
    private float f_38697_ = 5.0F;
    private float f_38698_;
    private int f_38699_;

    public int m_38702_() {
        return this.f_38696_;
    }

    public void m_38705_(int foodLevel) {
        this.f_38696_ = foodLevel;
    }

    public float m_38722_() {
        return this.f_38697_;
    }

    public void m_38707_(int foodLevel, float saturationModifier) {
        this.f_38696_ = Math.min(foodLevel + this.f_38696_, 20);
        this.f_38697_ = Math.min(this.f_38697_ + foodLevel * saturationModifier * 2.0F, this.f_38696_);
    }
}
