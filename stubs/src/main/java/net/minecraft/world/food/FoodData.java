// Stand-in for Minecraft's FoodData: just what this mod calls.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** Hunger as the game keeps it: exhaustion wears saturation then food; full food heals, empty food starves. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;
    private int lastFoodLevel = 20;

    public void m_38707_(int food, float saturationModifier) {
        this.foodLevel = Math.min(food + foodLevel, 20);
        this.saturationLevel = Math.min(saturationLevel + (float) food * saturationModifier * 2.0F, (float) foodLevel);
    }

    public void m_38710_(Player player) {
        this.lastFoodLevel = foodLevel;
        if (exhaustionLevel > 4.0F) {
            this.exhaustionLevel -= 4.0F;
            // When saturation is gone, food drops whatever the difficulty; the game leaves it
            // alone on Peaceful.
            if (saturationLevel > 0.0F) this.saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else this.foodLevel = Math.max(foodLevel - 1, 0);
        }
        // Regeneration is always allowed here, ignoring the naturalRegeneration game rule that the
        // game checks.
        boolean regen = true;
        if (regen && saturationLevel > 0.0F && player.m_21223_() < player.m_21233_() && foodLevel >= 20) {
            if (++this.tickTimer >= 10) {
                float amount = Math.min(saturationLevel, 6.0F);
                player.m_5634_(amount / 6.0F);
                m_38703_(amount);
                this.tickTimer = 0;
            }
        } else if (regen && foodLevel >= 18 && player.m_21223_() < player.m_21233_()) {
            if (++this.tickTimer >= 80) {
                player.m_5634_(1.0F);
                m_38703_(6.0F);
                this.tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++this.tickTimer >= 80) {
                // Starvation never takes health below 10 here, as on Easy; the game goes down to 1
                // on Normal and kills on Hard.
                if (player.m_21223_() > 10.0F) player.m_6469_(player.m_269291_().m_269064_(), 1.0F);
                this.tickTimer = 0;
            }
        } else {
            this.tickTimer = 0;
        }
    }

    public void m_38715_(CompoundTag tag) {
        if (tag.m_128441_("foodLevel")) {
            this.foodLevel = tag.m_128451_("foodLevel");
            this.tickTimer = tag.m_128451_("foodTickTimer");
            this.saturationLevel = tag.m_128457_("foodSaturationLevel");
            this.exhaustionLevel = tag.m_128457_("foodExhaustionLevel");
        }
    }

    public void m_38719_(CompoundTag tag) {
        tag.m_128405_("foodLevel", foodLevel);
        tag.m_128405_("foodTickTimer", tickTimer);
        tag.m_128350_("foodSaturationLevel", saturationLevel);
        tag.m_128350_("foodExhaustionLevel", exhaustionLevel);
    }

    public int m_38702_() { return foodLevel; }
    public int m_38706_() { return lastFoodLevel; }
    public boolean m_38721_() { return foodLevel < 20; }
    public void m_38703_(float exhaustion) { this.exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F); }
    public float m_150380_() { return exhaustionLevel; }
    public float m_38722_() { return saturationLevel; }
    public void m_38705_(int food) { this.foodLevel = food; }
    public void m_38717_(float saturation) { this.saturationLevel = saturation; }
    public void m_150378_(float exhaustion) { this.exhaustionLevel = exhaustion; }
}
