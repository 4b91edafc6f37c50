// Stand-in for Minecraft's net.minecraft.world.food.FoodData: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.food;

import net.minecraft.world.entity.player.Player;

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

    public boolean m_38721_() {
        return this.f_38696_ < 20;
    }

    // The hunger tick: a full bar (20) heals a hurt player a point every 80 ticks.
    public void m_38710_(Player player) {
        if (this.f_38696_ >= 20 && player.m_36325_()) {
            if (++this.f_38699_ >= 80) {
                player.m_5634_(1.0F);
                this.f_38699_ = 0;
            }
        } else {
            this.f_38699_ = 0;
        }
    }

    public void m_38707_(int foodLevel, float saturationModifier) {
        this.f_38696_ = Math.min(foodLevel + this.f_38696_, 20);
        this.f_38697_ = Math.min(this.f_38697_ + foodLevel * saturationModifier * 2.0F, this.f_38696_);
    }
}
