package com.example.mymod.kingarmor.relic;

/** Splits a slash's damage into physical and magic parts: all, half or none physical by index. */
public record MoonRiteDamageProfile(float physical, float magic) {
    public static MoonRiteDamageProfile slash(float total, int sweep) {
        // Sweep 0 is all physical, 1 is half, and any other value, negative included, is all
        // magic.
        float physical = total * (sweep == 0 ? 1.0F : sweep == 1 ? 0.5F : 0.0F);
        // Magic is taken as the remainder so the parts always add to total.
        return new MoonRiteDamageProfile(physical, total - physical);
    }
}
